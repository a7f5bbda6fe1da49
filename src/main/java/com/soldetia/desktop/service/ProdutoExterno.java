/*
 * Holds a product found in the external catalogue and combines its brand and description into one
 * suggested name.
 */
package com.soldetia.desktop.service;

public record ProdutoExterno(String descricao, String marca) {

    /**
     * Prefixes the brand unless the description already contains it, ignoring case, so ("Leite",
     * "Marca") gives "Marca Leite".
     */
    public String descricaoSugerida() {
        if (marca == null || marca.isBlank()) {
            return descricao;
        }
        if (descricao != null && descricao.toLowerCase().contains(marca.toLowerCase())) {
            return descricao;
        }
        return descricao == null ? marca.trim() : marca.trim() + " " + descricao.trim();
    }
}
