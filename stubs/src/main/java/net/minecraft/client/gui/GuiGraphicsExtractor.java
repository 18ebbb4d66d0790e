// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphicsExtractor: the canvas a frame is drawn into; it records every draw.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.NativeImage;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import javax.imageio.ImageIO;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records each draw as an Op with its position after the pose and the scissor in force, rather
 * than drawing pixels; the host reads that record back or turns it into a picture with savePng.
 */
public class GuiGraphicsExtractor {
    /** Host: a scissor rectangle in GUI coordinates (x2, y2 exclusive). */
    public record Clip(int x1, int y1, int x2, int y2) {
        boolean overlaps(float ax1, float ay1, float ax2, float ay2) {
            return ax1 < x2 && ax2 > x1 && ay1 < y2 && ay2 > y1;
        }
    }

    /** Host: one recorded draw, in draw order; positions are after the pose transform; clip is the scissor or null. */
    public sealed interface Op permits TextOp, FillOp, ItemOp, BlitOp {
        Clip clip();
    }

    /** Host: a text; {@code visible} is false when it lies wholly outside the active scissor. */
    public record TextOp(String text, float x, float y, int color, float scale, boolean shadow, boolean visible, Clip clip) implements Op {
    }

    public record FillOp(float x1, float y1, float x2, float y2, int color, Clip clip) implements Op {
    }

    public record ItemOp(ItemStack stack, float x, float y, float scale, Clip clip) implements Op {
    }

    public record BlitOp(Identifier texture, float x, float y, float width, float height, int tint, Clip clip) implements Op {
    }

    public record TooltipOp(List<String> lines, int x, int y) {
    }

    private final int width, height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Clip> scissors = new ArrayDeque<>();
    private final List<Op> ops = new ArrayList<>();
    private TooltipOp tooltip;
    private int stratum;

    /** Host: a canvas of the given GUI size. */
    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    private Vector2f at(float x, float y) {
        return pose.transformPosition(x, y, new Vector2f());
    }

    private Clip clip() {
        return scissors.peek();
    }

    public void fill(int x1, int y1, int x2, int y2, int argb) {
        Vector2f a = at(Math.min(x1, x2), Math.min(y1, y2)), b = at(Math.max(x1, x2), Math.max(y1, y2));
        ops.add(new FillOp(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.max(a.x, b.x), Math.max(a.y, b.y), argb, clip()));
    }

    public void text(Font font, String text, int x, int y, int argb, boolean shadow) {
        if (text.isEmpty()) return;
        Vector2f p = at(x, y);
        float scale = pose.m00();
        Clip c = clip();
        // Only the pose's x scale (m00) is kept for a text, so rotation and a separate y scale are
        // lost here, whereas Minecraft applies the whole pose to each glyph.
        boolean visible = c == null || c.overlaps(p.x, p.y, p.x + Math.max(1, font.width(text)) * scale, p.y + 9 * scale);
        ops.add(new TextOp(text, p.x, p.y, argb, scale, shadow, visible, c));
    }

    public void text(Font font, Component text, int x, int y, int argb, boolean shadow) {
        text(font, text.getString(), x, y, argb, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb, boolean shadow) {
        text(font, plain(text), x, y, argb, shadow);
    }

    public void centeredText(Font font, Component text, int centerX, int y, int argb) {
        text(font, text, centerX - font.width(text) / 2, y, argb, true);
    }

    private static String plain(FormattedCharSequence seq) {
        StringBuilder b = new StringBuilder();
        seq.accept((index, style, cp) -> {
            b.appendCodePoint(cp);
            return true;
        });
        return b.toString();
    }

    public void item(ItemStack stack, int x, int y) {
        if (stack == null || stack.isEmpty()) return;
        Vector2f p = at(x, y);
        ops.add(new ItemOp(stack, p.x, p.y, pose.m00(), clip()));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH) {
        blit(pipeline, texture, x, y, u, v, w, h, texW, texH, 0xFFFFFFFF);
    }

    /**
     * The pipeline, u, v, texW and texH are not recorded, so savePng stretches the whole texture
     * over the rectangle, whereas Minecraft draws only the region that u, v and the texture size
     * select.
     */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int w, int h, int texW, int texH, int argb) {
        Vector2f a = at(x, y), b = at(x + w, y + h);
        ops.add(new BlitOp(texture, a.x, a.y, b.x - a.x, b.y - a.y, argb, clip()));
    }

    /**
     * Tooltip lines keep only their plain text, so colours and other styles are lost, unlike
     * Minecraft, which draws them styled.
     */
    public void setComponentTooltipForNextFrame(Font font, List<Component> lines, int x, int y) {
        setTooltip(lines.stream().map(Component::getString).toList(), x, y);
    }

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {
        setTooltip(lines.stream().map(GuiGraphicsExtractor::plain).toList(), x, y);
    }

    /**
     * Only the hover name becomes the tooltip, whereas Minecraft builds the item's full list of
     * tooltip lines.
     */
    public void setTooltipForNextFrame(Font font, ItemStack stack, int x, int y) {
        setTooltip(List.of(stack.getHoverName().getString()), x, y);
    }

    /** The frame's tooltip: the last one set wins. */
    private void setTooltip(List<String> lines, int x, int y) {
        if (!lines.isEmpty()) tooltip = new TooltipOp(lines, x, y);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        Vector2f a = at(x1, y1), b = at(x2, y2);
        Clip c = new Clip((int) a.x, (int) a.y, (int) b.x, (int) b.y), top = clip();
        if (top != null) c = new Clip(Math.max(c.x1, top.x1), Math.max(c.y1, top.y1), Math.min(c.x2, top.x2), Math.min(c.y2, top.y2));
        scissors.push(c);
    }

    public void disableScissor() {
        scissors.pop();
    }

    /** Later draws go above everything drawn so far (the record is in draw order already). */
    public void nextStratum() {
        stratum++;
    }

    // ---- host API: what was drawn ----

    public List<Op> ops() {
        return List.copyOf(ops);
    }

    private <T> List<T> of(Class<T> type) {
        return ops.stream().filter(type::isInstance).map(type::cast).toList();
    }

    /** The visible texts as plain strings, in draw order. */
    public List<String> texts() {
        return textOps().stream().filter(TextOp::visible).map(TextOp::text).toList();
    }

    /** Every text, scissored away or not. */
    public List<TextOp> textOps() {
        return of(TextOp.class);
    }

    /** The first visible text containing {@code part}. */
    public Optional<TextOp> text(String part) {
        return textOps().stream().filter(t -> t.visible() && t.text().contains(part)).findFirst();
    }

    public List<FillOp> fills() {
        return of(FillOp.class);
    }

    public List<ItemOp> items() {
        return of(ItemOp.class);
    }

    public List<BlitOp> blits() {
        return of(BlitOp.class);
    }

    /** The lines of the frame's tooltip, or an empty list. */
    public List<String> tooltip() {
        return tooltip == null ? List.of() : tooltip.lines();
    }

    public Optional<TooltipOp> tooltipOp() {
        return Optional.ofNullable(tooltip);
    }

    /** How many times nextStratum() was called this frame. */
    public int strata() {
        return stratum;
    }

    // ---- host API: the frame as a picture ----

    private static Boolean glyphs;

    /** Rasterises the frame at GUI scale 2 (Java2D, headless): fills, blits, items, texts, then the tooltip. */
    public void savePng(Path file) throws IOException {
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(width * 2, height * 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.BLACK);
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.scale(2, 2);
        for (Op op : ops) {
            Clip c = op.clip();
            g.setClip(c == null ? null : new Rectangle(c.x1, c.y1, Math.max(0, c.x2 - c.x1), Math.max(0, c.y2 - c.y1)));
            switch (op) {
                case FillOp f -> rect(g, f.x1, f.y1, f.x2 - f.x1, f.y2 - f.y1, f.color);
                case BlitOp b -> {
                    BufferedImage art = art(b.texture, b.tint);
                    if (art != null) g.drawImage(art, Math.round(b.x), Math.round(b.y), Math.round(b.width), Math.round(b.height), null);
                    else rect(g, b.x, b.y, b.width, b.height, b.tint);
                }
                case ItemOp i -> {
                    float s = 16 * i.scale;
                    rect(g, i.x, i.y, s, s, 0xFF202020);
                    rect(g, i.x + i.scale, i.y + i.scale, s - 2 * i.scale, s - 2 * i.scale,
                            0xFF000000 | BuiltInRegistries.ITEM.getKey(i.stack.getItem()).toString().hashCode());
                }
                case TextOp t -> {
                    if (t.shadow) glyphs(g, t.text, t.x + t.scale, t.y + t.scale, t.scale, (t.color & 0xFF000000) | (t.color & 0xFCFCFC) >> 2);
                    glyphs(g, t.text, t.x, t.y, t.scale, t.color);
                }
            }
        }
        g.setClip(null);
        if (tooltip != null) {
            int w = 0;
            for (String line : tooltip.lines) w = Math.max(w, advance(line));
            int h = tooltip.lines.size() * 10 + 4;
            int x = Math.max(2, Math.min(tooltip.x + 12, width - w - 10)), y = Math.max(2, Math.min(tooltip.y - 12, height - h - 2));
            rect(g, x, y, w + 8, h, 0xF0100010);
            rect(g, x + 1, y + 1, w + 6, 1, 0x805000FF);
            rect(g, x + 1, y + h - 2, w + 6, 1, 0x805000FF);
            for (int i = 0; i < tooltip.lines.size(); i++) glyphs(g, tooltip.lines.get(i), x + 4, y + 3 + i * 10, 1, 0xFFFFFFFF);
        }
        g.dispose();
        ImageIO.write(img, "png", file.toFile());
    }

    private static void rect(Graphics2D g, float x, float y, float w, float h, int argb) {
        g.setColor(new Color(argb, true));
        g.fill(new Rectangle2D.Float(x, y, w, h));
    }

    private static int advance(String s) {
        return s.codePoints().map(Font::advance).sum();
    }

    /** Draws text glyph by glyph at Font.advance steps; without usable system fonts each glyph is a block. */
    private static void glyphs(Graphics2D g, String text, float x, float y, float scale, int argb) {
        if (glyphs == null) {
            try {
                g.getFontMetrics(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 9));
                glyphs = true;
            } catch (Throwable e) {
                glyphs = false;
            }
        }
        g.setColor(new Color(argb, true));
        g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1).deriveFont(9.5f * scale));
        for (int cp : text.codePoints().toArray()) {
            if (glyphs) g.drawString(Character.toString(cp), x, y + 7 * scale);
            else if (cp != ' ') g.fill(new Rectangle2D.Float(x, y + scale, (Font.advance(cp) - 1) * scale, 7 * scale));
            x += Font.advance(cp) * scale;
        }
    }

    /** A texture's pixels, tinted: a registered dynamic texture, else a PNG on the class path, else null. */
    private static BufferedImage art(Identifier id, int tint) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) return null;
        NativeImage image = null;
        if (mc.getTextureManager().getTexture(id) instanceof DynamicTexture t) image = t.getPixels();
        else {
            var res = mc.getResourceManager().getResource(id);
            if (res.isPresent()) {
                try (InputStream in = res.get().open()) {
                    image = NativeImage.read(in.readAllBytes());
                } catch (IOException e) {
                    image = null;
                }
            }
        }
        if (image == null) return null;
        BufferedImage out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int p = image.getPixel(x, y), c = 0;
                for (int sh = 0; sh < 32; sh += 8) c |= ((p >>> sh & 0xFF) * (tint >>> sh & 0xFF) / 255) << sh;
                out.setRGB(x, y, c);
            }
        }
        return out;
    }
}
