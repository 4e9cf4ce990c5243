package net.brinevio.everlands;

import mojo.Platform;

// Entries pack the block order in the top 8 bits and the block offset in the low 24 bits
public class BuddyAllocator {
	
	private int	count;
	private int[]	entries	= new int[32];
	private int	nextIndex;
	private int minOrder;
	private int	maxOrder;
	
	/**
	 * The arguments are ignored; blocks always range from 256 (order 8) to 65536 (order 16) units.
	 */
	public BuddyAllocator(int minSize, int maxSize) {		
		minOrder = orderFor(256);
		maxOrder = orderFor(256 * 256);
	}
	
	protected void onNewBlock(int index) {	
	}
	
	/**
	 * Returns a packed handle: order in the top byte and offset in the low 24 bits. Example: 300
	 * rounds up to 512, which is order 9.
	 */
	public final int allocate (int size) {	
		final int requiredOrder = Math.max(orderFor(size), minOrder);	
		final int[] entries = this.entries;
		final int count = this.count;
		final int maxOrder = this.maxOrder;
		int order = requiredOrder;
		int r;	
		
		slotSearch: while (true) {
			if (order > maxOrder) {
				// With no free block big enough, a new top-order block is added at offset
				// nextIndex times 65536.
				onNewBlock(nextIndex);			
				r = (1 << maxOrder) * nextIndex | maxOrder << 24;	
				
				nextIndex++;				
				break slotSearch;
			}
	
			int i = 0;
	
			while (i < count) {
				r = entries[i];
				if (order == r >> 24) {
					removeEntry(i);
					break slotSearch;
				}
	
				i++;
			}
	
			order++;
		}
	
		if (requiredOrder == r >> 24) {
			return r;
		}
	
		// At this point, an entry was found of order larger than the required.
		// We have to split in to parts.
	
		int unpackedChunk = r & 0xffffff;
		order = r >> 24;
		
		while (order > requiredOrder) {			
			order--;
			// Each split frees the upper half: an order 10 block at 0 split down to order 8 frees
			// order 9 at 512 and order 8 at 256, and keeps order 8 at 0.
			addEntry(order, unpackedChunk + (1 << order));
		}
		
		return order << 24 | unpackedChunk;
	}
	
	private void addEntry (int order, int unpackedChunk) {
		if (count == entries.length) {
			int[] grown = new int[count * 2];
			Platform.copyArray(entries, 0, grown, 0, count);
			entries = grown;
		}
	
		entries[count++] = order << 24 | unpackedChunk;
	}
	
	/**
	 * Swaps in the last entry, so the order of entries is not kept.
	 */
	private void removeEntry (int index) {
		entries[index] = entries[count - 1];
		count--;
	}
	
	public final void free (int handle) {
		// Merge with free buddies as long as possible
	
		int order, chunk;
	
		while (true) {
			order = handle >> 24;
			chunk = handle & 0xffffff;
	
			int childSize = 1 << order;
			// A buddy differs only in the bit equal to its size, for example order 8 at 256 pairs
			// with 0.
			int coChild = (chunk ^ childSize) | order << 24;
	
			int i = -1;
	
			int[] entries = this.entries;
			int count = this.count;
	
			// find co-child
			for (int j = 0; j < count; j++) {
				if (entries[j] == coChild) {
					i = j;
					break;
				}
			}
	
			// Blocks of the maximum order are never merged, so allocate can find them again.
			if (i == -1 || order == maxOrder) {
				addEntry(order, chunk);
				break;
			}
	
			removeEntry(i);
	
			// The merged block starts at the lower buddy's offset, one order higher.
			handle = (order + 1) << 24 | (~childSize & chunk);
		}
	}	
	
	private static int orderFor (int size) {
		return Integer.numberOfTrailingZeros(MathUtil.ceilPowerOfTwo(size));
	}
}
