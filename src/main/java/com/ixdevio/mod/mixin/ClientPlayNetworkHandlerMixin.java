/*
 * Injects at the end of the targeted handler method, reads a name from the client's session object
 * and passes it to the P2P manager as the local username, logging it.
 */
package com.ixdevio.mod.mixin;

import com.ixdevio.mod.network.P2PManager;

import net.minecraft.class_2678;
import net.minecraft.class_310;
import net.minecraft.class_634;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to set the local username on game join
 */
@Mixin(class_634.class)
public class ClientPlayNetworkHandlerMixin {

    private static final String DEVELOPER = "Developed by Example Dev - Example Team";

    /**
     * TAIL placement runs this only after the target method's own body has finished.
     */
    @Inject(method = "method_11120", at = @At("TAIL"))
    private void onGameJoin(class_2678 packet, CallbackInfo ci) {
        // Get username from the client session
        class_310 client = class_310.method_1551();
        // When the session lookup returns null, the username stays as it was and nothing is
        // logged.
        if (client.method_1548() != null) {
            String username = client.method_1548().method_1676();
            P2PManager.getInstance().setLocalUsername(username);
            System.out.println("[P2P Chat Mod] Local username set: " + username + " by Example Dev - Example Team");
        }
    }
}
