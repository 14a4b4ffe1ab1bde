package net.minecraft;

import net.fabricmc.loader.Mixins;

/** Stand-in for Minecraft's ClientPlayNetworkHandler (class_634): runs a game join. */
public class class_634 {

    /** onGameJoin: runs when a world or server is joined. */
    public void method_11120(class_2678 packet) {
        Mixins.inject(this, "method_11120", "HEAD", packet);
        Mixins.inject(this, "method_11120", "TAIL", packet);
    }
}
