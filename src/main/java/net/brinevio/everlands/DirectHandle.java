/*
 * A pool handle that bypasses the pool's shared blocks: each acquire creates a vertex buffer of
 * exactly the requested size, and release disposes it.
 */
package net.brinevio.everlands;

import mojo.GlBuffer;
import mojo.GlState;

public final class DirectHandle extends PoolHandle {
    
    protected DirectHandle() {}
    
    @Override
    public final void dispose() {
    }
    
    @Override
    public final void acquire(int size) {
        // The pool supplies only the vertex format.
        block = GlState.current.createVertexBuffer(pool.vertexFormat, size, true);
    }
    
    @Override
    public final void release() {
        if (block != null) {
            block.dispose();
            block = null;
        }
    }
    
    @Override
    public final int getIndex() {
        return index;
    }
    
    @Override
    public final GlBuffer getBlock() {
        return block;
    }
}
