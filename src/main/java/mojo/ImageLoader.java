package mojo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import net.brinevio.everlands.MathUtil;

/**
 * Decodes PNG/JPEG images with BitmapFactory into a direct buffer of premultiplied RGBA bytes
 * (format 4), laid out for Platform.uploadTexture.
 */
public class ImageLoader
{
    /**
     * Decoding is done in Java, so there is no native library to load.
     */
    static void loadNativeLibrary()
    {
    }

    /**
     * Holds the result of the last successful decode. A failed decode leaves it unchanged.
     */
    public ByteBuffer data;
    public int format;
    public int width;
    public int height;

    /**
     * Decodes length bytes at offset of the file (an asset inside the APK). Returns 0 on success.
     */
    private int decodeFile(String filename, int offset, int length, boolean immutable)
    {
        byte[] buffer = new byte[length];
        try {
            RandomAccessFile file = new RandomAccessFile(filename, "r");
            try {
                file.seek(offset);
                file.readFully(buffer);
            } finally {
                file.close();
            }
        } catch (Exception e) {
            return 1;
        }
        return decodeBuffer(buffer, 0, length, immutable);
    }

    /**
     * Rows are dupWidth = min(width + 1, texture width) pixels and there are dupHeight such rows,
     * top row first; the extra column and row repeat the edge pixels.
     */
    private int decodeBuffer(byte[] buffer, int offset, int length, boolean immutable)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the decoded size equal to the image's own pixel size, regardless of screen
        // density.
        options.inScaled = false;
        // The loop below multiplies by alpha itself.
        options.inPremultiplied = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, offset, length, options);
        if (bitmap == null) {
            return 1;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        bitmap.recycle();

        // The extra column is added only when ceilPowerOfTwo(w) is greater than w; otherwise rows
        // stay w pixels wide. Rows follow the same rule.
        int dupWidth = Math.min(w + 1, MathUtil.ceilPowerOfTwo(w));
        int dupHeight = Math.min(h + 1, MathUtil.ceilPowerOfTwo(h));
        ByteBuffer bb = ByteBuffer.allocateDirect(dupWidth * dupHeight * 4);
        for (int y = 0; y < dupHeight; y++) {
            int row = Math.min(y, h - 1) * w;
            for (int x = 0; x < dupWidth; x++) {
                int argb = pixels[row + Math.min(x, w - 1)];
                int a = argb >>> 24;
                // Integer premultiply that truncates. For example, 200 * 128 / 255 gives 100.
                bb.put((byte) (((argb >> 16) & 0xFF) * a / 255));
                bb.put((byte) (((argb >> 8) & 0xFF) * a / 255));
                bb.put((byte) ((argb & 0xFF) * a / 255));
                bb.put((byte) a);
            }
        }
        // Puts the position back at 0 so that the whole buffer is read from the start.
        bb.rewind();
        data = bb;
        format = 4;
        // These are the image size, not the padded row and column counts.
        width = w;
        height = h;
        return 0;
    }

    /**
     * The buffer is ordinary Java memory; dropping the reference frees it.
     */
    private void releaseData(ByteBuffer data)
    {
    }

    public final void release()
    {
        if (data != null) {
            releaseData(data);
            data = null;
        }
    }

    public final ByteBuffer loadFile(String name, int offset, int length)
    {
        int error = decodeFile(name, offset, length, false);
        // Returns null on failure, even though data may still hold an earlier image.
        return (error == 0) ? data : null;
    }

    public final ByteBuffer loadBuffer(byte[] buffer, int offset, int length)
    {
        int error = decodeBuffer(buffer, offset, length, false);
        return (error == 0) ? data : null;
    }
}
