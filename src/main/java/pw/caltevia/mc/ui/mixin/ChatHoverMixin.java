package pw.caltevia.mc.ui.mixin;

import java.util.function.Consumer;

import net.minecraft.network.chat.Style;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import pw.caltevia.mc.ui.boot.Hover;

/**
 * Passes each style that chat hands to {@code accept(Style)} on to the
 * {@link Hover#chat} listener, if one is installed. {@code require = 0} keeps
 * this optional: a missing target loses the hover, never the mod.
 */
@Mixin(targets = "net.minecraft.client.gui.components.ChatComponent$DrawingFocusedGraphicsAccess")
abstract class ChatHoverMixin {
    /**
     * Runs at HEAD, before the target handles the style itself.
     */
    @Inject(method = "accept(Lnet/minecraft/network/chat/Style;)V", at = @At("HEAD"),
            require = 0)
    private void rozb$hover(Style style, CallbackInfo ci) {
        // Copied to a local so the check and the call use the same listener, even if the field is
        // changed in between.
        Consumer<Style> l = Hover.chat;
        if (l != null) {
            l.accept(style);
        }
    }
}
