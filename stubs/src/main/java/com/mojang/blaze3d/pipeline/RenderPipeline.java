// Stand-in for Mojang's com.mojang.blaze3d.pipeline.RenderPipeline: a named way of drawing (only named here).
package com.mojang.blaze3d.pipeline;

public record RenderPipeline(String name) {
}
