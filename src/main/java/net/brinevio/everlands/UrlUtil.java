package net.brinevio.everlands;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import mojo.Utf8StringBuilder;

/**
 * Static helpers for URLs, strings, colors and JSON. JSON is read with Android's org.json and
 * handed on as ObjectMap (objects), ObjectList (arrays), String and Number; JSON null becomes null.
 */
public final class UrlUtil {

	private static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

	private UrlUtil() {
	}

	/**
	 * Lowercase hex, two digits per byte; null gives null.
	 */
	public static String bytesToHex(byte[] bytes) {
		if (bytes == null) return null;
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			// Masking after the shift drops the sign bits, so byte 0xFF gives "ff" rather than a
			// negative index.
			chars[i * 2] = HEX_DIGITS[(bytes[i] >> 4) & 0xF];
			chars[i * 2 + 1] = HEX_DIGITS[bytes[i] & 0xF];
		}
		return new String(chars);
	}

	/**
	 * Scales the red, green and blue of an ARGB color by its alpha. A nonzero mode (a node's
	 * blendMode byte) clears the alpha, so the premultiplied color is drawn additively.
	 */
	public static int premultiplyAlpha(int argb, int mode) {
		// >>> keeps alpha in 0..255 even when the top bit is set.
		int a = argb >>> 24;
		// Example: 0x80FF0000 gives a = 128 and r = 255 * 128 / 255 = 128, so 0x80800000.
		int r = ((argb >> 16) & 0xFF) * a / 255;
		int g = ((argb >> 8) & 0xFF) * a / 255;
		int b = (argb & 0xFF) * a / 255;
		// Alpha is cleared only after scaling, so the colour channels stay premultiplied.
		if (mode != 0) a = 0;
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	/**
	 * Repeats a byte in all four channels: premultiplied white at alpha v.
	 */
	public static int replicateByte(int v) {
		// Example: 0x80 gives 0x80808080; the mask keeps only the low byte of v.
		return (v & 0xFF) * 0x01010101;
	}

	public static boolean containsPoint(int px, int py, int x, int y, int w, int h) {
		// Half-open: x + w and y + h lie outside.
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	public static boolean isValidIndex(Object[] array, int index) {
		return array != null && index >= 0 && index < array.length;
	}

	/**
	 * True for null or a string of whitespace only.
	 */
	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * Compares every byte even after a difference, so the time taken does not depend on where
	 * two MACs differ.
	 */
	public static boolean arraysEqual(byte[] a, byte[] b) {
		// The same array, or both null, counts as equal.
		if (a == b) return true;
		// A length mismatch returns at once; only arrays of the same length take the full scan.
		if (a == null || b == null || a.length != b.length) return false;
		int diff = 0;
		for (int i = 0; i < a.length; i++) {
			// Any differing bit stays set in diff, and the loop has no early exit.
			diff |= a[i] ^ b[i];
		}
		return diff == 0;
	}

	public static byte[] encodeUtf8(String s) {
		return Utf8StringBuilder.encodeUtf8(s.toCharArray(), 0, s.length());
	}

	public static String decodeUtf8(byte[] bytes, int offset, int length) {
		try {
			return new String(bytes, offset, length, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	public static String urlEncode(String s) {
		try {
			// URLEncoder writes a space as '+', form encoding rather than %20.
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires UTF-8 support, so this fallback is not reached in practice.
			return s;
		}
	}

	public static String urlDecode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * Value of key in an '&'-separated list of key=value pairs, or null when the key is absent.
	 */
	public static String findQueryValue(String query, String key) {
		String prefix = key + "=";
		int start = 0;
		// <= lets a query ending in '&', or an empty query, still test its empty last pair.
		while (start <= query.length()) {
			int end = query.indexOf('&', start);
			if (end == -1) end = query.length();
			// The prefix includes '=', so key "a" does not match the pair "ab=1"; the value is
			// returned still encoded.
			if (query.startsWith(prefix, start)) {
				return query.substring(start + prefix.length(), end);
			}
			start = end + 1;
		}
		return null;
	}

	/**
	 * Replaces every occurrence of what, taken literally.
	 */
	public static String replaceAll(String s, String what, String with) {
		// String.replace is literal, unlike String.replaceAll, which takes a regular expression.
		return s.replace(what, with);
	}

	/**
	 * Parses any JSON value; dflt when the text is null or not valid JSON.
	 */
	public static Object parseJson(String json, Object dflt) {
		if (json == null) return dflt;
		try {
			// nextValue reads only the first value; any text after it is ignored.
			return fromJson(new JSONTokener(json).nextValue());
		} catch (JSONException e) {
			return dflt;
		}
	}

	public static ObjectMap parseJsonObject(String json) {
		Object value = parseJson(json, null);
		// Valid JSON of another kind, or JSON null, also gives null.
		return value instanceof ObjectMap ? (ObjectMap) value : null;
	}

	public static ObjectList parseJsonArray(String json) {
		Object value = parseJson(json, null);
		return value instanceof ObjectList ? (ObjectList) value : null;
	}

	/**
	 * The value as a string, or dflt when the map is null or has no value for the key.
	 */
	public static String getJsonString(ObjectMap map, String key, String dflt) {
		if (map == null) return dflt;
		Object value = map.get(key);
		// A stored null gives dflt; a number gives its toString, e.g. 5 gives "5".
		return value != null ? value.toString() : dflt;
	}

	/**
	 * The value as an int (from a number or a numeric string), or dflt.
	 */
	public static int getJsonInt(ObjectMap map, String key, int dflt) {
		if (map == null) return dflt;
		Object value = map.get(key);
		// A fraction is truncated: 2.9 gives 2.
		if (value instanceof Number) return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				// Strings such as " 5" or "5.0" fail parseInt and give dflt.
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return dflt;
			}
		}
		return dflt;
	}

	/**
	 * JSON object text of a map; key order is not kept.
	 */
	public static String toJsonString(ObjectMap map) {
		JSONObject object = new JSONObject();
		Object[] keys = map.compactKeys();
		try {
			for (int i = 0; i < keys.length; i++) {
				Object value = map.get(keys[i]);
				// JSONObject.put drops a key whose value is null, so JSONObject.NULL keeps it
				// written as null.
				object.put(keys[i].toString(), value != null ? value : JSONObject.NULL);
			}
		} catch (JSONException e) {
			// A value org.json rejects, such as NaN, gives null for the whole map.
			return null;
		}
		return object.toString();
	}

	private static Object fromJson(Object value) throws JSONException {
		// JSON null becomes Java null at every depth, so maps and lists can hold null entries.
		if (value == JSONObject.NULL) return null;
		if (value instanceof JSONObject) {
			JSONObject object = (JSONObject) value;
			ObjectMap map = new ObjectMap(object.length());
			for (Iterator it = object.keys(); it.hasNext();) {
				String key = (String) it.next();
				map.put(key, fromJson(object.get(key)));
			}
			return map;
		}
		if (value instanceof JSONArray) {
			JSONArray array = (JSONArray) value;
			ObjectList list = new ObjectList(array.length() + 1);
			for (int i = 0; i < array.length(); i++) {
				list.add(fromJson(array.get(i)));
			}
			return list;
		}
		// Strings, numbers and booleans pass through as org.json returned them.
		return value;
	}
}
