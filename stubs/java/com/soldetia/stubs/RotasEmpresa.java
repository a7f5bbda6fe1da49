package com.soldetia.stubs;

/** Cadastro da empresa e ativação de licença (que sempre recusa). */
final class RotasEmpresa {

    private final Banco banco;

    RotasEmpresa(Banco banco) {
        this.banco = banco;
    }

    void registrar(Roteador r) {
        r.get("/empresa", p -> banco.empresa);
        r.post("/empresa/licenca", p -> {
            throw new Falha(422, "Código de licença não reconhecido. Confira o código ou fale com o suporte.");
        });
    }
}
