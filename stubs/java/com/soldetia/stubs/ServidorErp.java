package com.soldetia.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.Executors;

/**
 * Servidor substituto (stand-in) do ERP, para desenvolvimento e testes: HTTP do próprio JDK em
 * 127.0.0.1, tudo em memória. Semeia um tenant e seu primeiro ADMIN (e-mail e senha da linha de
 * comando) e nada mais.
 *
 * <p>Uso: {@code ServidorErp <porta> <email> <senha> [validadeTokenSegundos]} (padrão: 8 horas).
 */
public final class ServidorErp {

    public final Banco banco;
    private final Roteador roteador;
    private HttpServer http;
    private int porta;

    private ServidorErp(Roteador roteador, Banco banco) {
        this.roteador = roteador;
        this.banco = banco;
    }

    public static void main(String[] args) throws IOException {
        Duration validade = Duration.ofSeconds(args.length > 3 ? Long.parseLong(args[3]) : 8 * 3600);
        ServidorErp servidor = iniciar(Integer.parseInt(args[0]), "loja-modelo", args[1], args[2], validade);
        System.out.println("Servidor ERP substituto em " + servidor.url() + " (tenant " + servidor.banco.tenantSlug + ")");
    }

    /** Sobe o servidor; porta 0 escolhe uma livre. */
    public static ServidorErp iniciar(int porta, String tenantSlug, String email, String senha,
                                      Duration validadeToken) throws IOException {
        Banco banco = new Banco(tenantSlug, validadeToken);
        Banco.Conta admin = new Banco.Conta();
        admin.username = email;
        admin.nome = "Administrador";
        admin.papel = "ADMIN";
        admin.senha = senha;
        banco.contas.add(admin);

        Roteador r = new Roteador(banco);
        // Connectivity probe: any answer means the server is up.
        r.publica("GET", "/", p -> java.util.Map.of("status", "ok"));
        new RotasUsuarios(banco).registrar(r);
        new RotasEmpresa(banco).registrar(r);
        new RotasTurnos(banco).registrar(r);
        new RotasCaixas(banco).registrar(r);
        new RotasImpressoras(banco).registrar(r);
        RotasContasPagar contasPagar = new RotasContasPagar(banco);
        contasPagar.registrar(r);
        new RotasEstoque(banco).registrar(r);
        new RotasEntradasMercadoria(banco, contasPagar).registrar(r);
        new RotasTef(banco).registrar(r);
        new RotasVenda(banco).registrar(r);
        new RotasOperacao(banco).registrar(r);
        new RotasMesas(banco).registrar(r);
        new RotasRelatorios(banco).registrar(r);
        new RotasCadastros(banco).registrar(r);
        new RotasProdutos(banco).registrar(r);
        new RotasExternas().registrar(r);
        new RotasPagamento(banco).registrar(r);
        new RotasFiscal(banco).registrar(r);
        new RotasProducao(banco).registrar(r);

        ServidorErp servidor = new ServidorErp(r, banco);
        servidor.escutar(porta);
        return servidor;
    }

    private void escutar(int porta) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        http.createContext("/", roteador);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        this.porta = http.getAddress().getPort();
    }

    /** Volta a atender na mesma porta, com o mesmo estado, depois de {@link #parar()} (queda do servidor). */
    public void religar() throws IOException {
        escutar(porta);
    }

    public String url() {
        return "http://127.0.0.1:" + porta;
    }

    public void parar() {
        http.stop(0);
    }
}
