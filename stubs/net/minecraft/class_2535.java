package net.minecraft;

import net.fabricmc.loader.Mixins;

/** Stand-in for Minecraft's ClientConnection (class_2535): a connection to a server. */
public class class_2535 {

    /** disconnect */
    public void method_10747(class_2561 reason) {
        Mixins.inject(this, "method_10747", "HEAD", reason);
        System.out.println("[Host] Disconnected: " + reason);
        Mixins.inject(this, "method_10747", "TAIL", reason);
    }
}
