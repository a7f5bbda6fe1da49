/*
 * Builds icons as JavaFX nodes drawn on a 24-unit grid and scaled to the pixel size the caller
 * asks for. porNome is the entry point: fifteen names go to methods that assemble circles,
 * rectangles and paths by hand, and every other name goes to tracado, which looks the name up in
 * TRACOS and strokes all its segments as one SVGPath. Every builder ends in envolver, which scales
 * the drawing by tamanhoPx/24 and wraps it in a fixed-size Pane. The exception is a name missing
 * from TRACOS, which gets quadradoFallback instead. The class holds no mutable state, and the
 * immutable TRACOS map is only read.
 */
package com.soldetia.desktop.view.ui;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Scale;

/**
 * Biblioteca central de iconografia — traços 1.9px, pontas arredondadas, preenchidos
 * apenas em detalhes (lua, fecho da carteira, eixo do medidor, furo da etiqueta,
 * ponto do alerta).
 *
 * A cor e o tamanho em px são dados por quem chama.
 */
public final class Icones {

    /**
     * The private constructor blocks instances, since every member is static.
     */
    private Icones() {
    }

    /** Paths SVG em uma grade 0..24, sempre traço 1.9px, caps/joins arredondados. */
    private static final java.util.Map<String, String[]> TRACOS = java.util.Map.ofEntries(
            java.util.Map.entry("store", new String[]{
                    "M4.2 9.2L5.8 4h12.4l1.6 5.2",
                    "M5.2 9.2v11h13.6v-11",
                    "M9.4 20.2v-5.6h5.2v5.6"}),
            java.util.Map.entry("logout", new String[]{
                    "M10.2 4H6.4A2.2 2.2 0 0 0 4.2 6.2v11.6A2.2 2.2 0 0 0 6.4 20h3.8",
                    "M15.4 8.2l3.8 3.8-3.8 3.8",
                    "M19.2 12H9"}),
            java.util.Map.entry("menu", new String[]{
                    "M4 7h16M4 12h16M4 17h16"}),
            java.util.Map.entry("plus", new String[]{
                    "M12 5.2v13.6M5.2 12h13.6"}),
            java.util.Map.entry("eye", new String[]{
                    "M2.2 12s3.6-7 9.8-7 9.8 7 9.8 7-3.6 7-9.8 7-9.8-7-9.8-7z",
                    "M12 15.2a3.2 3.2 0 1 0 0-6.4 3.2 3.2 0 0 0 0 6.4z"}),
            java.util.Map.entry("key", new String[]{
                    "M21 2l-2 2m-7.778 7.778a5.5 5.5 0 1 1-7.778 7.778 5.5 5.5 0 0 1 7.777-7.777zm0 0L15.5 7.5m0 0l3 3L22 7l-3-3m-3.5 3.5L19 4"}),
            java.util.Map.entry("upload", new String[]{
                    "M12 15.4V4",
                    "M7.8 8.2L12 4l4.2 4.2",
                    "M4.2 19.6h15.6"}),
            java.util.Map.entry("image", new String[]{
                    "M4.2 4h15.6A1.2 1.2 0 0 1 21 5.2v13.6a1.2 1.2 0 0 1-1.2 1.2H4.2A1.2 1.2 0 0 1 3 18.8V5.2A1.2 1.2 0 0 1 4.2 4z",
                    "M8.5 10a1.5 1.5 0 1 0 0-3 1.5 1.5 0 0 0 0 3z",
                    "M21 15l-5-5L5 21"}),
            java.util.Map.entry("pencil", new String[]{
                    "M16.6 3.6a2.4 2.4 0 0 1 3.4 3.4L7.8 19.2 3.4 20.6l1.4-4.4z",
                    "M14.6 5.6l3.4 3.4"}),
            java.util.Map.entry("info", new String[]{
                    "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18z",
                    "M12 16.4v-5",
                    "M12 8.2h.01"}),
            java.util.Map.entry("minus", new String[]{
                    "M5 12h14"}),
            java.util.Map.entry("ban", new String[]{
                    "M12 21a9 9 0 1 0 0-18 9 9 0 0 0 0 18z",
                    "M5.6 5.6l12.8 12.8"}),
            java.util.Map.entry("trash", new String[]{
                    "M4.2 7h15.6",
                    "M9.2 7V4.8h5.6V7",
                    "M6.2 7l1 13h9.6l1-13"}),
            java.util.Map.entry("x", new String[]{
                    "M6.2 6.2l11.6 11.6M17.8 6.2L6.2 17.8"}),
            java.util.Map.entry("layers", new String[]{
                    "M12 3.2l8.4 4.5-8.4 4.5-8.4-4.5z",
                    "M3.6 12.6l8.4 4.5 8.4-4.5",
                    "M3.6 16.9l8.4 4.5 8.4-4.5"}),
            java.util.Map.entry("chevron-left", new String[]{
                    "M15 5.8L9.2 12l5.8 6.2"}),
            java.util.Map.entry("chevron-right", new String[]{
                    "M9 5.8L14.8 12L9 18.2"}),
            java.util.Map.entry("box", new String[]{
                    "M12 3.2l8.2 4.6v8.4L12 20.8 3.8 16.2V7.8z",
                    "M12 12.2l8.2-4.4M12 12.2v8.6M12 12.2L3.8 7.8"}),
            java.util.Map.entry("check", new String[]{
                    "M5 12.6l4.6 4.6L19 7.4"}),
            java.util.Map.entry("download", new String[]{
                    "M12 4v11.4",
                    "M7.8 11.2L12 15.4l4.2-4.2",
                    "M4.2 19.6h15.6"}),
            java.util.Map.entry("refresh", new String[]{
                    "M20 12a8 8 0 1 1-2.4-5.7",
                    "M20.2 4.2v5h-5"}),
            java.util.Map.entry("zap", new String[]{
                    "M13 2L3 14h9l-1 8 10-12h-9z"}),
            java.util.Map.entry("receipt", new String[]{
                    "M6 3h12v18l-3-1.8-3 1.8-3-1.8L6 21z",
                    "M9.2 8.5h5.6M9.2 12.5h5.6"}),
            java.util.Map.entry("cart", new String[]{
                    "M1 1h4l2.68 13.39a2 2 0 0 0 2 1.61h9.72a2 2 0 0 0 2-1.61L23 6H6",
                    "M8,21a1,1 0 1,0 2,0a1,1 0 1,0 -2,0",
                    "M19,21a1,1 0 1,0 2,0a1,1 0 1,0 -2,0"}),
            java.util.Map.entry("file", new String[]{
                    "M14 3.2H7.4a1.6 1.6 0 0 0-1.6 1.6v14.4a1.6 1.6 0 0 0 1.6 1.6h9.2a1.6 1.6 0 0 0 1.6-1.6V7.4z",
                    "M14 3.2v4.2h4.2",
                    "M9 12.4h6M9 16.2h6"}),
            java.util.Map.entry("barcode", new String[]{
                    "M3 5v14", "M7 5v14", "M10 5v14", "M14 5v14", "M17 5v14", "M21 5v14"}),
            java.util.Map.entry("cartao", new String[]{
                    "M2 5h20v14h-20z", "M2 10h20"}),
            java.util.Map.entry("pix", new String[]{
                    "M12 2l10 10-10 10L2 12z", "M12 8l4 4-4 4-4-4z"}),
            java.util.Map.entry("clipboard", new String[]{
                    "M6.4 5.2h11.2a1.4 1.4 0 0 1 1.4 1.4v12.8a1.4 1.4 0 0 1-1.4 1.4H6.4a1.4 1.4 0 0 1-1.4-1.4V6.6a1.4 1.4 0 0 1 1.4-1.4z",
                    "M9 3.6h6a1 1 0 0 1 1 1v1.6H8V4.6a1 1 0 0 1 1-1z",
                    "M8.4 11h7.2M8.4 14.4h7.2M8.4 17.8h4.4"}));

    /**
     * Names handled by the switch take priority over TRACOS, so adding the same key to the map
     * would have no effect; none of the current map keys collide with these fifteen cases. A null
     * nome makes the String switch throw NullPointerException, and an unknown name falls through
     * to tracado, which returns the fallback square.
     */
    public static Node porNome(String nome, Color cor, double tamanhoPx) {
        return switch (nome) {
            case "moon" -> lua(cor, tamanhoPx);
            case "search" -> busca(cor, tamanhoPx);
            case "lock" -> cadeado(cor, tamanhoPx);
            case "users" -> pessoas(cor, tamanhoPx);
            case "wallet" -> carteira(cor, tamanhoPx);
            case "cash" -> dinheiro(cor, tamanhoPx);
            case "sun" -> sol(cor, tamanhoPx);
            case "gauge" -> medidor(cor, tamanhoPx);
            case "chart" -> grafico(cor, tamanhoPx);
            case "printer" -> impressora(cor, tamanhoPx);
            case "tag" -> etiqueta(cor, tamanhoPx);
            case "clock" -> relogio(cor, tamanhoPx);
            case "alert" -> alerta(cor, tamanhoPx);
            case "user" -> pessoa(cor, tamanhoPx);
            case "percent" -> porcentagem(cor, tamanhoPx);
            default -> tracado(nome, cor, tamanhoPx);
        };
    }

    /** Monta os nós a partir do mapa de traços, num único caminho SVG. */
    public static Node tracado(String nome, Color cor, double tamanhoPx) {
        // The segments stay in the map's shared array and are only read here, so each call builds
        // a new node without changing the map.
        String[] segmentos = TRACOS.get(nome);
        if (segmentos == null) {
            // This is the only path that skips envolver, so an unknown name gets a different size
            // policy than a real icon.
            return quadradoFallback(cor, tamanhoPx);
        }
        SVGPath caminho = new SVGPath();
        // Every stored segment begins with an M command, so joining them with spaces gives one
        // path with separate subpaths. For example, the three "trash" segments become three
        // unconnected strokes inside one SVGPath.
        caminho.setContent(String.join(" ", segmentos));
        // The fill is set explicitly because closed subpaths such as the "info" circle or the
        // "zap" outline would otherwise be painted solid with the shape's default fill.
        caminho.setFill(Color.TRANSPARENT);
        caminho.setStroke(cor);
        // Width is in grid units and is scaled by envolver along with the geometry: at 24px it
        // draws 1.9px, and at 16px it draws about 1.27px.
        caminho.setStrokeWidth(1.9);
        caminho.setStrokeLineCap(StrokeLineCap.ROUND);
        caminho.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return envolver(caminho, tamanhoPx);
    }

    // --- moon: preenchido ---
    private static final String MOON = "M20 14.6A8.6 8.6 0 0 1 9.4 4 8.6 8.6 0 1 0 20 14.6z";

    /**
     * The crescent is the only icon built from a single filled path with no stroke, so its weight
     * does not follow the 1.9 rule.
     */
    public static Node lua(Color cor, double tamanhoPx) {
        SVGPath caminho = new SVGPath();
        caminho.setContent(MOON);
        caminho.setFill(cor);
        return envolver(caminho, tamanhoPx);
    }

    // --- search: lupa 1.9px ---
    public static Node busca(Color cor, double tamanhoPx) {
        // The handle runs from (20,20) to (15.1,15.1), which is 4.3·√2 ≈ 6.08 units from the lens
        // centre (10.8,10.8), just outside the 6-unit radius, so it touches the rim without
        // crossing it.
        Circle circulo = new Circle(10.8, 10.8, 6.0);
        circulo.setFill(Color.TRANSPARENT);
        circulo.setStroke(cor);
        circulo.setStrokeWidth(1.9);
        SVGPath alca = new SVGPath();
        alca.setContent("M20 20l-4.9-4.9");
        alca.setStroke(cor);
        alca.setStrokeWidth(1.9);
        alca.setStrokeLineCap(StrokeLineCap.ROUND);
        return envolver(new Group(circulo, alca), tamanhoPx);
    }

    // --- users: duas pessoas 1.9px ---
    public static Node pessoas(Color cor, double tamanhoPx) {
        // The front head sits at (9.2,8.2). The body path below adds the shoulders under it, plus
        // the second person drawn as open arcs to the right.
        Circle cabeca = new Circle(9.2, 8.2, 3.3);
        cabeca.setFill(Color.TRANSPARENT);
        cabeca.setStroke(cor);
        cabeca.setStrokeWidth(1.9);
        SVGPath corpo = new SVGPath();
        // Each concatenated piece ends with a space so the next M starts a new subpath and the
        // three strokes are not run together.
        corpo.setContent("M3.4 19.2c0-3.1 2.6-5.2 5.8-5.2s5.8 2.1 5.8 5.2 "
                + "M16.2 6.2a3.1 3.1 0 0 1 0 6 "
                + "M17.4 14.4c1.9.8 3.2 2.4 3.2 4.6");
        corpo.setFill(Color.TRANSPARENT);
        corpo.setStroke(cor);
        corpo.setStrokeWidth(1.9);
        corpo.setStrokeLineCap(StrokeLineCap.ROUND);
        return envolver(new Group(cabeca, corpo), tamanhoPx);
    }

    // --- sun: sol ---
    public static Node sol(Color cor, double tamanhoPx) {
        // The rays start 3.2 units out from the centre (at 8.8, e.g. 3.2 to 5.2 on the left). This
        // leaves a gap of about 4.8 units between the 4-unit circle and each ray.
        Circle centro = new Circle(12, 12, 4.0);
        centro.setFill(Color.TRANSPARENT);
        centro.setStroke(cor);
        centro.setStrokeWidth(1.9);
        SVGPath raios = new SVGPath();
        raios.setContent("M12 3.2v2M12 18.8v2M3.2 12h2M18.8 12h2M5.9 5.9l1.4 1.4M16.7 16.7l1.4 1.4M18.1 5.9l-1.4 1.4M7.3 16.7l-1.4 1.4");
        raios.setStroke(cor);
        raios.setStrokeWidth(1.9);
        raios.setStrokeLineCap(StrokeLineCap.ROUND);
        return envolver(new Group(centro, raios), tamanhoPx);
    }

    // --- cash: nota + moeda ---
    public static Node dinheiro(Color cor, double tamanhoPx) {
        // The 18x12 note spans x 3..21 and y 6..18, so it is centred on (12,12), the same centre
        // as the coin below.
        Rectangle nota = new Rectangle(3, 6, 18, 12);
        // Arc width and height are the diameters of the corner arcs, so 5 gives corners with a
        // radius of 2.5 units.
        nota.setArcWidth(5);
        nota.setArcHeight(5);
        nota.setFill(Color.TRANSPARENT);
        nota.setStroke(cor);
        nota.setStrokeWidth(1.9);
        Circle moeda = new Circle(12, 12, 2.6);
        moeda.setFill(Color.TRANSPARENT);
        moeda.setStroke(cor);
        moeda.setStrokeWidth(1.9);
        SVGPath tracos = new SVGPath();
        tracos.setContent("M6.6 9.6v4.8M17.4 9.6v4.8");
        tracos.setStroke(cor);
        tracos.setStrokeWidth(1.9);
        tracos.setStrokeLineCap(StrokeLineCap.ROUND);
        return envolver(new Group(nota, moeda, tracos), tamanhoPx);
    }

    // --- wallet: carteira ---
    public static Node carteira(Color cor, double tamanhoPx) {
        // The flap starts at y 8.2, the same y as the body rectangle's top edge, so the two
        // outlines meet.
        SVGPath aba = new SVGPath();
        aba.setContent("M3.6 8.2a2.2 2.2 0 0 1 2.2-2.2h11.4a2 2 0 0 1 2 2v1.4");
        aba.setFill(Color.TRANSPARENT);
        aba.setStroke(cor);
        aba.setStrokeWidth(1.9);
        aba.setStrokeLineCap(StrokeLineCap.ROUND);
        Rectangle corpo = new Rectangle(3.6, 8.2, 16.8, 11.8);
        corpo.setArcWidth(4.4);
        corpo.setArcHeight(4.4);
        corpo.setFill(Color.TRANSPARENT);
        corpo.setStroke(cor);
        corpo.setStrokeWidth(1.9);
        // The clasp is filled and has no stroke, so it stays a solid dot at any scale.
        Circle fecho = new Circle(16.6, 14.1, 1.3);
        fecho.setFill(cor);
        return envolver(new Group(aba, corpo, fecho), tamanhoPx);
    }

    // --- lock: cadeado ---
    public static Node cadeado(Color cor, double tamanhoPx) {
        // The body's top edge is at y 10, where the shackle path below begins and ends, so the
        // shackle sits exactly on the body.
        Rectangle corpo = new Rectangle(4.6, 10, 14.8, 10.2);
        corpo.setArcWidth(4.4);
        corpo.setArcHeight(4.4);
        corpo.setFill(Color.TRANSPARENT);
        corpo.setStroke(cor);
        corpo.setStrokeWidth(1.9);
        SVGPath alca = new SVGPath();
        // The shackle's arc of radius 3.8 runs from x 8.2 to x 15.8, a width of 7.6 that equals
        // its diameter, so the top is a half circle centred at x 12.
        alca.setContent("M8.2 10V7.6a3.8 3.8 0 0 1 7.6 0V10");
        alca.setFill(Color.TRANSPARENT);
        alca.setStroke(cor);
        alca.setStrokeWidth(1.9);
        alca.setStrokeLineCap(StrokeLineCap.ROUND);
        return envolver(new Group(corpo, alca), tamanhoPx);
    }

    // --- gauge: medidor ---
    public static Node medidor(Color cor, double tamanhoPx) {
        SVGPath arco = new SVGPath();
        // One path holds both the dial and the needle. The arc goes from (3.8,18) to (20.2,18)
        // with radius 8.2, which is a half circle centred on (12,18), the same point as the axle
        // circle.
        arco.setContent("M3.8 18a8.2 8.2 0 1 1 16.4 0 M12 18l4.2-5.4");
        arco.setFill(Color.TRANSPARENT);
        arco.setStroke(cor);
        arco.setStrokeWidth(1.9);
        arco.setStrokeLineCap(StrokeLineCap.ROUND);
        Circle eixo = new Circle(12, 18, 1.4);
        eixo.setFill(cor);
        return envolver(new Group(arco, eixo), tamanhoPx);
    }

    // --- chart: gráfico de barras ---
    public static Node grafico(Color cor, double tamanhoPx) {
        SVGPath base = new SVGPath();
        base.setContent("M4 20.2h16");
        base.setStroke(cor);
        base.setStrokeWidth(1.9);
        base.setStrokeLineCap(StrokeLineCap.ROUND);
        // The arguments are x, top y and height, and each pair sums to 17.2 (11+6.2, 6.6+10.6,
        // 13.4+3.8). All bars therefore end at the same baseline, 3 units above the axis line at
        // 20.2. The x values step by 4.6 with bars 3.2 wide, which leaves 1.4-unit gaps.
        Rectangle barra1 = barraGrafico(5.8, 11, 6.2, cor);
        Rectangle barra2 = barraGrafico(10.4, 6.6, 10.6, cor);
        Rectangle barra3 = barraGrafico(15.0, 13.4, 3.8, cor);
        return envolver(new Group(base, barra1, barra2, barra3), tamanhoPx);
    }

    /**
     * Each bar has a fixed width of 3.2 and corners of radius 0.8, and only position and height
     * vary. The stroke is the usual 1.9 units.
     */
    private static Rectangle barraGrafico(double x, double y, double altura, Color cor) {
        Rectangle barra = new Rectangle(x, y, 3.2, altura);
        barra.setArcWidth(1.6);
        barra.setArcHeight(1.6);
        barra.setFill(Color.TRANSPARENT);
        barra.setStroke(cor);
        barra.setStrokeWidth(1.9);
        return barra;
    }

    // --- printer ---
    public static Node impressora(Color cor, double tamanhoPx) {
        SVGPath topo = new SVGPath();
        // The top ends at y 9.4, where the body rectangle starts. The paper path then overlaps the
        // body from y 14 down to 20.4, below the body's bottom at 16.4.
        topo.setContent("M7 9.4V4h10v5.4");
        topo.setFill(Color.TRANSPARENT);
        topo.setStroke(cor);
        topo.setStrokeWidth(1.9);
        topo.setStrokeLineCap(StrokeLineCap.ROUND);
        topo.setStrokeLineJoin(StrokeLineJoin.ROUND);
        Rectangle corpo = new Rectangle(3.4, 9.4, 17.2, 7);
        corpo.setArcWidth(4);
        corpo.setArcHeight(4);
        corpo.setFill(Color.TRANSPARENT);
        corpo.setStroke(cor);
        corpo.setStrokeWidth(1.9);
        SVGPath papel = new SVGPath();
        papel.setContent("M7 14h10v6.4H7z");
        papel.setFill(Color.TRANSPARENT);
        papel.setStroke(cor);
        papel.setStrokeWidth(1.9);
        papel.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return envolver(new Group(topo, corpo, papel), tamanhoPx);
    }

    // --- tag ---
    public static Node etiqueta(Color cor, double tamanhoPx) {
        SVGPath corpo = new SVGPath();
        // The tag outline is a single closed path. It uses round joins but no line cap, since a
        // closed path has no open ends.
        corpo.setContent("M11 3.6H4.4a.8.8 0 0 0-.8.8V11a2 2 0 0 0 .6 1.4l7 7a1.4 1.4 0 0 0 2 0l6.4-6.4a1.4 1.4 0 0 0 0-2l-7-7A2 2 0 0 0 11 3.6z");
        corpo.setFill(Color.TRANSPARENT);
        corpo.setStroke(cor);
        corpo.setStrokeWidth(1.9);
        corpo.setStrokeLineJoin(StrokeLineJoin.ROUND);
        // The hole is filled, like the other small detail dots in this class.
        Circle furo = new Circle(8.4, 8.4, 1.4);
        furo.setFill(cor);
        return envolver(new Group(corpo, furo), tamanhoPx);
    }

    // --- clock ---
    public static Node relogio(Color cor, double tamanhoPx) {
        // The hands path goes from (12,7.4) down to the centre (12,12), then to (15.2,14). Both
        // hands start at the centre of the 8.4-radius dial.
        Circle mostrador = new Circle(12, 12, 8.4);
        mostrador.setFill(Color.TRANSPARENT);
        mostrador.setStroke(cor);
        mostrador.setStrokeWidth(1.9);
        SVGPath ponteiros = new SVGPath();
        ponteiros.setContent("M12 7.4V12l3.2 2");
        ponteiros.setFill(Color.TRANSPARENT);
        ponteiros.setStroke(cor);
        ponteiros.setStrokeWidth(1.9);
        ponteiros.setStrokeLineCap(StrokeLineCap.ROUND);
        ponteiros.setStrokeLineJoin(StrokeLineJoin.ROUND);
        return envolver(new Group(mostrador, ponteiros), tamanhoPx);
    }

    // --- alert ---
    public static Node alerta(Color cor, double tamanhoPx) {
        SVGPath triangulo = new SVGPath();
        // The triangle and the exclamation stem share one path, and the stem ends at y 14.2. The
        // dot at 17.2, radius 0.9, leaves a gap of about 2 units below the stem.
        triangulo.setContent("M12 4.2l8.6 15.6H3.4z M12 10v4.2");
        triangulo.setFill(Color.TRANSPARENT);
        triangulo.setStroke(cor);
        triangulo.setStrokeWidth(1.9);
        triangulo.setStrokeLineCap(StrokeLineCap.ROUND);
        triangulo.setStrokeLineJoin(StrokeLineJoin.ROUND);
        Circle ponto = new Circle(12, 17.2, 0.9);
        ponto.setFill(cor);
        return envolver(new Group(triangulo, ponto), tamanhoPx);
    }

    // --- user ---
    public static Node pessoa(Color cor, double tamanhoPx) {
        // The head sits at (12,8.4) with radius 3.6. The shoulder curve below is a single open arc
        // from x 5 to x 19, so it is symmetric about the grid centre.
        Circle cabeca = new Circle(12, 8.4, 3.6);
        cabeca.setFill(Color.TRANSPARENT);
        cabeca.setStroke(cor);
        cabeca.setStrokeWidth(1.9);
        SVGPath corpo = new SVGPath();
        corpo.setContent("M5 20c0-3.6 3.1-6 7-6s7 2.4 7 6");
        corpo.setFill(Color.TRANSPARENT);
        corpo.setStroke(cor);
        corpo.setStrokeWidth(1.9);
        corpo.setStrokeLineCap(StrokeLineCap.ROUND);
        return envolver(new Group(cabeca, corpo), tamanhoPx);
    }

    // --- percent ---
    public static Node porcentagem(Color cor, double tamanhoPx) {
        // The diagonal and the two circles are mirrored through (12,12). The circle centres
        // (7.2,7.2) and (16.8,16.8) lie 4.8 units either side of the centre along the line
        // perpendicular to the stroke.
        SVGPath diagonal = new SVGPath();
        diagonal.setContent("M18.4 5.6L5.6 18.4");
        diagonal.setStroke(cor);
        diagonal.setStrokeWidth(1.9);
        diagonal.setStrokeLineCap(StrokeLineCap.ROUND);
        Circle circuloSuperior = new Circle(7.2, 7.2, 2.6);
        circuloSuperior.setFill(Color.TRANSPARENT);
        circuloSuperior.setStroke(cor);
        circuloSuperior.setStrokeWidth(1.9);
        Circle circuloInferior = new Circle(16.8, 16.8, 2.6);
        circuloInferior.setFill(Color.TRANSPARENT);
        circuloInferior.setStroke(cor);
        circuloInferior.setStrokeWidth(1.9);
        return envolver(new Group(diagonal, circuloSuperior, circuloInferior), tamanhoPx);
    }

    /** Embrulha o desenho (grade 0..24) num nó do tamanho pedido via escala. */
    private static Node envolver(Node conteudo, double tamanhoPx) {
        // With tamanhoPx 16, fator is 0.6667, so grid point (24,24) lands at (16,16) and the whole
        // drawing fits the requested square. A size of 0 collapses the icon to nothing.
        double fator = tamanhoPx / 24.0;
        Group grupo = new Group(conteudo);
        // Scale without a pivot scales around (0,0), so the grid origin stays at the pane's
        // top-left corner and nothing shifts as the size changes.
        grupo.getTransforms().add(new Scale(fator, fator));
        // Both groups are unmanaged, so the Pane leaves them out of its own size and layout
        // calculation. The envelope's size then comes only from the explicit sizes below and not
        // from the stroke's scaled bounds.
        grupo.setManaged(false);
        // The outer group holds the scaled group, so its bounds are reported after the scale
        // transform has been applied.
        Group recipiente = new Group(grupo);
        recipiente.setManaged(false);
        Pane envelope = new Pane(recipiente);
        // Setting min, pref and max to the same value fixes the size so a parent layout can
        // neither stretch nor shrink the icon. KpiCard, for example, puts a 16px icon in a 30x30
        // StackPane, which centres this 16x16 pane.
        envelope.setPrefSize(tamanhoPx, tamanhoPx);
        envelope.setMinSize(tamanhoPx, tamanhoPx);
        envelope.setMaxSize(tamanhoPx, tamanhoPx);
        return envelope;
    }

    /** Fallback defensivo: um quadrado vazio, nunca uma exceção. */
    private static Node quadradoFallback(Color cor, double tamanhoPx) {
        // The square is half the requested size, e.g. 8x8 at 16px, and sits at the top-left
        // corner. It is not scaled, so it keeps the default stroke width.
        Rectangle quadrado = new Rectangle(tamanhoPx * 0.5, tamanhoPx * 0.5);
        quadrado.setFill(Color.TRANSPARENT);
        quadrado.setStroke(cor);
        Pane envelope = new Pane(quadrado);
        // Only the preferred size is set here, unlike envolver, so a parent layout may resize this
        // pane.
        envelope.setPrefSize(tamanhoPx, tamanhoPx);
        return envelope;
    }
}
