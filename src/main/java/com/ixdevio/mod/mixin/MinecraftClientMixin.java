/*
 * Injects at the head of the targeted client method to stop the P2P manager and log a line,
 * matching the start call made during client init.
 */
package com.ixdevio.mod.mixin;

import com.ixdevio.mod.network.P2PManager;

import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin to intercept Minecraft client shutdown
 */
@Mixin(class_310.class)
public class MinecraftClientMixin {

    private static final String DEVELOPER = "Developed by Example Dev - Example Team";

    /**
     * HEAD placement makes the stop run before any of the target method's own code.
     */
    @Inject(method = "method_1490", at = @At("HEAD"))
    private void onClientStop(CallbackInfo ci) {
        // Cleanup when client is stopping
        P2PManager.getInstance().stop();
        System.out.println("[P2P Chat Mod] Mod shutdown by Example Dev - Example Team");
    }
}
