/*
 * Describes one vertex channel by channel number, bytes per value and value count; ChannelLayout
 * reads these fields to compute offsets and stride. DEFAULT is channel 0 and TEX_COORD is channel
 * 3, each with two 4-byte values.
 */
package mojo;

public final class ChannelSpec extends Localized {

    public static final ChannelSpec DEFAULT = new ChannelSpec(0, 4, 2);
    public static final ChannelSpec TEX_COORD;

    static {
        // These instances are constructed and discarded; only DEFAULT and TEX_COORD are kept.
        new ChannelSpec(0, 4, 3);
        new ChannelSpec(0, 4, 4);
        new ChannelSpec(1, 4, 3);
        new ChannelSpec(2, 4, 3);
        new ChannelSpec(2, 4, 4);
        new ChannelSpec(2, 1, 4);
        TEX_COORD = new ChannelSpec(3, 4, 2);
    }

    int channel;
    int bytesPerValue;
    int count;

    public ChannelSpec() {
    }

    private ChannelSpec(int channel, int bytesPerValue, int count) {
        this.channel = channel;
        this.bytesPerValue = bytesPerValue;
        this.count = count;
    }

    @Override
    public final boolean equals(Object obj) {
        boolean result;
        if (obj instanceof ChannelSpec) {
            ChannelSpec other = (ChannelSpec) obj;
            result = (bytesPerValue == other.bytesPerValue && count == other.count && channel == other.channel);
        } else {
            result = false;
        }
        return result;
    }

}
