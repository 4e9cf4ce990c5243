package mojo;

import net.brinevio.everlands.Util;

/**
 * Bitmap font whose glyphs are frames of the "font" sprite sheet. Accented
 * letters are drawn as their base letter with a separate accent glyph placed
 * above it.
 * <p/>
 * Font2s are not drawn directly; {@code getGlyphs} returns a
 * {@code FontBatch} that holds the quads for a piece of text.
 */
public final class Font2 extends Font3 {

	/**
	 * If {@code true}, font data will always be rendered with linear filtering.
	 */
	public static boolean forceSmooth;

	/**
	 * Reusable client-side buffer that accumulates quad data. It only grows.
	 */
	private static int[] scratchBuffer;

	private boolean hasDigits;

	private boolean hasExtended;

	private boolean hasUpper;

	private boolean hasLower;

	private String charset;

	private int ascent;

	private int top;

	private int descent;

	private int spacing;

	private int offsetX;

	private int offsetY;

	private boolean smooth;

	private short[] glyphTable;

	private String charMap;

	private int baseCount;

	private int extendedCount;

	private PooledQuad texture;

	private short[] metrics;

	@Override
	public final void load(DataReader reader) {
		// The leading string is read only to advance the reader. The order of reads here must
		// match the file layout exactly.
		reader.readUtf();
		hasDigits = reader.readBoolean();
		hasExtended = reader.readBoolean();
		hasUpper = reader.readBoolean();
		hasLower = reader.readBoolean();
		charset = reader.readUtf();
		ascent = reader.readShort();
		top = reader.readByte();
		descent = reader.readByte();
		spacing = reader.readByte();
		// spaceWidth already includes the inter-glyph spacing. A space therefore adds this width
		// and no separate spacing.
		spaceWidth = spacing + reader.readByte();
		offsetX = reader.readByte();
		offsetY = reader.readByte();
		smooth = reader.readBoolean();
		// The glyph table holds two shorts per glyph, (dy, sprite frame). The count read here is
		// the number of glyphs, so it is doubled.
		glyphTable = new short[reader.readShort() * 2];
		reader.readShorts(glyphTable, 0, glyphTable.length);
		Utf8StringBuilder chars = new Utf8StringBuilder();
		if (hasUpper) {
			chars.appendObject("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
		if (hasLower) {
			chars.appendObject("abcdefghijklmnopqrstuvwxyz");
		}
		if (hasDigits) {
			chars.appendObject("0123456789");
		}
		chars.appendObject(charset);
		// Characters before baseCount map one-to-one to glyph table entries. Accented characters
		// after it have no glyph of their own.
		baseCount = chars.length;
		if (hasExtended) {
			if (hasUpper) {
				chars.appendObject("\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db");
			}
			// extendedCount is where the lowercase accented letters start. Without hasUpper it
			// equals baseCount.
			extendedCount = chars.length;
			if (hasLower) {
				chars.appendObject("\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb");
			}
		}
		charMap = chars.toString();
		// Four shorts per sprite frame, read below as texture x, texture y, width and height.
		metrics = SpriteSheet.get("font").getFrameOffsets();
		// The global flag can only turn smoothing on, never off.
		smooth |= forceSmooth;
	}

	@Override
	public final int getHeight() {
		return top + ascent + descent;
	}

	/**
	 * Looks up the font character for a given Java character. If {@code upper}
	 * is set, lowercase letters (including the accented ones) are mapped to
	 * uppercase first. Accented letters resolve to the index of their base
	 * letter, with the glyph index of the accent packed into bits 16 and up.
	 *
	 * @return {@code -2} if {@code c} was a space, {@code -1} if {@code c} is
	 * not in the font, or the character index of {@code c} (possibly
	 * packed with an accent).
	 */
	private int findGlyph(char c, boolean upper) {
		int n = -1;
		// A non-breaking space is measured and drawn like a plain space.
		if (c == ' ' || c == '\u00a0') {
			n = -2;
		} else {
			if (upper) {
				int i = "abcdefghijklmnopqrstuvwxyz".indexOf(c);
				if (i != -1) {
					c = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(i);
				} else {
					i = "\u00eb\u00e3\u00f5\u00e4\u00fc\u00f6\u0148\u00e1\u00e9\u00ed\u00f3\u00fa\u00e0\u00e8\u00ec\u00f2\u00f9\u00e2\u00ea\u00ee\u00f4\u0171\u011b\u0161\u010d\u0159\u0155\u017e\u00fd\u016f\u0148\u00f1\u010f\u0165\u013e\u013a\u017a\u015b\u0107\u0144\u017c\u00ef\u00e3\u00f5\u00fb".indexOf(c);
					if (i != -1) {
						c = "\u00cb\u00c3\u00d5\u00c4\u00dc\u00d6\u0147\u00c1\u00c9\u00cd\u00d3\u00da\u00c0\u00c8\u00cc\u00d2\u00d9\u00c2\u00ca\u00ce\u00d4\u0170\u011a\u0160\u010c\u0158\u0154\u017d\u00dd\u016e\u0147\u00d1\u010e\u0164\u013d\u0139\u0179\u015a\u0106\u0143\u017b\u00cf\u00c3\u00d5\u00db".charAt(i);
					}
				}
			}
			// Returns -1 for characters the font lacks, even after uppercase folding.
			n = charMap.indexOf(c);
			if (n != -1) {
				// Indexes at or past baseCount are accented letters, resolved to base letter plus
				// accent below.
				if (n >= baseCount) {
					int i;
					char base;
					if (n < extendedCount) {
						i = n - baseCount;
						base = "EAOAUONAEIOUAEIOUAEIOUESCRRZYUNNDTLLZSCNZIAOU".charAt(i);
					} else {
						i = n - extendedCount;
						base = "eaoauonae\u0131ouae\u0131ouae\u0131ouescrrzyunndtllzscnz\u0131aou".charAt(i);
					}
					// Each digit picks an accent glyph at baseCount plus that digit. For example,
					// digit 4 gives baseCount + 4.
					n = baseCount + "477444200000111116666522220203272210000084776".charAt(i) - '0';
					// Base letter index in the low 16 bits, accent glyph index from bit 16 up.
					n = charMap.indexOf(base) | n << 16;
				}
			}
		}
		return n;
	}

	@Override
	public final int measureBuffer(Utf8StringBuilder buf) {
		return measureChars(buf.chars, 0, buf.length);
	}

	@Override
	public final int measureChars(char[] chars, int offset, int count) {
		int width = 0;
		if (count != 0) {
			int space = spaceWidth;
			int spacing = this.spacing;
			short[] metrics = this.metrics;
			boolean upper = hasUpper;
			// Letters are folded to uppercase only when the font has uppercase but no lowercase.
			if (upper) {
				upper = !hasLower;
			}
			// Spacing is added only between two glyphs. A space resets it, while unknown
			// characters are skipped without resetting it.
			int pendingSpace = 0;
			for (int n = 0; n < count; n++) {
				int i = findGlyph(chars[offset + n], upper);
				if (i == -1) {
					continue;
				} else if (i == -2) {
					width += space;
					pendingSpace = 0;
				} else {
					// An accented letter is measured by the width of its base letter only.
					width += (pendingSpace + metrics[glyphTable[(i & 65535) * 2 + 1] * 4 + 2]);
					pendingSpace = spacing;
				}
			}
		}
		return width;
	}

	@Override
	public final int measureString(String text) {
		return measureRange(text, 0, text.length());
	}

	@Override
	public final int measureRange(String s, int offset, int count) {
		int width = 0;
		if (count != 0) {
			int space = spaceWidth;
			int spacing = this.spacing;
			short[] metrics = this.metrics;
			boolean upper = hasUpper;
			if (upper) {
				upper = !hasLower;
			}
			int pendingSpace = 0;
			for (int n = 0; n < count; n++) {
				int i = findGlyph(s.charAt(offset + n), upper);
				if (i == -1) {
					continue;
				} else if (i == -2) {
					width += space;
					pendingSpace = 0;
				} else {
					width += (pendingSpace + metrics[glyphTable[(i & 65535) * 2 + 1] * 4 + 2]);
					pendingSpace = spacing;
				}
			}
		}
		return width;
	}

	@Override
	public final TextBuilder getGlyphs() {
		if (texture == null) {
			// The texture comes from the frame of the first glyph, so all glyph frames are
			// expected on that one texture.
			texture = SpriteSheet.get("font").getFrame(glyphTable[1]);
		}
		return new FontBatch(this);
	}

	/**
	 * Fills {@code batch} with quads for {@code count} characters of
	 * {@code chars}, starting at {@code offset}. Mode flag {@code 0x10}
	 * centers each line horizontally.
	 */
	final void drawText(FontBatch batch, char[] chars, int offset, int count, int mode) {
		boolean upper = hasUpper;
		if (upper) {
			upper = !hasLower;
		}
		int end = offset + count;
		// Lines start at the top offset and advance by ascent + descent.
		int cy = top;
		int space = spaceWidth;
		int spacing = this.spacing;
		PooledQuad texture = this.texture;
		short[] metrics = this.metrics;
		int maxX = 0;
		if ((mode & 0x10) != 0) {
			int n = findNewline(chars, offset, end) - offset;
			maxX = -(measureChars(chars, offset, n) / 2);
		}
		int pos = 0;
		// 16 ints per quad (4 vertices of x, y, u, v). The amount doubles when accents may add a
		// second quad per character; for example, 10 characters with extended letters need 320
		// ints.
		int required = (count << (hasExtended ? 1 : 0)) * 16;
		if (scratchBuffer == null || scratchBuffer.length < required) {
			// Rounds up to a multiple of 256 ints, e.g. 300 -> 512. This keeps the buffer from
			// being reallocated for small size increases.
			scratchBuffer = new int[(required + 255) & 0xFFFFFF00];
		}
		int[] buf = scratchBuffer;
		int minX = maxX;
		int x = maxX;
		int pendingSpace = 0;
		int dy, py, frame, w, h;
		int tx, ty, tu, tv, tw, th;
		for (int n = 0; n < count; n++) {
			char c = chars[offset];
			if (c == '\n') {
				x = 0;
				cy += ascent + descent;
				if ((mode & 0x10) != 0) {
					int m = findNewline(chars, offset + 1, end) - offset - 1;
					x = -(measureChars(chars, offset + 1, m) / 2);
				}
				minX = Math.min(minX, x);
				pendingSpace = 0;
			} else {
				int i = findGlyph(c, upper);
				if (i == -2) {
					pendingSpace = 0;
					x += space;
				} else if (i != -1) {
					x += pendingSpace;
					if (i < baseCount) {
						dy = glyphTable[i * 2 + 0];
						frame = glyphTable[i * 2 + 1];
						tx = metrics[frame * 4 + 0];
						ty = metrics[frame * 4 + 1];
						w = metrics[frame * 4 + 2];
						h = metrics[frame * 4 + 3];
						py = cy + dy;
						// Positions go at vertex offset 0 and texture coordinates at offset 2,
						// with a stride of 4 ints.
						Util.fillScaledQuad(buf, pos + 0, 4, x, py, x + w, py + h);
						Util.fillSpriteQuad(buf, pos + 2, 4, texture, tx, ty, w, h);
						x = x + w;
						maxX = Math.max(maxX, x);
						pos += 16;
						pendingSpace = spacing;
					} else {
						int k = i & 65535;
						dy = glyphTable[k * 2 + 0];
						frame = glyphTable[k * 2 + 1];
						tx = metrics[frame * 4 + 0];
						ty = metrics[frame * 4 + 1];
						w = metrics[frame * 4 + 2];
						h = metrics[frame * 4 + 3];
						py = cy + dy;
						Util.fillScaledQuad(buf, pos + 0, 4, x, py, x + w, py + h);
						Util.fillSpriteQuad(buf, pos + 2, 4, texture, tx, ty, w, h);
						// accent glyph, centered above the base letter
						int accent = glyphTable[(i >> 16) * 2 + 1];
						tu = metrics[accent * 4 + 0];
						tv = metrics[accent * 4 + 1];
						tw = metrics[accent * 4 + 2];
						th = metrics[accent * 4 + 3];
						// 16.16 fixed point. (w - tw) << 15 is half the width difference, so an 8
						// px letter with a 4 px accent places it 2 px in.
						int ax = (offsetX + x << 16) + (w - tw << 15);
						// The accent bottom sits one pixel above the base glyph's top, shifted by
						// offsetY.
						int ay = offsetY + py - th - 1 << 16;
						Util.fillQuad(buf, pos + 16 + 0, 4, ax, ay, ax + (tw << 16), ay + (th << 16));
						Util.fillSpriteQuad(buf, pos + 16 + 2, 4, texture, tu, tv, tw, th);
						x += w;
						maxX = Math.max(maxX, x);
						pos += 32;
						pendingSpace = spacing;
					}
				}
			}
			offset++;
		}
		// Width spans from the leftmost line start to the rightmost glyph end, which matters when
		// centered lines start at negative x.
		w = maxX - minX;
		h = cy + ascent;
		if (minX != 0) {
			// shift all vertices so that the leftmost one starts at 0
			int shift = minX << 16;
			// Each vertex is 4 ints and its first int is x, so only x is shifted.
			int vertices = pos / 4;
			for (int n = 0; n < vertices; n++) {
				buf[n * 4] -= shift;
			}
		}
		batch.linearFilter = smooth;
		// pos counts ints, 16 per quad.
		batch.upload(texture, w, h, buf, pos / 16);
	}
}
