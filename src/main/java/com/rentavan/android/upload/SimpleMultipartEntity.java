/*
 * Builds a multipart/form-data request body in memory. Each addPart call appends one finished part
 * to a byte buffer; the closing boundary is added only when the body is read or written. That way
 * getContentLength is exact and the body can be sent any number of times. writeTo passes the
 * listener and the total length to MultipartOutputStream, which is what reports progress.
 */
package com.rentavan.android.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;

/**
 * A multipart/form-data body built in memory, so its length is known before it is sent. Text
 * parts are UTF-8. While the body is written, the listener gets the share of bytes sent so far.
 */
public class SimpleMultipartEntity implements HttpEntity {

    private static final String LINE_END = "\r\n";

    /**
     * The boundary comes from the current time in milliseconds; it is not checked against the part
     * contents.
     */
    private final String boundary = "----RentaVanBoundary" + System.currentTimeMillis();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    private OutputStreamListener outputStreamListener;

    public void addPart(String name, String value) {
        // For example, name "title" and value "Ride" give "--boundary", then Content-Disposition
        // with name "title", then an empty line, "Ride" and CRLF.
        writeText("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END
                + value + LINE_END);
    }

    public void addPart(String name, String fileName, byte[] content) {
        writeText("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
        // The file bytes are copied as they are, with no encoding, after the part header's empty
        // line.
        parts.write(content, 0, content.length);
        writeText(LINE_END);
    }

    public void setOutputStreamListener(OutputStreamListener outputStreamListener) {
        this.outputStreamListener = outputStreamListener;
    }

    private void writeText(String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        parts.write(bytes, 0, bytes.length);
    }

    private byte[] getEnd() {
        // The closing marker is the boundary with "--" at both ends; it is built again on each
        // call, so adding parts after a read changes the body the next time it is read.
        return ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
        return false;
    }

    @Override
    public long getContentLength() {
        // The buffered parts plus the closing boundary, the same bytes writeTo sends, so the
        // Content-Length header matches the body.
        return parts.size() + getEnd().length;
    }

    @Override
    public Header getContentType() {
        return new BasicHeader("Content-Type", "multipart/form-data; boundary=" + boundary);
    }

    @Override
    public Header getContentEncoding() {
        return null;
    }

    @Override
    public InputStream getContent() {
        // Each call returns a new stream over a copy of the buffer, so reading it does not use up
        // the body.
        return new SequenceInputStream(new ByteArrayInputStream(parts.toByteArray()), new ByteArrayInputStream(getEnd()));
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        MultipartOutputStream out = new MultipartOutputStream(outstream);
        // The listener is given the total length so it can report progress as a share of it; a
        // null listener is passed as it is.
        out.setOutputStreamListener(outputStreamListener, getContentLength());
        parts.writeTo(out);
        out.write(getEnd());
        // Flushes so that no bytes are left waiting in the wrapper when the request ends.
        out.flush();
    }

    @Override
    public boolean isStreaming() {
        return false;
    }

    @Override
    public void consumeContent() {
    }
}
