package net.brinevio.everlands;

import mojo.AffineMatrix;
import mojo.DataReader;
import mojo.Font3;
import mojo.TextBuilder;

public final class ButtonOverlay extends TransformNode {
    @Override
    public final void load(DataReader ar) {
        super.load(ar);
        int fontId = ar.readShort();
        // The looked-up font is discarded; only the field is consumed from the stream.
        Font3.getById(fontId);
    }

    @Override
    public final void draw(AffineMatrix ctx) {
        if (!this.visible || this.alpha == 0) {
            return;
        }
        this.baseTransform.concat(ctx, this.transform);
        // Centres the text on the node origin; both offsets are shifted into 16.16.
        this.baseTransform.translate(-(((TextBuilder)null).getWidth() / 2) << 16, -(((TextBuilder)null).getHeight() / 2) << 16);
        ((TextBuilder)null).setPalette(this.alpha << 24 | (this.color & 0xFFFFFF), this.layer);
        ((TextBuilder)null).drawTransformed(this.baseTransform);
    }

    @Override
    public final void onUpdate() {
        ((TextBuilder)null).setPalette(this.alpha << 24 | (this.color & 0xFFFFFF), this.layer);
        ((TextBuilder)null).drawAlignedTransformed(0, 0, 0x30, this.transform);
    }
}
