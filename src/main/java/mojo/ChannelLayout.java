/*
 * Packs a list of ChannelSpec entries into one interleaved record, computing each entry's byte
 * offset, the total stride and a bit mask of the channels used. SINGLE and PAIR are prebuilt
 * layouts. The public no-argument constructor sets none of this, so its getters return 0 or null.
 */
package mojo;

public final class ChannelLayout extends Localized {

    private static final int[] ZERO_OFFSET = {
            0,
    };

    public static final ChannelLayout SINGLE = new ChannelLayout(new ChannelSpec[]{
            ChannelSpec.DEFAULT
    });

    public static final ChannelLayout PAIR = new ChannelLayout(new ChannelSpec[]{
            ChannelSpec.DEFAULT,
            ChannelSpec.TEX_COORD
    });

    private int mask;
    private int stride;
    private int[] offsets;
    private ChannelSpec[] specs;

    public ChannelLayout() {
    }

    private ChannelLayout(ChannelSpec[] specs) {
        this.specs = specs;
        mask = 0;
        if (this.specs.length == 1) {
            // A single-entry layout shares the static ZERO_OFFSET array, so writing into the array
            // returned by getOffsets would change it for every such layout.
            offsets = ZERO_OFFSET;
        } else {
            offsets = new int[specs.length];
        }
        int offset = 0;
        for (int i = 0; i < this.specs.length; i++) {
            ChannelSpec spec = this.specs[i];
            mask |= 1 << spec.channel;
            offsets[i] = offset;
            int size;
            final int count = spec.count;
            // Only 1 or 4 bytes per value give a size; any other width adds nothing, so that entry
            // takes no space and the next entry gets the same offset.
            switch (spec.bytesPerValue) {
                case 1:
                    size = 1;
                    break;
                case 4:
                    size = 4;
                    break;
                default:
                    size = 0;
                    break;
            }
            offset += size * count;
        }
        // Example: PAIR is DEFAULT (4*2 = 8 bytes) then TEX_COORD at offset 8 (8 bytes), so stride is
        // 16 and mask is 0b1001.
        stride = offset;
    }

    public final int getStride() {
        return stride;
    }

    public final int[] getOffsets() {
        return offsets;
    }

    public final ChannelSpec[] getSpecs() {
        return specs;
    }

}
