/*
 * Injects at the head of the targeted connection method so that the P2P manager's local username
 * is reset to null, then logs a line.
 */
package com.ixdevio.mod.mixin;

import com.ixdevio.mod.network.P2PManager;

import net.minecraft.class_2535;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to handle client disconnection
 */
@Mixin(class_2535.class)
public class ClientConnectionMixin {

    private static final String DEVELOPER = "Developed by Example Dev - Example Team";

    /**
     * HEAD placement makes the reset run before any of the target method's own code, even if that
     * code later throws.
     */
    @Inject(method = "method_10747", at = @At("HEAD"))
    private void onDisconnect(CallbackInfo ci) {
        // Clear the local username when disconnecting from server
        P2PManager.getInstance().setLocalUsername(null);
        System.out.println("[P2P Chat Mod] Client disconnected from server by Example Dev - Example Team");
    }
}
