/*
 * Wraps the stream of a multipart upload in a counting filter, so each write reports the running
 * byte total to the listener. The count starts at zero on each writeTo call.
 */
package com.pelvora.Chatterly.Network;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that tells its listener how many bytes have been written so far.
 */
public class CustomMultipartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long totalBytesSoFar);
    }

    final ProgressListener listener;

    public CustomMultipartEntity(ProgressListener listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void writeTo(final OutputStream out) throws IOException {
        // Each write goes straight to out, not through FilterOutputStream's byte-by-byte default,
        // and is then counted. For example, writes of 4096 and 100 bytes report 4096, then 4196.
        super.writeTo(new FilterOutputStream(out) {
            long transferred = 0;

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                out.write(b, off, len);
                transferred += len;
                listener.transferred(transferred);
            }

            @Override
            public void write(int b) throws IOException {
                out.write(b);
                transferred++;
                listener.transferred(transferred);
            }
        });
    }
}
