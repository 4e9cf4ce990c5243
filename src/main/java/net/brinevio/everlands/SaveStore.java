/*
 * Wraps save files in an 8-byte header: the marker 0xFACE, the used size, and a checksum of
 * everything after the header. prepareBuffer must be called before writing the payload and save
 * after it. load checks the header, leaves the stream at the version byte's payload, and records
 * the outcome in loadStatus.
 */
package net.brinevio.everlands;

import mojo.Platform;

public final class SaveStore {
	public int loadStatus;
	private Crc32 checksum;
	private ByteStream buffer;
	private byte[] data;

	public SaveStore(int maxSize) {
		this.checksum = new Crc32();
		this.buffer = new ByteStream(1024);
		this.data = this.buffer.getData();
	}

	public final ByteStream prepareBuffer() {
		this.buffer.wrap(this.data, 0, this.data.length);
		this.buffer.skip(8);
		this.buffer.writeByte(3);
		return this.buffer;
	}

	public final void save(int slot) {
		int size = this.buffer.getPosition();
		// The checksum covers bytes 8 up to the write position, so a 40-byte save checks 32 bytes.
		int crc = Crc32.compute(this.data, 8, size - 8);
		this.buffer.reset();
		this.buffer.writeShort(0xFACE);
		this.buffer.writeShort(size);
		this.buffer.writeInt(crc);
		Platform.saveFile(slot, this.data, 0, this.data.length);
	}

	public final ByteStream load(int slot) {
		ByteStream result = null;
		this.loadStatus = -1;
		byte[] content = Platform.loadFile(slot);
		if (content != null) {
			this.loadStatus = 0;
			if (slot == 1) {
				// A slot-1 file whose first byte is 1 has no header; it is returned positioned
				// after that byte, with loadStatus 0.
				boolean legacyFile = true;
				if (content.length >= 2) {
					this.buffer.wrap(content, 0, content.length);
					legacyFile = this.buffer.readByte() == 1;
				} else {
					legacyFile = false;
				}
				if (legacyFile)
					return this.buffer;
			}
			if (content.length < 8)
				return null;

			this.buffer.wrap(content, 0, content.length);
			if ((this.buffer.readShort() & 0xFFFF) != 0xFACE)
				return null;

			int size = (this.buffer.readShort() & 0xFFFF);
			if (content.length < size)
				return null;

			int crc = Crc32.compute(content, 8, size - 8);
			if (crc == this.buffer.readInt()) {
				// On success loadStatus becomes the format version byte (0 to 255; save writes 3); on
				// failure it stays 0, or -1 if there is no file.
				this.loadStatus = this.buffer.readByte() & 0xFF;
				result = this.buffer;
			}
		}
		return result;
	}
}
