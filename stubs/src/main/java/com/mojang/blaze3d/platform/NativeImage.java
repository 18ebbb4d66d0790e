// Stand-in for Mojang's com.mojang.blaze3d.platform.NativeImage: a decoded image's pixels.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

public class NativeImage {
    private final int width, height;
    private final int[] argb;

    private NativeImage(BufferedImage image) {
        width = image.getWidth();
        height = image.getHeight();
        argb = image.getRGB(0, 0, width, height, null, 0, width);
    }

    /** Decodes a PNG; an unreadable image throws. */
    public static NativeImage read(byte[] png) throws IOException {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        if (image == null) throw new IOException("Not a readable image");
        return new NativeImage(image);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel as ARGB. */
    public int getPixel(int x, int y) {
        // Unchecked here: an x past the width reads the next row; Minecraft's NativeImage throws
        // instead.
        return argb[y * width + x];
    }
}
