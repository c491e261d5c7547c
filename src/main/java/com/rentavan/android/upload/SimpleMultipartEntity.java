package com.rentavan.android.upload;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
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

    private final String boundary = "----RentaVanBoundary" + System.currentTimeMillis();
    private final ByteArrayOutputStream parts = new ByteArrayOutputStream();
    private OutputStreamListener outputStreamListener;

    public void addPart(String name, String value) {
        writeText("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"" + LINE_END + LINE_END
                + value + LINE_END);
    }

    public void addPart(String name, String fileName, byte[] content) {
        writeText("--" + boundary + LINE_END
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + LINE_END
                + "Content-Type: application/octet-stream" + LINE_END + LINE_END);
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

    private byte[] getBody() {
        byte[] end = ("--" + boundary + "--" + LINE_END).getBytes(StandardCharsets.UTF_8);
        byte[] body = new byte[parts.size() + end.length];
        System.arraycopy(parts.toByteArray(), 0, body, 0, parts.size());
        System.arraycopy(end, 0, body, parts.size(), end.length);
        return body;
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
        return getBody().length;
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
        return new ByteArrayInputStream(getBody());
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        byte[] body = getBody();
        MultipartOutputStream out = new MultipartOutputStream(outstream);
        out.setOutputStreamListener(outputStreamListener, body.length);
        out.write(body);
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
