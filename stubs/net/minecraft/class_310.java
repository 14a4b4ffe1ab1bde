package net.minecraft;

import net.fabricmc.loader.Mixins;

/**
 * Stand-in for Minecraft's MinecraftClient (class_310): the session, a window of 854 x 480 GUI
 * pixels and the current screen.
 */
public class class_310 {
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static final class_310 INSTANCE = new class_310();
    private final class_327 textRenderer = new class_327();
    private class_320 session;
    private volatile boolean running = true;
    public class_437 field_1755;

    public static class_310 method_1551() {
        return INSTANCE;
    }

    public class_320 method_1548() {
        return session;
    }

    public void setSession(class_320 session) {
        this.session = session;
    }

    /**
     * Unlike MinecraftClient, the screen being replaced gets no removed() call here.
     */
    public void method_1507(class_437 screen) {
        field_1755 = screen;
        if (screen != null) {
            screen.init(WIDTH, HEIGHT, textRenderer);
        }
    }

    /** stop: the client shuts down. */
    public void method_1490() {
        Mixins.inject(this, "method_1490", "HEAD");
        running = false;
        System.out.println("[Host] Stopping!");
        Mixins.inject(this, "method_1490", "TAIL");
    }

    public boolean isRunning() {
        return running;
    }
}
