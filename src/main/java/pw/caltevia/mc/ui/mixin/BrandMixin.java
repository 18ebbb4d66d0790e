/*
 * Hooks the static client brand lookup at its return, so the reported mod name gains a marker and
 * version whenever Updater.pending() is non-null.
 */
package pw.caltevia.mc.ui.mixin;

import net.minecraft.client.ClientBrandRetriever;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

import pw.caltevia.mc.ui.boot.Updater;

/**
 * Appends the pending update version, if any, to
 * {@link ClientBrandRetriever#getClientModName()}.
 */
@Mixin(value = ClientBrandRetriever.class, remap = false)
abstract class BrandMixin {
    @Inject(method = "getClientModName", at = @At("RETURN"), cancellable = true,
            remap = false)
    private static void rozb$pending(CallbackInfoReturnable<String> cir) {
        String v = Updater.pending();
        // When nothing is pending, the original return value passes through untouched.
        if (v != null) {
            // Example: a brand of X with v pending returns "X rozb-ui/pending:v".
            cir.setReturnValue(cir.getReturnValue() + " rozb-ui/pending:" + v);
        }
    }
}
