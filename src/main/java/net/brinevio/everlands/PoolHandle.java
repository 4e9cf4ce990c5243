/*
 * Holds one allocation from a BlockPool: acquire keeps the pool's key and splits it into the
 * block's buffer and an index within that block, and release or dispose give it back, with key 0
 * meaning nothing is held.
 */
package net.brinevio.everlands;

import mojo.Disposable;
import mojo.GlBuffer;

public class PoolHandle extends Disposable {
    
    BlockPool pool;
    int index;
    GlBuffer block;
    private int key;
    
    protected PoolHandle() {}
    
    @Override
    public void dispose() {
        if (key != 0) {
            release();
            key = 0;
        }
    }
    
    public void acquire(int size) {
        key = pool.allocate(size);
        block = pool.blockFor(key);
        // Key 0x030010 gives index 16 within block 3.
        index = (key & 0xFFFFFF) % 65536;
    }
    
    public void release() {
        if (key != 0) {
            pool.free(key);
            key = 0;
            block = null;
        }
    }
    
    public int getIndex() {
        return index;
    }
    
    public GlBuffer getBlock() {
        return block;
    }
}
