package com.soldetia.desktop.viewmodel.pdv;

/**
 * Decide se o caixa leu um número de comanda ou mesa no campo rápido do PDV.
 * A entrada é um número de 1 a 4 dígitos (comanda), opcionalmente precedido de
 * {@code mesa} ou {@code m} (mesa), ignorando maiúsculas e espaços.
 */
public record LeituraComandaOuMesa(boolean mesa, int numero) {

    public static LeituraComandaOuMesa ler(String texto) {
        if (texto == null) {
            return null;
        }
        String t = texto.strip().toLowerCase().replace(" ", "");
        boolean mesa = false;
        // "mesa" is tested before "m"; otherwise "mesa12" would leave "esa12" and be rejected.
        if (t.startsWith("mesa")) {
            mesa = true;
            t = t.substring(4);
        } else if (t.startsWith("m")) {
            mesa = true;
            t = t.substring(1);
        }
        if (!t.matches("\\d{1,4}")) {
            return null; // não numérico ou longo demais pra ser comanda/mesa
        }
        int numero = Integer.parseInt(t);
        // At most four digits, so parseInt cannot overflow. Zero, such as "m0" or "0000", yields
        // null.
        return numero > 0 ? new LeituraComandaOuMesa(mesa, numero) : null;
    }
}
