/*
 * Backs the inherited buddy allocator with vertex buffers: each new block gets a vertex buffer
 * created with size 65536, and blockFor maps an allocation key back to that buffer for PoolHandle.
 */
package net.brinevio.everlands;

import mojo.ChannelLayout;
import mojo.GlBuffer;
import mojo.GlState;
import mojo.Platform;

public final class BlockPool extends BuddyAllocator {
    
    protected ChannelLayout vertexFormat;
    private GlBuffer[] blocks = new GlBuffer[4];
    
    public BlockPool(ChannelLayout vertexFormat) {
        super(256, 65536);
        this.vertexFormat = vertexFormat;
    }
    
    @Override
    protected final void onNewBlock(int sequence) {
        // Sequences are stored at their own index, so the array doubles once the next sequence
        // equals its length.
        if (sequence == blocks.length) {
            GlBuffer[] entries2 = new GlBuffer[sequence * 2];
            Platform.copyArray(blocks, 0, entries2, 0, sequence);
            blocks = entries2;
        }
        blocks[sequence] = GlState.current.createVertexBuffer(vertexFormat, 65536, true);
    }
    
    protected final GlBuffer blockFor(int handle) {
        // Only the low 24 bits count; key 0x030010 gives block 3.
        final int sequence = (handle & 0xFFFFFF) / 65536;
        return blocks[sequence];
    }
    
    public final PoolHandle createHandle() {
        // The handle takes its space from the pool's blocks.
        PoolHandle h = new PoolHandle();
        h.pool = this;
        return h;
    }
}
