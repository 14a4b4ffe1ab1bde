package com.ixdevio.mod.init;

import com.ixdevio.mod.audio.AudioManager;
import com.ixdevio.mod.gui.SyrexChatScreen;
import com.ixdevio.mod.network.P2PManager;
import com.ixdevio.mod.util.LangUtil;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.lwjgl.glfw.GLFW;

/**
 * Main mod initialization class
 */
public class ModInit implements ClientModInitializer {

    /** Developer credit */
    private static final String DEVELOPER = "Developed by Example Dev - Example Team";

    /** Mod identifier */
    public static final String MOD_ID = "syrex404mod";

    /** Mod version */
    public static final String MOD_VERSION = "1.0.0";

    /** Author */
    public static final String AUTHOR = "Example Dev - Example Team";

    /** Key binding for opening chat */
    private static class_304 openChatKey;

    /** Category for key bindings */
    private static final class_304.class_11900 SYREX_CATEGORY = class_304.class_11900.method_74698(class_2960.method_60655(MOD_ID, MOD_ID));

    /**
     * Order matters: LangUtil is initialized first so later lookups get a loaded bundle instead of
     * echoing keys back, and openChatKey is assigned before the tick callback that reads it is
     * registered.
     */
    @Override
    public void onInitializeClient() {
        // Initialize language system
        LangUtil.initialize();

        // Register sounds
        ModSounds.registerAll();

        // Register key binding
        openChatKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.syrex404mod.open_chat",       // Translation key
                class_3675.class_307.field_1668,    // Input type
                GLFW.GLFW_KEY_H,                  // Default key
                SYREX_CATEGORY                      // Category identifier
        ));

        // Initialize P2P Manager
        P2PManager.getInstance().start();

        // Initialize Audio Manager
        AudioManager.getInstance().initialize();

        // Register tick event for keybinding
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Checked at the end of every client tick. A new SyrexChatScreen is opened only while
            // client.field_1755 is null, so a screen that is already open is never replaced by
            // this key.
            if (openChatKey.method_1436()) {
                if (client.field_1755 == null) {
                    client.method_1507(new SyrexChatScreen(class_2561.method_43470("P2P Chat")));
                }
            }
        });

        // Log initialization
        System.out.println("[P2P Chat Mod] v" + MOD_VERSION + " by " + AUTHOR + " initialized successfully.");
    }

    /**
     * Get the open chat key binding
     */
    public static class_304 getOpenChatKey() {
        // Null until onInitializeClient has run.
        return openChatKey;
    }
}
