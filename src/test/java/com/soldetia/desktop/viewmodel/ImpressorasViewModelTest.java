/*
 * Runs ImpressorasViewModel end to end: it registers a receipt printer writing to a file, one on a
 * TCP socket and a kitchen printer tied to a section, prints a test page on each, edits one, then
 * removes and reactivates. A loopback ServerSocket plays the network printer, and a virtual thread
 * collects each connection's bytes into recebidos. Removal is checked in two branches: a printer
 * absent from impressorasComHistorico is deleted, while one listed there is made inactive and can
 * be reactivated.
 */
package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.AppContext;
import com.soldetia.desktop.Fx;
import com.soldetia.desktop.Servidor;
import com.soldetia.desktop.model.CaixaInput;
import com.soldetia.desktop.model.Impressora;
import com.soldetia.desktop.model.ImpressoraCandidata;
import com.soldetia.desktop.model.SecaoInput;
import com.soldetia.desktop.printing.ComandosEscPos;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImpressorasViewModelTest {

    @Test
    void cadastraCupomEmArquivoEDeRedeEComandaDoSetorTestaEditaRemoveEReativa() throws Exception {
        // Port 0 takes any free port, bound to loopback with a backlog of 5.
        try (Servidor servidor = new Servidor(); ServerSocket rede = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            AppContext ctx = servidor.entrarComoAdmin();
            ctx.caixas.criar(new CaixaInput(1, "Frente", "1")).join();
            ctx.secoes.criar(new SecaoInput("CZ", "Cozinha", false)).join();
            List<String> recebidos = new CopyOnWriteArrayList<>();
            // Each accepted connection is read to its end, so every print job becomes one entry.
            // Closing the ServerSocket at the end of the try makes accept throw, and the loop
            // returns.
            Thread.ofVirtual().start(() -> {
                while (true) {
                    try (Socket s = rede.accept(); InputStream in = s.getInputStream()) {
                        recebidos.add(new String(in.readAllBytes(), ComandosEscPos.PAGINA_CODIGO));
                    } catch (Exception fechado) {
                        return;
                    }
                }
            });
            Path pasta = Files.createTempDirectory("impressoras");
            ImpressorasViewModel vm = Fx.naFx(() -> new ImpressorasViewModel(ctx));
            Fx.esperar("caixas e seções", () -> vm.getCaixasAtivos().size() == 1 && vm.getSecoesAtivas().size() == 1);
            // Registration order fixes list order, which the indices 0 to 2 below rely on.
            cadastrar(vm, "CUPOM", "NULL", pasta.resolve("cupom.bin").toString());
            cadastrar(vm, "CUPOM", "NETWORK", "127.0.0.1:" + rede.getLocalPort());
            cadastrar(vm, "COMANDA", "NULL", pasta.resolve("cozinha.bin").toString());
            Fx.esperar("as três na lista", () -> vm.getLista().size() == 3);
            Impressora arquivo = Fx.naFx(() -> vm.getLista().get(0));
            Impressora deRede = Fx.naFx(() -> vm.getLista().get(1));
            Impressora cozinha = Fx.naFx(() -> vm.getLista().get(2));
            // The receipt printer keeps the caixa chosen in the form, and the kitchen printer
            // keeps the section.
            assertEquals(vm.getCaixasAtivos().get(0).id, arquivo.caixaId);
            assertEquals(vm.getSecoesAtivas().get(0).id, cozinha.secaoId);

            // Every test page must succeed: the two file printers write their files, and the
            // network one sends exactly one job.
            for (Impressora i : List.of(arquivo, deRede, cozinha)) {
                assertTrue(Fx.naFx(() -> vm.testar(i)).join().sucesso());
            }
            assertTrue(Files.readString(pasta.resolve("cupom.bin")).contains("TESTE DE IMPRESSAO"));
            assertTrue(Files.readString(pasta.resolve("cozinha.bin")).contains("Impressora: " + cozinha.nomeExibicao));
            Fx.esperar("a página de teste na impressora de rede", () -> recebidos.size() == 1);
            assertTrue(recebidos.get(0).contains("Impressora: " + deRede.nomeExibicao));

            Fx.naFx(() -> vm.atualizar(deRede, "CUPOM", null, vm.getCaixasAtivos().get(0).id, 64));
            Fx.esperar("a largura editada", () -> vm.getLista().get(1).larguraColunas == 64);
            // arquivo is not in impressorasComHistorico, so removing it deletes it and the list
            // drops to two, even though it printed a test page above.
            Fx.naFx(() -> vm.remover(arquivo));
            Fx.esperar("a que nunca imprimiu apagada", () -> vm.getLista().size() == 2);
            // Listing cozinha as having printed turns its removal into an inactivation. After the
            // deletion above, cozinha sits at index 1.
            synchronized (servidor.erp.banco) {
                servidor.erp.banco.impressorasComHistorico.add(cozinha.id);
            }
            Fx.naFx(() -> vm.remover(cozinha));
            Fx.esperar("a que já imprimiu inativada", () -> !vm.getLista().get(1).ativa);
            // Only the active network printer stays visible.
            assertEquals(1, Fx.naFx(() -> vm.getVisiveis().size()));
            Fx.naFx(() -> vm.ativar(vm.getLista().get(1)));
            Fx.esperar("a reativada", () -> vm.getLista().get(1).ativa);
            // Editing, removing and reactivating sent nothing to the network printer, so the test
            // page is still its only job.
            assertEquals(1, recebidos.size());
        }
    }

    /**
     * Waits for any earlier save to end before filling the form. It sets the caixa and section
     * from the first active ones for every paper type, and registers a candidate whose id is
     * adapter:endereco.
     */
    private static void cadastrar(ImpressorasViewModel vm, String papel, String adapter, String endereco) {
        Fx.esperar("o cadastro anterior", () -> !vm.salvandoProperty().get());
        Fx.naFx(() -> {
            vm.papelNovoProperty().set(papel);
            vm.caixaIdNovoProperty().set(vm.getCaixasAtivos().get(0).id);
            vm.secaoIdNovoProperty().set(vm.getSecoesAtivas().get(0).id);
            vm.cadastrarCandidataSelecionada(new ImpressoraCandidata(adapter + ":" + endereco, adapter + " " + endereco, adapter, endereco));
        });
        Fx.esperar("o cadastro", () -> !vm.salvandoProperty().get());
    }
}
