package mojo;

import java.nio.ByteBuffer;

public class ImageLoader
{
    static void loadNativeLibrary()
    {
        System.loadLibrary("mojo");
        nativeInit();
    }
    static native void nativeInit();

    public ByteBuffer data;
    public int format;
    public int width;
    public int height;

    private native int decodeFile(String filename, int targetWidth, int targetHeight, boolean immutable);
    private native int decodeBuffer(byte[] buffer, int length, int options, boolean immutable);
    private native void releaseData(ByteBuffer data);

    public final void release()
    {
        if (data != null) {
            releaseData(data);
            data = null;
        }
    }

    public final ByteBuffer loadFile(String name, int targetWidth, int targetHeight)
    {
        int error = decodeFile(name, targetWidth, targetHeight, false);
        return (error == 0) ? data : null;
    }

    public final ByteBuffer loadBuffer(byte[] buffer, int length, int options)
    {
        int error = decodeBuffer(buffer, length, options, false);
        return (error == 0) ? data : null;
    }
}
