/*
 * Acts as a static bridge between the engine and Android. init runs once, after activity is set,
 * and does the setup: it builds the GL state and renderer, reads package and APK details, takes
 * the system services that granted permissions allow, settles a persistent device id in a private
 * settings file, and loads the native image loader. The other methods serve the engine from that
 * shared state: device and install info, a lock-guarded task queue drained by runQueuedTasks,
 * phantom-reference cleanup, numbered private files written through a temp file, asset and texture
 * loading, and volume levels. Failed file, asset and package reads are swallowed and show up as
 * null or false results.
 */
package mojo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.opengl.GLES11;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.brinevio.everlands.ApiRequest;
import net.brinevio.everlands.CacheRequest;
import net.brinevio.everlands.DataStore;
import net.brinevio.everlands.MathUtil;
import net.brinevio.everlands.PurchaseListener;
import net.brinevio.everlands.R;
import net.brinevio.everlands.UrlUtil;

/**
 * Platform-specific methods, mostly related to the Android API.
 */
public final class Platform {

	/**
	 * Must be assigned before init; init and most helpers here dereference it.
	 */
	public static Activity activity;
	public static RenderView hostView;
	public static SceneManager app;
	// Data
	private static GlState glState;
	private static Renderer renderer;
	private static MessageDigest md5Digest;
	private static ImageLoader imageLoader;
	private static BitmapFactory.Options decodeOptions;
	// Info
	public static String signatureHash;
	private static String udid;
	private static String deviceModel;
	private static String osVersion;
	private static String language;
	private static String userAgent;
	private static long installTime;
	private static String installReferrer;
	private static long apkModifiedTime;
	// I/O
	private static String apkPath;
	private static AssetManager am;
	private static Resources resources;
	private static Vibrator vibrator;
	private static ConnectivityManager connectivityManager;
	/**
	 * Bit field read through isFlagSet; it is fixed once by init.
	 */
	private static int platformFlags;
	/**
	 * Raw map of String keys to String values, mirrored in the private "settings" file; it stays
	 * null until init loads it.
	 */
	private static HashMap settings;
	private static String encodedKey;

	//*******************************************************************************
	// Init

	static void init() {
		glState = new GlState();
		glState.init();
		renderer = new Renderer(glState);

		// App info
		Activity a = activity;
		am = a.getAssets();
		resources = a.getResources();
		PackageManager pm = a.getPackageManager();
		String pname = a.getPackageName();
		try {
			// Package info
			PackageInfo pi = pm.getPackageInfo(pname, PackageManager.GET_SIGNATURES);
			String version = pi.versionName;

			// APK file info
			ApplicationInfo ai = pm.getApplicationInfo(pname, 0);
			apkPath = ai.sourceDir;
			apkModifiedTime = new File(apkPath).lastModified();

			// Signature hash
			if (pi.signatures != null) {
				// A hash is made only for a package with exactly one signer; otherwise
				// signatureHash stays null.
				if (pi.signatures.length == 1) {
					byte[] m = pi.signatures[0].toByteArray();
					signatureHash = UrlUtil.bytesToHex(md5(m, 0, m.length));
				}
			}
		} catch (Exception e) {
			// Ignore
		}

		// If the package lookup failed, apkPath is null, so this throws and is caught below; a
		// missing classes.dex entry fails the same way.
		try {
			ZipFile zf = new ZipFile(new File(apkPath));
			ZipEntry ze = zf.getEntry("classes.dex");
			int crc = (int) ze.getCrc();
			zf.close();

			// fullscreen becomes true when the color resource H differs from the stored CRC of
			// classes.dex. If anything above throws, it keeps its previous value.
			SceneManager.fullscreen = resources.getColor(R.color.H) != crc;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Volume
		// Makes the hardware volume keys control the music stream while this activity is in front.
		a.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Without this permission connectivityManager stays null, and isNetworkConnected always
		// reports false.
		if (pm.checkPermission(android.Manifest.permission.ACCESS_NETWORK_STATE, pname) == PackageManager.PERMISSION_GRANTED) {
			connectivityManager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		// Left null without the permission; bit 0 of platformFlags depends on this.
		if (pm.checkPermission(android.Manifest.permission.VIBRATE, pname) == PackageManager.PERMISSION_GRANTED) {
			vibrator = (Vibrator) a.getSystemService(Context.VIBRATOR_SERVICE);
		}

		String systemId = Settings.System.getString(a.getContentResolver(), "net.brinevio.udid");

		// Ignore some incorrect values on certain devices
		if (systemId != null) {
			// One fixed value and blank strings are treated as if no id were present.
			if ("9774d56d682e549c".equals(systemId) || systemId.trim().length() == 0) {
				systemId = null;
			}
		}

		// IDs, device info
		if (settings == null) {
			settings = new HashMap();
			loadSettings(a, settings);

			File f = a.getFileStreamPath("settings");

			if (f.exists()) {
				apkModifiedTime = f.lastModified();
			}
		}

		String storedId = (String) settings.get("net.brinevio.udid");
		boolean settingWrite = pm.checkPermission(
				android.Manifest.permission.WRITE_SETTINGS, pname) ==
				PackageManager.PERMISSION_GRANTED;

		// Resolution order: an id in the private settings wins, and is copied into system settings
		// when that slot is empty and writable. Otherwise the system id is used. Failing that, a
		// hash of the Wi-Fi MAC is used, then a random UUID. Example: a fresh install that holds
		// WRITE_SETTINGS and finds no system id gets a random UUID, stored both in system settings
		// and in the private file.
		if (storedId != null) {
			if (systemId == null && settingWrite) {
				Settings.System.putString(a.getContentResolver(), "net.brinevio.udid", storedId);
			}
		} else {
			if (systemId == null) {
				boolean wifiRead = pm.checkPermission(
						android.Manifest.permission.ACCESS_WIFI_STATE, pname) ==
						PackageManager.PERMISSION_GRANTED;
				// The MAC hash is taken only when the id cannot be written to system settings; the
				// same MAC gives the same hash on every install.
				if (!settingWrite && wifiRead) {
					WifiManager wm = (WifiManager) a.getSystemService(Context.WIFI_SERVICE);
					String wifiId = wm.getConnectionInfo().getMacAddress();
					if (wifiId != null) {
						// MAC strings shorter than 12 characters are skipped.
						if (wifiId.length() >= 12) {
							byte[] arr = wifiId.getBytes();
							systemId = UrlUtil.bytesToHex(md5(arr, 0, arr.length));
						}
					}
				}
				if (systemId == null) {
					systemId = UUID.randomUUID().toString();
					if (settingWrite) {
						Settings.System.putString(a.getContentResolver(), "net.brinevio.udid", systemId);
					}
				}
			}

			// Only this first-time path writes the id and the install time together and saves the
			// file.
			settings.put("net.brinevio.udid", systemId);
			if (apkModifiedTime > 0) {
				installTime = apkModifiedTime;
				settings.put("installTime", Long.toString(apkModifiedTime));
			}
			saveSettings(a, settings);
			storedId = systemId;
		}
		udid = storedId;
		language = Locale.getDefault().getLanguage();

		// Flags
		platformFlags = 6;
		if (vibrator != null) {
			platformFlags |= 1;
		}

		Localizer.load();
		ImageLoader.loadNativeLibrary();
		// With an alignment of 1, rows whose byte width is not a multiple of 4, such as a 3-pixel
		// RGB row of 9 bytes, are packed and unpacked without padding.
		GLES11.glPixelStorei(GLES11.GL_PACK_ALIGNMENT, 1);
		GLES11.glPixelStorei(GLES11.GL_UNPACK_ALIGNMENT, 1);
		imageLoader = new ImageLoader();
	}

	public static boolean hasPermission(String name) {
		PackageManager pm = activity.getPackageManager();
		String pkg = activity.getPackageName();
		return pm.checkPermission(name, pkg) == PackageManager.PERMISSION_GRANTED;
	}

	//*******************************************************************************
	// Info

	/** Returns the identifier stored for the device */
	public static String getUdid() {
		return udid;
	}

	public static String getDeviceModel() {
		if (deviceModel == null) {
			deviceModel = Build.MODEL;
		}
		return deviceModel;
	}

	public static String getOsVersion() {
		if (osVersion == null) {
			StringBuilder buf = new StringBuilder();
			buf.append("Android ").append(Build.VERSION.RELEASE);
			osVersion = buf.toString();
		}
		return osVersion;
	}

	public static String getUserAgent() {
		if (userAgent == null) {
			Locale locale = Locale.getDefault();
			StringBuilder buf = new StringBuilder();
			buf.append("Mozilla/5.0 (Linux; U");
			buf.append("; Android ").append(Build.VERSION.RELEASE);
			buf.append("; ").append(locale.getLanguage()).append("-").append(locale.getCountry());
			buf.append("; ").append(Build.MODEL).append(" Build/").append(Build.ID);
			buf.append(")");
			userAgent = buf.toString();
		}
		return userAgent;
	}

	public static String getDeviceLanguage() {
		return language;
	}

	/**
	 * Order: the cached value first, then the stored string, then apkModifiedTime, which is saved
	 * back to the settings. An unparseable string leaves 0. If apkModifiedTime is also 0, "0" is
	 * saved and every later call repeats the lookup.
	 */
	public static long getInstallTime() {
		if (installTime != 0) {
			return installTime;
		}

		String s = (String) settings.get("installTime");
		if (s != null) {
			try {
				installTime = Long.parseLong(s);
			} catch (Exception e) {
				// Ignore
			}
		}

		if (installTime == 0) {
			installTime = apkModifiedTime;
			settings.put("installTime", Long.toString(apkModifiedTime));
			saveSettings(activity, settings);
		}

		return installTime;
	}

	public static String getInstallReferrer() {
		if (installReferrer == null) {
			String referrer = (String) settings.get("installReferrer");
			// Decoding happens only when the text still holds an encoded '=' sign. A decode
			// failure keeps the raw text, and a null referrer stays uncached, so it is looked up
			// again on the next call.
			if (referrer != null && (referrer.contains("%3D") || referrer.contains("%3d"))) {
				try {
					referrer = URLDecoder.decode(referrer, "UTF-8");
				} catch (Exception e) {
					// Ignore, use received value as-is
				}
			}
			installReferrer = referrer;
		}

		return installReferrer;
	}

	/**
	 * Works with any Context and its own map, so it does not need init. It loads the existing
	 * entries first so the rewrite keeps them, and it does not change the in-memory settings map.
	 */
	public static void saveInstallReferrer(Context a, String referrer) {
		HashMap hm = new HashMap();
		if (a.getFileStreamPath("settings").exists()) {
			loadSettings(a, hm);
		}
		hm.put("installReferrer", referrer);
		saveSettings(a, hm);
	}

	public static boolean isFlagSet(int flag) {
		// The shift binds tighter than the &, so this tests bit number flag. Example: flag 0 with
		// platformFlags 7 gives 1 & 7, which is not 0, so the result is true.
		return (1 << flag & platformFlags) != 0;
	}

	public static NamedObject showInputDialog(String title, String desc, String defValue, int len) {
		return InputDialog.show(title, desc, defValue, len);
	}

	public static void quitGame() {
		hostView.requestQuit();
	}

	//*******************************************************************************
	// Data

	public static long getTimeMillis() {
		return System.currentTimeMillis();
	}

	public static void copyArray(Object[] src, int srcOff, Object[] dst, int dstOff, int n) {
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}

	public static void copyArray(byte[] src, int srcOff, byte[] dst, int dstOff, int n) {
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}

	public static void copyArray(char[] src, int srcOff, char[] dst, int dstOff, int n) {
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}

	public static void copyArray(int[] src, int srcOff, int[] dst, int dstOff, int n) {
		System.arraycopy(src, srcOff, dst, dstOff, n);
	}

	public static int hashOf(Object o) {
		// Throws on null, unlike equalsSafe and toStringSafe.
		return o.hashCode();
	}

	public static int identityHashOf(Object o) {
		return System.identityHashCode(o);
	}

	public static boolean equalsSafe(Object o1, Object o2) {
		if (o1 == o2) {
			return true;
		}

		if (o1 == null || o2 == null) {
			return false;
		}

		return o1.equals(o2);
	}

	public static String toStringSafe(Object o) {
		return o == null ? "null" : o.toString();
	}

	public static String newString(char[] cs, int start, int count) {
		return new String(cs, start, count);
	}

	//*******************************************************************************
	// Cleanup

	private static final ReferenceQueue refQueue = new ReferenceQueue();
	/**
	 * Holding each PhantomReference strongly as a key keeps it reachable, which is needed for it
	 * to be enqueued at all.
	 */
	private static final HashMap refCleanupMap = new HashMap();

	/**
	 * The gc call is only a hint. The loop then handles only references already enqueued when it
	 * polls; references collected later are handled by a later call. Each one's Disposable is
	 * removed from the map and disposed, so each runs once.
	 */
	public static void collectGarbage() {
		System.gc();

		while (true) {
			Reference ref = refQueue.poll();
			if (ref == null) {
				break;
			}
			Disposable r = (Disposable) refCleanupMap.remove(ref);
			r.dispose();
			ref.clear();
		}
	}

	public static void registerCleanup(Object resource, Disposable runnable) {
		// The Disposable is held strongly by the map, so it must not refer back to resource, or
		// resource can never be collected.
		PhantomReference ref = new PhantomReference(resource, refQueue);
		refCleanupMap.put(ref, runnable);
	}

	//*******************************************************************************
	// UI tasks

	private static int pendingCount;
	private static Localized[] pendingTasks = new Localized[8];
	/**
	 * Always kept at the same capacity as pendingTasks, so runQueuedTasks can copy a full queue
	 * into it.
	 */
	private static Localized[] pendingTasksBackup = new Localized[8];
	/** Guards the queue; pendingTasks itself is replaced when it grows, so it cannot be the lock. */
	private static final Object taskLock = new Object();

	public static void queueTask(Localized runnable) {
		synchronized (taskLock) {
			// On a full queue the capacity doubles, for example 8 to 16, and the backup array is
			// replaced to match.
			if (pendingTasks.length == pendingCount) {
				Localized[] narr = new Localized[2 * pendingCount];
				copyArray(pendingTasks, 0, narr, 0, pendingCount);
				pendingTasks = narr;
				pendingTasksBackup = new Localized[2 * pendingCount];
			}

			pendingTasks[pendingCount++] = runnable;
		}
	}

	/**
	 * The count is checked without the lock, so a task queued at the same moment may wait for the
	 * next call. Tasks run on the calling thread, outside the lock, so a task can queue further
	 * tasks without deadlock; those run on the next call.
	 */
	static void runQueuedTasks() {
		if (pendingCount == 0) {
			return;
		}

		Localized[] backup;
		int pc;
		synchronized (taskLock) {
			pc = pendingCount;
			backup = pendingTasksBackup;
			// Snapshot under the lock: slots are nulled and the count reset, so the live queue is
			// empty before any task runs.
			copyArray(pendingTasks, 0, backup, 0, pc);
			for (int i = 0; i < pc; i++) {
				pendingTasks[i] = null;
			}
			pendingCount = 0;
		}

		for (int i = 0; i < pc; i++) {
			backup[i].run();
			// Clearing the slot drops the task reference once it has run.
			backup[i] = null;
		}
	}

	//*******************************************************************************
	// Networking

	public static boolean isNetworkConnected() {
		boolean result = false;
		if (connectivityManager != null) {
			// getActiveNetworkInfo returns null when there is no active network, which also counts
			// as not connected.
			NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
			if (ni != null) {
				result = ni.isConnected();
			}
		}
		return result;
	}

	//*******************************************************************************
	// Purchase API

	public static void openUrl(String url) {
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(uri);
		activity.startActivity(intent);
	}

	public static ApiRequest createHttpTask(CacheRequest request, PurchaseListener listener) {
		return new HttpTask(request, listener);
	}

	/**
	 * In-app billing is not available here, so this always answers that nothing is paid.
	 */
	public static boolean prepareBilling() {
		return false;
	}

	//*******************************************************************************
	// Authentication

	public static DialogHost showWebDialog(DialogConfig config) {
		WebDialog d = new WebDialog(config);
		d.show();
		return d;
	}

	public static void setCookie(String url) {
		// A null url clears every cookie. Otherwise setCookie is called for that url with a null
		// cookie string.
		CookieSyncManager.createInstance(activity);
		CookieManager cm = CookieManager.getInstance();
		if (url != null) {
			cm.setCookie(url, null);
		} else {
			cm.removeAllCookie();
		}
	}

	public static DataStore createFacebookClient(String appId) {
		return new RequestRunner(appId);
	}

	public static SceneManager getConfig() {
		return null;
	}

	//*******************************************************************************
	// Cryptography

	public static byte[] md5(byte[] input, int start, int len) {
		byte[] result = null;

		if (md5Digest == null) {
			try {
				md5Digest = MessageDigest.getInstance("MD5");
			} catch (Exception e) {
				// Ignore
			}
		}

		if (md5Digest != null) {
			md5Digest.update(input, start, len);
			result = md5Digest.digest();
		}

		return result;
	}

	//*******************************************************************************
	// File I/O

	public static DataReader loadAsset(String name) {
		DataReader result = null;
		try {
			// The buffer size comes from available(), and readFully fills up to that. Any failure,
			// including a missing asset, gives null.
			InputStream is = am.open(name, AssetManager.ACCESS_STREAMING);
			int len = is.available();
			byte[] arr = new byte[len];
			try {
				readFully(is, arr, arr.length);
			} finally {
				is.close();
			}
			result = new DataReader(arr, 0, arr.length);
		} catch (Exception e) {
			// Ignore
		}
		return result;
	}

	private static AssetFileDescriptor openAssetFd(String name) {
		AssetFileDescriptor afd = null;
		try {
			afd = am.openFd(name);
		} catch (Exception e) {
			// Ignore
		}
		return afd;
	}

	/**
	 * Loops because one read may return fewer bytes than asked. It stops at end of stream and
	 * returns the count actually read, which can be less than length.
	 */
	private static int readFully(InputStream is, byte[] buf, int length) throws IOException {
		int read = 0;

		while (length > 0) {
			int n = is.read(buf, read, length);

			if (n == -1) {
				break;
			}

			length -= n;
			read += n;
		}

		return read;
	}

	public static byte[] loadFile(int id) {
		return readFileBytes(id);
	}

	/**
	 * An empty array used only as a monitor. Reads and renames share it, so a read never overlaps
	 * the swap of a saved file into place.
	 */
	private static Object[] fileLock = new Object[0];

	private static byte[] readFileBytes(int id) {
		byte[] result = null;

		try {
			// Files are named by the decimal id in the app's private directory; id 42 reads "42".
			// A missing file gives null.
			String fileName = Integer.toString(id);
			File file = activity.getFileStreamPath(fileName);
			if (file.exists()) {
				synchronized (fileLock) {
					FileInputStream in = activity.openFileInput(fileName);
					byte[] data = new byte[(int) file.length()];
					try {
						readFully(in, data, data.length);
					} finally {
						in.close();
					}
					result = data;
				}
			}
		} catch (Exception e) {
			// Ignore
		}

		return result;
	}

	public static void saveFile(int id, byte[] buf, int offset, int length) {
		String fileName = Integer.toString(id);
		String tempFileName = fileName + ".tmp";

		// Data goes to "42.tmp" first and is renamed over "42" only after a successful write, so a
		// failed write leaves the old file intact. If the rename fails, the target is deleted and
		// the rename is tried once more.
		if (writeFile(tempFileName, buf, offset, length)) {
			File target = activity.getFileStreamPath(fileName);
			File tempFile = activity.getFileStreamPath(tempFileName);
			synchronized (fileLock) {
				if (!tempFile.renameTo(target)) {
					target.delete();
					tempFile.renameTo(target);
				}
			}
		}
	}

	private static boolean writeFile(String fileName, byte[] data, int start, int length) {
		boolean result = false;
		FileOutputStream os = null;

		try {
			os = activity.openFileOutput(fileName, Context.MODE_PRIVATE);
			os.write(data, start, length);
			// Closing inside the try makes an error during close count as failure; the close in
			// finally covers the exception path.
			os.close();
			result = true;
		} catch (Exception e) {
			// Ignore
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
					// Ignore
				}
			}
		}

		return result;
	}

	/**
	 * Format: a short entry count followed by key and value UTF strings. On a truncated file, the
	 * pairs read before the error are kept.
	 */
	private static void loadSettings(Context a, HashMap hm) {
		FileInputStream is = null;
		try {
			is = a.openFileInput("settings");
			DataInputStream in = new DataInputStream(is);
			int n = in.readShort();

			for (int i = 0; i < n; i++) {
				String key = in.readUTF();
				String value = in.readUTF();
				hm.put(key, value);
			}
		} catch (Exception e) {
			// Ignore
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception e2) {
					// Ignore
				}
			}
		}
	}

	private static void saveSettings(Context a, HashMap hm) {
		FileOutputStream os = null;
		try {
			os = a.openFileOutput("settings", Context.MODE_PRIVATE);
			DataOutputStream out = new DataOutputStream(os);
			// Writes the same layout that loadSettings reads. The file is opened in MODE_PRIVATE,
			// which replaces the previous contents.
			out.writeShort(hm.size());
			for (Iterator i = hm.keySet().iterator(); i.hasNext();) {
				String key = (String) i.next();
				String val = (String) hm.get(key);
				out.writeUTF(key);
				out.writeUTF(val);
			}
			out.flush();
		} catch (Exception ignored) {
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception ignored) {
				}
			}
		}
	}

	/**
	 * Method 0 gives a MediaPlayerSound and 1 a SoundPoolSound; any other method, or a missing
	 * asset, gives null.
	 */
	public static Sound createSoundClip(int method, String resource) {
		Sound r = null;
		AssetFileDescriptor fd = openAssetFd(resource);

		if (fd == null) {
			logInfo("missing sound: " + resource);
		} else if (method == 0) {
			r = new MediaPlayerSound(fd);
		} else if (method == 1) {
			r = new SoundPoolSound(fd);
		}

		return r;
	}

	//*******************************************************************************
	// Miscellanea

	static int musicVolume = 100;
	static int soundVolume = 100;

	/**
	 * Channel 0 is music, 1 is sound effects; unknown channels report 100.
	 */
	public static int getVolume(int channel) {
		switch (channel) {
		case 0:
			return musicVolume;
		case 1:
			return soundVolume;
		}

		return 100;
	}

	/**
	 * A music change is applied at once to the MediaPlayerSound currently playing; a sound-effect
	 * change is only stored. Unknown channels are ignored.
	 */
	public static void setVolume(int channel, int value) {
		switch (channel) {
		case 0:
			musicVolume = value;
			if (MediaPlayerSound.current != null) {
				MediaPlayerSound.current.applyVolume();
			}
			break;
		case 1:
			soundVolume = value;
			break;
		}
	}

	public static Renderer getRenderer() {
		return renderer;
	}

	public static int getScreenWidth() {
		return RenderView.screenWidth;
	}

	public static int getScreenHeight() {
		return RenderView.screenHeight;
	}

	static Bitmap loadBitmap(String name) {
		Bitmap bitmap = null;
		InputStream is = null;

		try {
			is = am.open(name, AssetManager.ACCESS_STREAMING);
			// The options are created once and reused for every decode.
			if (decodeOptions == null) {
				decodeOptions = PlatformSupport.instance.newDecodeOptions();
			}
			bitmap = BitmapFactory.decodeStream(is, null, decodeOptions);
		} catch (Exception ignored) {
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (Exception ignored) {
				}
			}
		}

		return bitmap;
	}

	/**
	 * The asset descriptor is used only to find the asset's offset and length inside the APK; the
	 * native loader then reads those bytes straight from apkPath. AssetManager.openFd throws for
	 * compressed assets, so those are logged as missing.
	 */
	public static PooledQuad loadTexture(String name) {
		PooledQuad result = null;
		AssetFileDescriptor afd = null;
		int length, start;

		try {
			afd = am.openFd(name);
			length = (int) afd.getLength();
			start = (int) afd.getStartOffset();
			afd.close();
		} catch (Exception e) {
			logInfo("missing image: " + name);
			return result;
		}

		if (imageLoader.loadFile(apkPath, start, length) == null) {
			logInfo("cannot decode image: " + name);
			return result;
		}

		return uploadTexture(imageLoader);
	}

	/**
	 * Maps a loader format index to a texture format index; the current table is an identity
	 * mapping.
	 */
	private static int[] pixelFormats = { 0, 1, 2, 3, 4 };

	public static PooledQuad decodeTexture(byte[] buffer, int offset, int length) {
		return imageLoader.loadBuffer(buffer, offset, length) == null ? null : uploadTexture(imageLoader);
	}

	private static PooledQuad uploadTexture(ImageLoader imageLoader) {
		int width = imageLoader.width;
		int height = imageLoader.height;
		int format = imageLoader.format;
		ByteBuffer bb = imageLoader.data;

		// Example: a 100x60 image gets a 128x64 texture and uploads 101x61 pixels, one extra
		// column and row. For an image whose sides are already powers of two, the extra is clipped
		// to the texture size. The loader's buffer must cover the uploaded area.
		int texWidth = MathUtil.ceilPowerOfTwo(width);
		int texHeight = MathUtil.ceilPowerOfTwo(height);
		int dupWidth = Math.min(width + 1, texWidth);
		int dupHeight = Math.min(height + 1, texHeight);

		int texFormat = pixelFormats[format];
		int glFormat = GlState.formats[texFormat];

		Texture texture = GlState.current.createTexture(texWidth, texHeight, texFormat);
		texture.bind();
		GLES11.glTexSubImage2D(GLES11.GL_TEXTURE_2D, 0, 0, 0, dupWidth, dupHeight, glFormat, GLES11.GL_UNSIGNED_BYTE, bb);
		Texture.unbind();
		// The shared loader is released after each upload, so loading and uploading must not
		// interleave between callers.
		imageLoader.release();

		PooledQuad r = new PooledQuad();
		// The quad spans the image size, not the padded texture size.
		r.reset(0, 0, width, height, texture);
		return r;
	}

	public static void logInfo(String msg) {
		Log.i("Engine", msg);
	}

	public static String getEncodedKey() {
		if (encodedKey != null) {
			return encodedKey;
		}
		// Built by concatenation on the first call and cached for later calls.
		return encodedKey = ""
				+ 'M'
				+ "IIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAhYJSmTH7bHYKd9tRFj409VG"
				+ '/' + "FtmzCMUyrRyhQAjzWEo7cBbMlX3xr24vz6/KemsehZp8Ywr09Afd6H5NwCOdAQxKcl81FR2lCiT1kId4HX53KECjPjv4DnjLKAJUgxADXRc0xAkloFhj/" + 'u'
				+ "c8XezXeioejMd61oaEXD7IBDeaPD63uyNV9Kl8qTZixsWDD3gCVAedpbYmOcqLt/novlP1Q3K6OL/N3uvmLwjxnR7oqBA9WEAYBPl2VhVbrwPz8xm81ikV" + 'V'
				+ "e9cmyE2NScTwciF+aO7l58fU6qjoE9sGUIO+b9UCcKUJX4jLw7gABD9Y9ChXxdgvcLbV5a6qq0h9UEyqwIDAQAB";
	}

}
