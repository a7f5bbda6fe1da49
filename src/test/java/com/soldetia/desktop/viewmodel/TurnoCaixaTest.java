package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.ImpressoraInput;
import com.soldetia.desktop.printing.ComandosEscPos;
import com.soldetia.stubs.Banco;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TurnoCaixaTest {

    @Test
    void sangriaEReforcoDoOperadorPedemSenhaDeGerenteEAAberturaPropoeOQueFicou() {
        try (Servidor servidor = new Servidor()) {
            UUID caixaId = servidor.entrarComoAdmin().caixas.criar(new CaixaInput(1, "Frente", "1")).join().id;
            AppContext ctx = servidor.entrarComoOperador();
            UUID turnoId = abrir(ctx, caixaId, "100.00");
            vender(servidor, turnoId, "DINHEIRO", "20.00", "4.25");
            PdvViewModel pdv = Fx.naFx(() -> new PdvViewModel(ctx));
            AtomicReference<String> erro = new AtomicReference<>();
            AtomicInteger feitas = new AtomicInteger();
            Fx.naFx(() -> pdv.registrarSangria(new BigDecimal("30.00"), "banco", "errada", feitas::incrementAndGet, erro::set));
            Fx.esperar("a recusa", () -> erro.get() != null);
            assertEquals("Senha de gerente ou admin incorreta.", erro.get());
            Fx.naFx(() -> pdv.registrarSangria(new BigDecimal("30.00"), "banco", Servidor.SENHA, feitas::incrementAndGet, erro::set));
            Fx.esperar("a sangria", () -> feitas.get() == 1);
            assertEquals(0, new BigDecimal("85.75").compareTo(saldo(pdv)));
            Fx.naFx(() -> pdv.registrarReforcoCaixa(new BigDecimal("14.25"), Servidor.SENHA, feitas::incrementAndGet));
            Fx.esperar("o reforço", () -> feitas.get() == 2);
            assertEquals(0, new BigDecimal("100.00").compareTo(saldo(pdv)));

            CaixaViewModel fechamento = Fx.naFx(() -> new CaixaViewModel(ctx));
            Fx.naFx(() -> fechamento.fecharTurno(false, null));
            Fx.esperar("o turno fechado", () -> ctx.turnoAtual.get() == null);
            CaixaViewModel abertura = Fx.naFx(() -> new CaixaViewModel(ctx));
            Fx.esperar("a sobra do caixa", () -> abertura.sobraDoCaixa(caixaId) != null);
            assertEquals(0, new BigDecimal("100.00").compareTo(Fx.naFx(() -> abertura.sobraDoCaixa(caixaId))));
        }
    }

    @Test
    void fecharRetirandoSangraOSaldoEImprimeOFechamentoNaImpressoraDoCaixa() throws Exception {
        try (Servidor servidor = new Servidor()) {
            AppContext admin = servidor.entrarComoAdmin();
            UUID caixaId = admin.caixas.criar(new CaixaInput(1, "Frente", "1")).join().id;
            com.soldetia.desktop.model.Empresa empresa = PdvVendaTest.empresa(servidor, "BALCAO");
            empresa.razaoSocial = "Padaria Sol Ltda";
            empresa.cnpj = "11222333000181";
            Path arquivo = Files.createTempDirectory("fechamento").resolve("cupom.bin");
            ImpressoraInput impressora = new ImpressoraInput();
            impressora.papel = "CUPOM";
            impressora.adapter = "NULL";
            impressora.endereco = arquivo.toString();
            impressora.caixaId = caixaId;
            admin.impressoras.cadastrar(impressora).join();
            AppContext ctx = servidor.entrarComoOperador();
            UUID turnoId = abrir(ctx, caixaId, "50.00");
            vender(servidor, turnoId, "DINHEIRO", "20.00", "4.25");
            vender(servidor, turnoId, "PIX", "10.10", "0");

            CaixaViewModel vm = Fx.naFx(() -> new CaixaViewModel(ctx));
            AtomicInteger deVoltaAAbertura = new AtomicInteger();
            Fx.naFx(() -> vm.fecharTurno(true, deVoltaAAbertura::incrementAndGet));
            Fx.esperar("o fechamento impresso", () -> Files.exists(arquivo) && lido(arquivo).endsWith("\u001dV\u0001"));
            String impresso = lido(arquivo);
            assertEquals(1, deVoltaAAbertura.get());
            assertTrue(impresso.startsWith("\u001b@"), impresso);
            assertTrue(impresso.contains("Padaria Sol Ltda\n") && impresso.contains("CNPJ 11.222.333/0001-81\n"), impresso);
            assertTrue(impresso.contains("\u001bE\u0001FECHAMENTO DE CAIXA\n\u001bE\u0000"), impresso);
            assertTrue(impresso.matches("(?s).*\nDinheiro +15,75\nPix +10,10\nSangria +-65,75\nFundo de troco +50,00\n.*"), impresso);
            assertTrue(impresso.matches("(?s).*TOTAL GERAL +25,85\n.*"), impresso);
            CaixaViewModel abertura = Fx.naFx(() -> new CaixaViewModel(ctx));
            Fx.esperar("a sobra do caixa", () -> abertura.sobraDoCaixa(caixaId) != null);
            assertEquals(0, Fx.naFx(() -> abertura.sobraDoCaixa(caixaId)).signum());
        }
    }

    private static String lido(Path arquivo) {
        try {
            return Files.readString(arquivo, ComandosEscPos.PAGINA_CODIGO);
        } catch (java.io.IOException e) {
            return "";
        }
    }

    static UUID abrir(AppContext ctx, UUID caixaId, String fundo) {
        CaixaViewModel vm = Fx.naFx(() -> new CaixaViewModel(ctx));
        Fx.naFx(() -> {
            vm.esteCaixaIdProperty().set(caixaId);
            vm.salvarEsteCaixa();
            vm.abrirTurno(new BigDecimal(fundo));
        });
        Fx.esperar("o turno aberto", () -> ctx.turnoAtual.get() != null);
        return Fx.naFx(() -> ctx.turnoAtual.get().turnoId);
    }

    /** A venda paga que a rota de pagamento do PDV gravaria. */
    private static void vender(Servidor servidor, UUID turnoId, String forma, String valor, String troco) {
        synchronized (servidor.erp.banco) {
            servidor.erp.banco.pagamentos.add(new Banco.Pagamento(UUID.randomUUID(), turnoId, forma,
                    new BigDecimal(valor), new BigDecimal(troco), Instant.now()));
        }
    }

    private static BigDecimal saldo(PdvViewModel pdv) {
        AtomicReference<BigDecimal> saldo = new AtomicReference<>();
        Fx.naFx(() -> pdv.consultarSaldoDinheiro(saldo::set));
        Fx.esperar("o saldo em dinheiro", () -> saldo.get() != null);
        return saldo.get();
    }
}
