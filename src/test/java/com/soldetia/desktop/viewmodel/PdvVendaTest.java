package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.Comanda;
import com.soldetia.desktop.model.Empresa;
import com.soldetia.stubs.Banco;

import java.math.BigDecimal;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

class PdvVendaTest {

    /** O operador com o turno aberto e o PDV sobre ele. */
    private static PdvViewModel pdvDoOperador(Servidor servidor) {
        UUID caixaId = servidor.entrarComoAdmin().caixas.criar(new CaixaInput(1, "Frente", "1")).join().id;
        AppContext ctx = servidor.entrarComoOperador();
        TurnoCaixaTest.abrir(ctx, caixaId, "0");
        return Fx.naFx(() -> new PdvViewModel(ctx));
    }

    private static void comando(PdvViewModel pdv, String texto, String totalEsperado) {
        Fx.naFx(() -> pdv.executarComando(texto, null));
        Fx.esperar(texto + " → " + totalEsperado, () -> totalEsperado.equals(texto(pdv.totalTextoProperty().get())));
    }

    /** O que o gerente liga na tela Empresa. */
    private static void habilitarDiversa(Servidor servidor, String limite) {
        Empresa empresa = new Empresa();
        empresa.vendaDiversaHabilitada = true;
        empresa.vendaDiversaLimite = limite == null ? null : new BigDecimal(limite);
        synchronized (servidor.erp.banco) {
            servidor.erp.banco.empresa = empresa;
        }
    }

    private static PdvViewModel comComanda(PdvViewModel pdv, int numero) {
        AtomicInteger aberta = new AtomicInteger();
        Fx.naFx(() -> pdv.abrirComanda(numero, aberta::incrementAndGet));
        Fx.esperar("a comanda " + numero, () -> aberta.get() == 1);
        return pdv;
    }

    private static String erro(PdvViewModel pdv) {
        Fx.esperar("a recusa", () -> pdv.erroProperty().get() != null);
        return Fx.naFx(() -> {
            String erro = pdv.erroProperty().get();
            pdv.erroProperty().set(null);
            return erro;
        });
    }

    private static Comanda noServidor(Servidor servidor, PdvViewModel pdv) {
        UUID id = Fx.naFx(() -> pdv.comandaAtualProperty().get().id);
        synchronized (servidor.erp.banco) {
            return servidor.erp.banco.comandas.stream().filter(c -> c.id.equals(id)).findFirst().orElseThrow();
        }
    }

    @Test
    void comandaPeloNumeroEMesaReaproveitamAAbertaEAComandaVaziaSoFechaComSenha() {
        try (Servidor servidor = new Servidor()) {
            PdvViewModel pdv = pdvDoOperador(servidor);
            AtomicInteger abertas = new AtomicInteger();
            Fx.naFx(() -> pdv.abrirComanda(12, abertas::incrementAndGet));
            Fx.esperar("a comanda 12", () -> abertas.get() == 1);
            UUID comanda12 = Fx.naFx(() -> pdv.comandaAtualProperty().get().id);
            Fx.naFx(pdv::sairDaVendaAtual);
            Fx.naFx(() -> pdv.abrirComanda(12, abertas::incrementAndGet));
            Fx.esperar("a comanda 12 de novo", () -> abertas.get() == 2);
            assertEquals(comanda12, Fx.naFx(() -> pdv.comandaAtualProperty().get().id));
            Fx.naFx(pdv::sairDaVendaAtual);

            Fx.naFx(() -> pdv.abrirMesa(12, abertas::incrementAndGet));
            Fx.esperar("a mesa 12", () -> abertas.get() == 3);
            Comanda mesa = Fx.naFx(() -> pdv.comandaAtualProperty().get());
            assertEquals("Mesa 12", mesa.identificador());
            assertNotEquals(comanda12, mesa.id);
            Fx.naFx(pdv::sairDaVendaAtual);
            Fx.naFx(() -> pdv.abrirMesa(12, abertas::incrementAndGet));
            Fx.esperar("a mesa 12 de novo", () -> abertas.get() == 4);
            assertEquals(mesa.id, Fx.naFx(() -> pdv.comandaAtualProperty().get().id));

            // Esc on the empty comanda: an operator's wrong password is refused by the server.
            Fx.naFx(() -> pdv.cancelarComandaAtual("errada", "Comanda vazia fechada no PDV", abertas::incrementAndGet));
            assertEquals("Senha de gerente ou admin incorreta.", erro(pdv));
            Fx.naFx(() -> pdv.cancelarComandaAtual(Servidor.SENHA, "Comanda vazia fechada no PDV", abertas::incrementAndGet));
            Fx.esperar("a mesa cancelada", () -> abertas.get() == 5);
            assertNull(Fx.naFx(() -> pdv.comandaAtualProperty().get()));
            synchronized (servidor.erp.banco) {
                assertEquals("CANCELADA", servidor.erp.banco.comandas.stream().filter(c -> c.id.equals(mesa.id)).findFirst().orElseThrow().status);
            }
        }
    }

    @Test
    void vendaDiversaSoComOGerenteHabilitandoEDentroDoLimiteDaVenda() {
        try (Servidor servidor = new Servidor()) {
            PdvViewModel pdv = comComanda(pdvDoOperador(servidor), 3);
            Fx.naFx(() -> pdv.executarComando("2*0,25", null));
            assertEquals("Venda diversa não está habilitada. O gerente habilita na tela Empresa.", erro(pdv));

            habilitarDiversa(servidor, "10.00");
            comando(pdv, "2*0,25", "R$ 0,50");
            comando(pdv, "+", "R$ 0,75");
            Fx.naFx(() -> pdv.executarComando("4*2,50", null));
            assertEquals("Venda diversa passa do limite de R$ 10,00 por venda.", erro(pdv));
            comando(pdv, "37*0,25", "R$ 10,00");
            assertEquals("Venda diversa", noServidor(servidor, pdv).itens.get(0).descricaoProduto);
        }
    }

    @Test
    void oOperadorRemoveEDaDescontoSoComSenhaDeGerenteEODescontoNaoPassaDoSubtotal() {
        try (Servidor servidor = new Servidor()) {
            habilitarDiversa(servidor, null);
            PdvViewModel pdv = comComanda(pdvDoOperador(servidor), 7);
            comando(pdv, "2*5,00", "R$ 10,00");
            comando(pdv, "1*2,50", "R$ 12,50");
            Fx.naFx(() -> pdv.confirmarCancelarMarcado("errada", "Desistiu"));
            assertEquals("Senha de gerente ou admin incorreta.", erro(pdv));
            Fx.naFx(() -> pdv.confirmarCancelarMarcado(Servidor.SENHA, "Desistiu"));
            Fx.esperar("o item removido", () -> pdv.getItensAtivos().size() == 1);
            assertEquals("R$ 10,00", texto(pdv.totalTextoProperty().get()));
            Comanda c = noServidor(servidor, pdv);
            assertEquals(2, c.itens.size(), "o item cancelado fica na comanda");
            assertNotNull(c.itens.get(1).canceladoEm);

            Fx.naFx(() -> pdv.aplicarDesconto(null, new BigDecimal("2.00"), "errada", "Cliente fiel", null));
            assertEquals("Senha de gerente ou admin incorreta.", erro(pdv));
            Fx.naFx(() -> pdv.aplicarDesconto(null, new BigDecimal("2.00"), Servidor.SENHA, "Cliente fiel", null));
            Fx.esperar("o desconto", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 8,00"));
            assertEquals("Desconto (20%)", Fx.naFx(() -> pdv.descontoRotuloProperty().get()));
            Fx.naFx(() -> pdv.aplicarDesconto(null, new BigDecimal("50.00"), Servidor.SENHA, null, null));
            Fx.esperar("o desconto limitado ao subtotal", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 0,00"));
            assertEquals("-R$ 10,00", texto(Fx.naFx(() -> pdv.descontoValorTextoProperty().get())));
            Fx.naFx(() -> pdv.removerDesconto("Engano", null));
            Fx.esperar("o total de volta", () -> texto(pdv.totalTextoProperty().get()).equals("R$ 10,00"));
            assertEquals(false, Fx.naFx(() -> pdv.descontoVisivelProperty().get()));
        }
    }

    private static String texto(String moeda) {
        return moeda.replace('\u00a0', ' ');
    }
}
