package net.minecraft;

/**
 * Stand-in for what Minecraft's buttons and text fields share: a box on the screen that takes
 * clicks, focus, typed characters and keys.
 */
public abstract class StandInWidget {
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private boolean focused;

    protected StandInWidget(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean method_25370() {
        return focused;
    }

    public int method_46426() {
        return x;
    }

    public abstract void onClick();

    public boolean keyPressed(int key) {
        return false;
    }

    public boolean charTyped(char chr) {
        return false;
    }

    public abstract void render(class_332 context);
}
