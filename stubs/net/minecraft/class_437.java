/*
 * Keeps added children, gives a click to the first child under it, which takes focus, and passes
 * keys and characters to the focused child.
 */
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

/**
 * Stand-in for Minecraft's Screen (class_437): keeps its children, gives them clicks, focus,
 * typed characters and keys, and draws them.
 */
public class class_437 {
    private final class_2561 title;
    private final List<StandInWidget> children = new ArrayList<>();
    private StandInWidget focused;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793;

    protected class_437(class_2561 title) {
        this.title = title;
    }

    public class_2561 getTitle() {
        return title;
    }

    /** The host's part of setScreen: the window's size and text renderer, then the screen's init. */
    public void init(int width, int height, class_327 textRenderer) {
        this.field_22789 = width;
        this.field_22790 = height;
        this.field_22793 = textRenderer;
        children.clear();
        focused = null;
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends StandInWidget> T method_37063(T child) {
        children.add(child);
        return child;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (StandInWidget child : children) {
            child.render(context);
        }
    }

    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_25294(0, 0, field_22789, field_22790, 0xC0101010);
    }

    public boolean method_25402(class_11909 click, boolean doubled) {
        for (StandInWidget child : children) {
            if (child.isMouseOver(click.comp_4798(), click.comp_4799())) {
                setFocused(child);
                child.onClick();
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike Minecraft's Screen, release, drag and scroll are not passed on to the focused child
     * here.
     */
    public boolean method_25406(class_11909 click) {
        return false;
    }

    public boolean method_25403(class_11909 click, double deltaX, double deltaY) {
        return false;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public boolean method_25404(class_11908 keyInput) {
        // Escape closes without asking method_25421, unlike Minecraft.
        if (keyInput.comp_4795() == GLFW.GLFW_KEY_ESCAPE) {
            method_25419();
            return true;
        }
        return focused != null && focused.keyPressed(keyInput.comp_4795());
    }

    /** The host's part: a typed character goes to the focused child. */
    public boolean charTyped(char chr) {
        return focused != null && focused.charTyped(chr);
    }

    public boolean method_25421() {
        return true;
    }

    public void method_25419() {
        class_310.method_1551().method_1507(null);
    }

    private void setFocused(StandInWidget child) {
        if (focused != null) focused.setFocused(false);
        focused = child;
        child.setFocused(true);
    }
}
