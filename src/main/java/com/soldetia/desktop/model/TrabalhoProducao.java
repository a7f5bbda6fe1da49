package com.soldetia.desktop.model;

import java.util.UUID;

/** Trabalho de produção entregue pelo backend. */
public final class TrabalhoProducao {

    /**
     * Content arrives as text; nothing in this class decodes the Base64.
     */
    public UUID trabalhoId;
    public String tipo;
    /** Impressora de destino do trabalho. */
    public UUID impressoraId;
    /** Conteúdo a imprimir, em Base64. */
    public String conteudoBase64;
}
