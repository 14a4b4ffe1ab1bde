/*
 * Text only grows at its end and loses its last character on Backspace, with no cursor.
 */
package net.minecraft;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's TextFieldWidget (class_342): while focused it takes typed characters
 * up to its max length, and Backspace.
 */
public class class_342 extends StandInWidget {
    private final class_2561 narration;
    private String text = "";
    private int maxLength = 32;

    public class_342(class_327 textRenderer, int x, int y, int width, int height, class_2561 narration) {
        super(x, y, width, height);
        this.narration = narration;
    }

    /**
     * Unlike Minecraft, this leaves longer text uncut.
     */
    public void method_1880(int maxLength) {
        this.maxLength = maxLength;
    }

    public String method_1882() {
        return text;
    }

    public void method_1852(String text) {
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
    }

    @Override
    public void onClick() {
    }

    @Override
    public boolean keyPressed(int key) {
        if (!method_25370() || key != GLFW.GLFW_KEY_BACKSPACE || text.isEmpty()) return false;
        text = text.substring(0, text.length() - 1);
        return true;
    }

    @Override
    public boolean charTyped(char chr) {
        if (!method_25370() || text.length() >= maxLength) return false;
        text += chr;
        return true;
    }

    @Override
    public void render(class_332 context) {
        context.drawWidget("field", text.isEmpty() ? "(" + narration + ")" : text, x, y, width, height, method_25370());
    }
}
