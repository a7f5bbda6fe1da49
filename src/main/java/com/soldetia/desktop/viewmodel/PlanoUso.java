package com.soldetia.desktop.viewmodel;

import com.soldetia.desktop.model.Plano;
import com.soldetia.desktop.service.PlanoService;

import java.util.function.Function;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Resumo de uso do plano (usados vs. limite) para uma tela.
 *
 * <p>Cada tela escolhe so o {@link Plano.Uso} que importa para ela; este VM monta o texto
 * de resumo e indica se o limite foi atingido.</p>
 */
public final class PlanoUso {

    private final PlanoService servico;
    private final Function<Plano, Plano.Uso> escolher;
    private final String substantivoSingular;
    private final String substantivoPlural;

    private final StringProperty resumo = new SimpleStringProperty("");
    private final BooleanProperty noLimite = new SimpleBooleanProperty(false);
    /** false = a comanda digital nao esta habilitada no plano. */
    private final BooleanProperty comandaHabilitada = new SimpleBooleanProperty(true);

    /**
     * Nothing is loaded here; call atualizar to fill the properties.
     */
    public PlanoUso(PlanoService servico, Function<Plano, Plano.Uso> escolher,
                    String substantivoSingular, String substantivoPlural) {
        this.servico = servico;
        this.escolher = escolher;
        this.substantivoSingular = substantivoSingular;
        this.substantivoPlural = substantivoPlural;
    }

    public StringProperty resumoProperty() { return resumo; }
    public BooleanProperty noLimiteProperty() { return noLimite; }
    public BooleanProperty comandaHabilitadaProperty() { return comandaHabilitada; }

    /** Recarrega o plano/contagem. Falha silenciosa: se a consulta falhar, nada e alterado. */
    public void atualizar() {
        servico.obter().whenComplete((plano, falha) -> Platform.runLater(() -> {
            if (falha != null || plano == null) {
                return;
            }
            aplicar(plano);
        }));
    }

    /**
     * Sets properties, so the caller must be on the JavaFX thread. atualizar reaches this through
     * Platform.runLater.
     */
    void aplicar(Plano plano) {
        Plano.Uso uso = escolher.apply(plano);
        comandaHabilitada.set(plano.comandaHabilitada);
        noLimite.set(uso.noLimite());
        resumo.set(texto(plano, uso));
    }

    private String texto(Plano plano, Plano.Uso uso) {
        // A plan with no limit gives an empty summary.
        if (uso.limite == null) {
            return "";
        }
        String nome = plano.nome() != null ? "Plano " + plano.nome() + " · " : "";
        // Singular or plural follows the limit, not the count, so a limit of 1 uses the singular
        // even when more are in use.
        String unidade = uso.limite == 1 ? substantivoSingular : substantivoPlural;

        // Over the limit the count is spelled out. For example, limit 3 with 5 used reads "permite
        // 3 …, você tem 5".
        if (uso.usados > uso.limite) {
            return nome + "permite " + uso.limite + " " + unidade + ", você tem " + uso.usados
                    + ". Limite do plano atingido — fale com o suporte para ampliar.";
        }

        // Example: 2 used of 5 on plan P gives "Plano P · 2 de 5" followed by the plural noun.
        String base = nome + uso.usados + " de " + uso.limite + " " + unidade;
        return uso.noLimite() ? base + ". Limite do plano atingido — fale com o suporte para ampliar."
                : base + ".";
    }
}
