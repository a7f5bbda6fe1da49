package com.soldetia.desktop.model;

import java.util.List;
import java.util.UUID;

/** Pré-visualização do XML de Entrada de Mercadorias. */
public final class PreVisualizarXmlResultado {
    public UUID fornecedorId;
    public boolean fornecedorCriadoAgora;
    public String numeroDocumento;
    public String chaveAcesso;
    /**
     * May be null; no empty list is assigned here.
     */
    public List<ItemPreVisualizado> itens;
}
