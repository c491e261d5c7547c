/*
 * Wraps an output stream and, once a listener and expected byte count are set, reports a
 * percentage to the listener on each single-byte write before passing the byte on.
 */
package com.rentavan.android.upload;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MultipartOutputStream extends FilterOutputStream {

    public static final int PERCENT = 100;

    private OutputStreamListener outputStreamListener = null;
    private long status = 0;
    private long length = 0;

    public MultipartOutputStream(OutputStream stream) {
        super(stream);
    }

    @Override
    public void write(int b) throws IOException {
        if (outputStreamListener != null) {
            status++;
            // Bytes written so far times 100 over the expected length, so 250 of 1000 bytes
            // reports 25; FilterOutputStream's array writes also arrive here byte by byte.
            outputStreamListener.uploadProgress((int) (status * PERCENT / length));
        }
        super.write(b);
    }

    public void setOutputStreamListener(OutputStreamListener outputStreamListener, long length) {
        this.outputStreamListener = outputStreamListener;
        this.length = length;
    }
}
