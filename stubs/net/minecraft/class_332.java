package net.minecraft;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's DrawContext (class_332). No renderer: it keeps what is drawn, so that
 * the host can print what a screen shows.
 */
public class class_332 {
    public record Fill(int x1, int y1, int x2, int y2, int argb) {}
    public record Text(String text, int x, int y, int argb) {}
    public record Widget(String kind, String label, int x, int y, int width, int height, boolean focused) {}

    public final List<Fill> fills = new ArrayList<>();
    public final List<Text> texts = new ArrayList<>();
    public final List<Widget> widgets = new ArrayList<>();

    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        fills.add(new Fill(x1, y1, x2, y2, argb));
    }

    public void method_51433(class_327 textRenderer, String text, int x, int y, int argb, boolean shadow) {
        texts.add(new Text(text, x, y, argb));
    }

    /** The host's part: a widget draws itself as one entry. */
    public void drawWidget(String kind, String label, int x, int y, int width, int height, boolean focused) {
        widgets.add(new Widget(kind, label, x, y, width, height, focused));
    }
}
