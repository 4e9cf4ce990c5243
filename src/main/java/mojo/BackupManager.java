/*
 * Copies the app's save files (the file named "settings" and any name starting with a digit) from
 * internal storage to a folder on external storage, and copies them back when internal storage is
 * empty. backup reads each save file whole and hashes it with MD5. It compares the hex hash with
 * the one kept in the ".state" file, so only changed files are rewritten. restore reads the same
 * ".state" map and copies back only backups whose content still matches the recorded hash. Both
 * public methods depend on getBackupDir and return quietly when it yields null.
 */
package mojo;

import android.content.Context;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.brinevio.everlands.UrlUtil;

public class BackupManager  {
    public void notify (int type, Object src, Object data) {}
    /**
     * Calcula el MD5 de tots els fitxers de guardades i els copia a la ubicacio
     * alternativa. Nomes copia els fitxers modificats.
     */

    public static void backup(Context context) throws IOException {
        File backupDir = getBackupDir(context);
        if (backupDir == null) return;

        File filesDir = context.getFilesDir();
        String[] fileNames = filesDir.list();
        // An unlistable or empty files directory ends the backup before any copy or state file is
        // written.
        if (fileNames == null) return;
        if (fileNames.length == 0) return;

        // Maps each file name to the hex MD5 recorded at its last copy. Entries are only added or
        // updated, never removed, so names of deleted files stay in .state.
        HashMap state = new HashMap();
        File stateFile = new File(backupDir, ".state");
        if (stateFile.canRead()) {
            readState(stateFile, state);
        }
        ArrayList entries = new ArrayList();
        boolean modifiedNow = false;
        for (int i = 0; i < fileNames.length; i++) {
            String fileName = fileNames[i];
            if (!isSaveFile(fileName)) continue;
            File file = new File(filesDir, fileName);
            CachedResponse entry = readEntry(file);
            if (entry == null) continue;

            entries.add(entry);
            String oldHash = (String) state.get(entry.fileName);
            // equals(null) is false, so a file with no recorded hash counts as stale; on the first
            // backup every save file is copied.
            entry.stale = !entry.hash.equals(oldHash);
            modifiedNow |= entry.stale;
            if (entry.stale) {
                state.put(entry.fileName, entry.hash);
            }
        }

        // With no stale file, neither the copies nor .state are touched. .state is written after
        // the copies, so an IOException while copying leaves the old hashes on disk and those
        // files count as stale again next time.
        if (modifiedNow) {
            // Copiar els fitxers modificats
            for (Iterator it = entries.iterator(); it.hasNext();) {
                CachedResponse entry = (CachedResponse) it.next();
                if (!entry.stale) continue;

                // The copy keeps the source's base name, the same key used in the state map, which
                // restore uses to find it.
                File backup = new File(backupDir, entry.fileName);
                writeBytes(backup, entry.body);
            }

            // Guardar estat
            writeState(stateFile, state);
        }
    }

    /**
     * Accepts exactly "settings" or a name whose first character is an ASCII digit. "3" or
     * "12.sav" pass, while ".state" and "cache" don't, so .state never travels in either
     * direction.
     */
    private static boolean isSaveFile(String fileName) {
        if (fileName == null) return false;
        if (fileName.length() == 0) return false;
        char c = fileName.charAt(0);
        if (fileName.equals("settings")) return true;
        if (c >= '0' && c <= '9') return true;
        return false;
    }

    /**
     * Si el directori de dades es buit i existeix una copia de seguretat, restaura les dades.
     */
    public static void restore (Context context) throws IOException {
        File filesDir = context.getFilesDir();
        if (!filesDir.isDirectory()) return;
        String[] fileNames = filesDir.list();
        // Restores only into an empty or unlistable files directory, so existing saves are never
        // overwritten.
        if (fileNames != null && fileNames.length != 0) return;

        File backupDir = getBackupDir(context);
        if (backupDir == null) return;

        File stateFile = new File(backupDir, ".state");
        // Without .state there are no hashes to check, so every save-named backup is copied as is,
        // and a file that fails is skipped without stopping the others.
        if (!stateFile.canRead()) {
            // Fitxer d'estat no existeix, provar de recuperar tot el directori.
            fileNames = backupDir.list();
            for (int i = 0; i < fileNames.length; i++) {
                String fileName = fileNames[i];
                if (!isSaveFile(fileName)) continue;
                File backup = new File(backupDir, fileName);
                File target = new File(filesDir, fileName);
                try {
                    writeBytes(target, readBytes(backup));
                } catch (Exception e) {
                }
            }
        } else {
            HashMap state = new HashMap();
            readState(stateFile, state);
            for (Iterator it = state.keySet().iterator(); it.hasNext();) {
                String fileName = (String) it.next();
                String recordedHash = (String) state.get(fileName);
                if (recordedHash == null) continue;

                File backup = new File(backupDir, fileName);
                CachedResponse entry = readEntry(backup);
                // A backup is restored only when its current MD5 equals the hash recorded for it,
                // so a copy whose content changed since .state was written is left alone. A
                // missing backup file makes readEntry throw, which ends the restore.
                if (recordedHash.equals(entry.hash)) {
                    File target = new File(filesDir, entry.fileName);
                    writeBytes(target, entry.body);
                }
            }
        }
    }

    /**
     * Requires mounted external storage and the write permission. It creates <external
     * storage>/Android/data/<package>.backup when absent, and returns null if that still is not a
     * directory.
     */
    private static File getBackupDir(Context c) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
        if (!Platform.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) return null;
        // Assegurar ubicacio del fitxer
        String pkgName = c.getPackageName();
        File sdcard = Environment.getExternalStorageDirectory();
        File backupDir = new File(sdcard, "Android/data/" + pkgName + ".backup");
        backupDir.mkdirs();
        return backupDir.isDirectory() ? backupDir : null;
    }

    // Metodes IO
    private static void readState(File stateFile, HashMap state) throws IOException {
        // The format matches writeState: a 16-bit count followed by that many key/value pairs
        // written with writeUTF. Pairs are merged into the given map.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(stateFile);
            DataInputStream in = new DataInputStream(fis);
            int counter = in.readShort();
            for (int i = 0; i < counter; i++) {
                String key = in.readUTF();
                String value = in.readUTF();
                state.put(key, value);
            }
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    private static void writeState(File stateFile, HashMap state) throws IOException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(stateFile);
            DataOutputStream out = new DataOutputStream(fos);
            // The size is stored as a short, so readState reads back a matching count only while
            // the map stays within short range.
            out.writeShort(state.size());
            for (Iterator it = state.keySet().iterator(); it.hasNext();) {
                String key = (String) it.next();
                String value = (String) state.get(key);
                out.writeUTF(key);
                out.writeUTF(value);
            }
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static byte[] readBytes(File file) throws IOException {
        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "r");
            // The whole file is read into one array sized from its length cast to int.
            int size = (int) stream.length();
            byte[] bytes = new byte[size];
            stream.readFully(bytes, 0, size);
            return bytes;
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    private static void writeBytes(File file, byte[] bytes) throws IOException {
        RandomAccessFile stream = null;
        try {
            stream = new RandomAccessFile(file, "rw");
            // "rw" opens an existing file without clearing it. Truncating first keeps a shorter
            // new content from leaving the old tail behind.
            stream.setLength(0);
            stream.write(bytes);
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Pairs the file's base name with the hex string of its MD5 digest, the value both backup and
     * restore compare against .state.
     */
    private static CachedResponse readEntry(File file) throws IOException {
        // Llegir tots els bytes del fitxer
        byte[] bytes = readBytes(file);

        // Establir
        CachedResponse entry = new CachedResponse();
        entry.fileName = file.getName();
        entry.body = bytes;
        entry.hash = UrlUtil.bytesToHex(Platform.md5(bytes, 0, bytes.length));
        return entry;
    }
}
