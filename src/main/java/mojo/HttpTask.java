/*
 * Runs one HTTP request described by a CacheRequest and fills a PurchaseListener with the status,
 * content type, encoding and body. execute first asks the shared ResponseCache; a hit reports
 * success at once, otherwise a worker thread runs fetch and then posts a result code through
 * DeferredCall. fetch is static and synchronized, so requests from all tasks reach the network one
 * at a time. The code passed on is 3 for HTTP 200, 1 for any other status or failure, and 2 for
 * cancellation.
 */
package mojo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CancellationException;

import net.brinevio.everlands.ApiRequest;
import net.brinevio.everlands.CacheRequest;
import net.brinevio.everlands.DeferredCall;
import net.brinevio.everlands.ObjectList;
import net.brinevio.everlands.PurchaseListener;

final class HttpTask extends ApiRequest implements Runnable
{
    /**
     * Created by the first task constructed and shared by every later one.
     */
    private static ResponseCache responseCache;

    /**
     * 0 before execute, 1 while the worker runs, 2 when finished, 3 when cancelled.
     */
    private int state;
    private Thread worker;

    public HttpTask(CacheRequest request, final PurchaseListener buffer)
    {
        super(request, buffer);
        if (responseCache == null) {
            responseCache = new ResponseCache();
            // Redirect following is a process-wide HttpURLConnection setting, applied once along
            // with the cache.
            HttpURLConnection.setFollowRedirects(true);
        }
    }

    @Override
    public final void execute()
    {
        // A task can be executed only once; a second execute throws.
        if (state != 0) {
            throw new IllegalStateException();
        }
        if (responseCache.load(request, buffer)) {
            notifyListeners(3, null);
        }
        else {
            state = 1;
            worker = new Thread(this);
            worker.start();
        }
    }

    @Override
    public final void run()
    {
        try {
            // Failures other than cancellation are caught and dropped; the status left in the
            // buffer then decides the result code.
            fetch(request, buffer);
            worker = null;
        }
        catch (CancellationException e) {
            state = 3;
            DeferredCall.post(this, 2, null);
            return;
        }
        catch (Throwable ignore){}
        state = 2;
        if (buffer.getStatus() == HttpURLConnection.HTTP_OK) {
            state = 2;
            DeferredCall.post(this, 3, null);
        }
        else {
            state = 2;
            DeferredCall.post(this, 1, null);
        }
    }

    private static synchronized void fetch(final CacheRequest request, final PurchaseListener buffer)
    {
        InputStream input = null;
        HttpURLConnection connection = null;
        // Outputs are reset first, and the status is preset to 400, so an exception before the
        // response is read is reported as a failure.
        buffer.setContentType(null);
        buffer.setData(null);
        buffer.setStatus(HttpURLConnection.HTTP_BAD_REQUEST);
        try {
            connection = (HttpURLConnection)(new URL(request.getUrl())).openConnection();
            byte[] content = request.getBody();
            connection.setDoInput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod(request.getMethodName());
            final String userAgent = request.getUserAgent();
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            // Connecting and reading are each limited to 10000 ms.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (content != null) {
                connection.setDoOutput(true);
                // Request headers for the body must be set before connect(); the body itself is
                // written after it.
                connection.setRequestProperty("Content-Type", request.getContentType());
                connection.setRequestProperty("Content-Length", Integer.toString(content.length));
            }
            connection.connect();
            if (content != null) {
                OutputStream output = connection.getOutputStream();
                output.write(content);
                output.close();
            }
            int responseCode = connection.getResponseCode();
            String contentType = connection.getContentType();
            String characterEncoding = connection.getContentEncoding();
            if (characterEncoding == null && contentType != null) {
                // Example: "text/html; charset=utf-8" gives the encoding "utf-8" and, cutting at
                // the semicolon, the content type "text/html".
                int charsetIndex = contentType.indexOf("charset=");
                if (charsetIndex != -1) {
                    characterEncoding = contentType.substring(charsetIndex + 8);
                    int semicolonIndex = contentType.indexOf(";");
                    contentType = contentType.substring(0, (semicolonIndex != -1) ? semicolonIndex : charsetIndex);
                }
            }
            buffer.setContentType(contentType);
            buffer.setEncoding(characterEncoding);
            // For a status other than 200 the body comes from the error stream, which may be null;
            // then no data is set.
            input = (responseCode == HttpURLConnection.HTTP_OK)
                    ? connection.getInputStream() : connection.getErrorStream();
            if (input != null) {
                buffer.setData(readAll(input, connection.getContentLength()));
                input.close();
            }
            // The status is kept only once the body is read, so a failed read stays a failure.
            buffer.setStatus(responseCode);
            // The response is handed to the shared cache once the status is recorded.
            HttpTask.responseCache.store(connection, request, buffer);
        }
        catch (Exception ignore){}
        finally {
            if (connection != null) {
                // The connection is dropped in every case, including after an exception.
                connection.disconnect();
            }
        }
    }

    private static byte[] readAll(final InputStream input, final int contentLength) throws IOException
    {
        byte[] data;
        // With a known length the body is read into one array of that size; if the stream ends
        // early, the remaining bytes stay zero.
        if (contentLength >= 0)
        {
            data = new byte[contentLength];
            readFully(input, data, contentLength);
        }
        else {
            // Unknown length: reads 4096-byte blocks until one comes back short. For 5000 bytes
            // the first block is full, the second holds 904, and the copy loop moves 4096 then 904
            // bytes. An exact multiple such as 8192 ends on an empty third block.
            ObjectList blocks = new ObjectList();
            int n, read = 0;
            final int blockSize = 4096;
            do {
                byte[] block = new byte[blockSize];
                blocks.add(block);
                n = readFully(input, block, blockSize);
                read += n;
            }
            while (n >= blockSize);
            data = new byte[read];
            for (int i = 0, remaining = read, blockCount = blocks.getSize(); i < blockCount; ++i) {
                byte[] block = (byte[])blocks.get(i);
                final int blockLength = Math.min(remaining, blockSize);
                System.arraycopy(block, 0, data, i * blockSize, blockLength);
                remaining -= blockLength;
            }
        }
        return data;
    }

    private static int readFully(final InputStream input, byte[] buffer, int length) throws IOException
    {
        int offset, read;
        // Keeps reading until length bytes arrive or the stream ends, and returns how many bytes
        // were read.
        for (offset = 0; length > 0; length -=read, offset +=read)
        {
            read = input.read(buffer, offset, length);
            if (read == -1) {
                break;
            }
        }

        return offset;
    }
}
