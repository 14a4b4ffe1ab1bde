/*
 * Registers five entries in a game registry when the class is first loaded, each keyed by an
 * identifier built from the mod id and its name. registerAll does no work itself; calling it from
 * client init forces the class to load, so every field has run registerSound before its log line
 * prints.
 */
package com.ixdevio.mod.init;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

/**
 * Custom sound registration
 */
public class ModSounds {

    private static final String DEVELOPER = "Developed by Example Dev - Example Team";

    public static final class_3414 MESSAGE_RECEIVED = registerSound("message_received");
    public static final class_3414 FILE_RECEIVED = registerSound("file_received");
    public static final class_3414 VOICE_RECEIVED = registerSound("voice_received");
    public static final class_3414 PEER_CONNECTED = registerSound("peer_connected");
    public static final class_3414 PEER_DISCONNECTED = registerSound("peer_disconnected");

    /**
     * The one identifier serves as both the registry key and the argument that builds the stored
     * value, so the two always match.
     */
    private static class_3414 registerSound(String name) {
        class_2960 id = class_2960.method_60655(ModInit.MOD_ID, name);
        return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
    }

    public static void registerAll() {
        // Registration happens via static initialization
        System.out.println("[P2P Chat Mod] Sounds registered by Example Dev - Example Team");
    }
}
