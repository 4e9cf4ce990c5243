/*
 * Stores and restores response bodies on disk, keyed by an MD5 of the URL, for as long as the
 * Cache-Control max-age allows. store parses the header, and writeEntry writes the content type,
 * encoding and body, setting the file's modification time to the expiry. load checks that time and
 * deletes expired files; readEntry fills the output object. Only requests whose getMethod() is 0
 * are handled in either direction.
 */
package mojo;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.brinevio.everlands.CacheRequest;
import net.brinevio.everlands.PurchaseListener;
import net.brinevio.everlands.UrlUtil;

final class ResponseCache {
	private File cacheDir;

	/**
	 * Uses Android/data/<package>/cache on external storage when it is mounted, the write
	 * permission is held and the directory exists after mkdirs; otherwise uses the app's internal
	 * cache directory.
	 */
	public ResponseCache() {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
				Platform.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
			String packageName = Platform.activity.getPackageName();
			File sdCardRoot = Environment.getExternalStorageDirectory();
			File dir = new File(sdCardRoot, "Android/data/" + packageName + "/cache");
			dir.mkdirs();
			if (dir.isDirectory()) {
				cacheDir = dir;
			}
		}
		if (cacheDir == null) {
			cacheDir = Platform.activity.getCacheDir();
		}
	}

	public final boolean store(HttpURLConnection connection, CacheRequest request, PurchaseListener response) {
		if (cacheDir == null) return false;
		if (request.getMethod() != 0) return false;
		if (response.getStatus() != HttpURLConnection.HTTP_OK) return false;
		String cacheControl = connection.getHeaderField("Cache-Control");
		int maxAge = -1;
		if (cacheControl != null) {
			// Only the digits right after max-age= are taken. "public, max-age=3600" gives 3600,
			// while a missing number, or one too large for an int, fails parsing and gives -1, so
			// nothing is stored.
			int directiveStart = cacheControl.indexOf("max-age=");
			if (directiveStart != -1) {
				int digitsStart = directiveStart + 8;
				int digitsEnd = digitsStart;
				int length = cacheControl.length();
				while (digitsEnd < length && Character.isDigit(cacheControl.charAt(digitsEnd))) {
					digitsEnd++;
				}
				maxAge = parseIntOr(cacheControl.substring(digitsStart, digitsEnd), -1);
				if (maxAge < 0) maxAge = -1;
			}
		}
		// max-age=0 is still stored, but its expiry is the write time, so load soon treats it as
		// expired.
		if (maxAge < 0) return false;

		File file = cacheFile(request.getUrl());
		if (file == null) return false;
		File parent = file.getParentFile();
		if (parent == null) return false;
		if (!parent.exists()) {
			if (!parent.mkdirs()) return false;
		}

		return writeEntry(file, response, maxAge);
	}

	private static boolean writeEntry(File file, PurchaseListener response, int maxAge) {
		if (file.exists()) {
			if (!file.delete()) return false;
		}
		// The expiry time is stored as the file's modification time
		long expires = System.currentTimeMillis() + maxAge * 1000L;

		boolean ok = false;
		FileOutputStream out = null;
		try {
			// Writing to a .tmp file and then renaming it means a partly written entry never sits
			// under the real name.
			File tmp = new File(file.getAbsolutePath() + ".tmp");
			out = new FileOutputStream(tmp);
			DataOutputStream dos = new DataOutputStream(out);
			byte[] body = response.getBody();
			String contentType = response.getContentType();
			String encoding = response.getEncoding();
			// writeUTF throws on a null content type, which the catch turns into a false result.
			dos.writeUTF(contentType);
			dos.writeUTF(encoding != null ? encoding : "");
			if (body == null) {
				dos.writeInt(0);
			} else {
				dos.writeInt(body.length);
				dos.write(body);
			}
			out.close();
			out = null;
			if (tmp.renameTo(file)) {
				ok = file.setLastModified(expires);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (out != null) try { out.close(); } catch (Exception e) {}
		}

		return ok;
	}

	public final boolean load(CacheRequest request, PurchaseListener output) {
		if (cacheDir == null) return false;
		if (request.getMethod() != 0) return false;

		File file = cacheFile(request.getUrl());
		if (file == null) return false;
		if (!file.isFile() || !file.canRead()) {
			return false;
		}

		// Expired entries are deleted on read so that stale files don't linger.
		if (System.currentTimeMillis() > file.lastModified()) {
			file.delete();
			return false;
		}

		return readEntry(file, output);
	}

	private static boolean readEntry(File file, PurchaseListener output) {
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			DataInputStream data = new DataInputStream(in);
			String contentType = data.readUTF();
			String encoding = data.readUTF();
			int len = data.readInt();
			byte[] body = null;
			// Bodies stored as null or as empty both come back as null.
			if (len > 0) {
				body = new byte[len];
				// Reading from in rather than data works because DataInputStream keeps no buffer
				// of its own.
				readFully(in, body, len);
			}
			output.setStatus(HttpURLConnection.HTTP_OK);
			output.setContentType(contentType);
			output.setEncoding(encoding);
			output.setData(body);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (in != null) try { in.close(); } catch (Exception e) { /* ignore */ }
		}
	}

	private static void readFully(InputStream in, byte[] output, int count) throws IOException {
		int totalRead = 0;
		// read may return fewer bytes than asked, so this loops. Reaching end of stream before
		// count bytes throws EOFException, which makes readEntry fail.
		while (count > 0) {
			int bytesRead = in.read(output, totalRead, count);
			if (bytesRead == -1) {
				throw new EOFException();
			}
			count -= bytesRead;
			totalRead += bytesRead;
		}
	}

	private static int parseIntOr(String s, int valueOnError) {
		int result = valueOnError;
		try {
			result = Integer.parseInt(s);
		} catch (Exception e) {
			// ignore
		}
		return result;
	}

	private File cacheFile(String url) {
		char[] urlChars = url.toCharArray();
		byte[] urlBytes = Utf8StringBuilder.encodeUtf8(urlChars, 0, urlChars.length);
		String hash = UrlUtil.bytesToHex(Platform.md5(urlBytes, 0, urlBytes.length));
		// The first two hex digits of the hash pick a subdirectory, spreading entries over up to
		// 256 folders.
		String dirName = hash.substring(0, 2);
		String fileName = hash.substring(2);
		return new File(cacheDir, dirName + File.separator + fileName);
	}
}
