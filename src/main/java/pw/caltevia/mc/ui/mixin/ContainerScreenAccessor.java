package pw.caltevia.mc.ui.mixin;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Private position and size of a container screen, read so something can be
 * placed against it.
 */
@Mixin(AbstractContainerScreen.class)
public interface ContainerScreenAccessor {
    /**
     * Screen position of the container image's top-left corner. The width and height below give
     * its extent.
     */
    @Accessor("leftPos") int rozb$left();
    @Accessor("topPos") int rozb$top();
    @Accessor("imageWidth") int rozb$width();
    @Accessor("imageHeight") int rozb$height();
    @Accessor("inventoryLabelY") int rozb$invLabelY();
}
