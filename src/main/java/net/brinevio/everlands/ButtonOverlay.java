/*
 * Draws a text block from a font chosen at load time, tinted by the node's color, alpha and blend
 * mode. draw composes the parent transform and centers the text, while render aligns it with the
 * node's own transform.
 */
package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.DataReader;
import mojo.Font3;
import mojo.TextBuilder;

public final class ButtonOverlay extends TransformNode {
    private TextBuilder text;

    @Override
    public final void load(DataReader ar) {
        super.load(ar);
        int fontId = ar.readShort();
        text = Font3.getById(fontId).getGlyphs();
    }

    @Override
    public final void draw(AffineMatrix ctx) {
        if (!this.visible || this.alpha == 0) {
            return;
        }
        this.baseTransform.concat(ctx, this.transform);
        // Shifts by half the text size in 16.16 fixed point, so a 100-wide block moves left by 50.
        this.baseTransform.translate(-(text.getWidth() / 2) << 16, -(text.getHeight() / 2) << 16);
        text.setColor(this.alpha << 24 | (this.color & 0xFFFFFF), this.blendMode);
        text.drawTransformed(this.baseTransform);
    }

    @Override
    public final void render() {
        text.setColor(this.alpha << 24 | (this.color & 0xFFFFFF), this.blendMode);
        text.drawAlignedTransformed(0, 0, 0x30, this.transform);
    }
}
