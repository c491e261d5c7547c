/*
 * Checks the multipart/form-data body that UploadEntityBuilder produces by writing it into memory
 * and parsing it back into its parts. The helper parts takes the boundary from the Content-Type
 * header, splits the body on it and turns each part into name=value, or name[filename]=value for
 * the file, so each test compares one ordered list of strings. The first test fills every field.
 * It checks part order, that the content length matches the bytes written, the progress callbacks,
 * and that a second writeTo repeats the same bytes. The second test shows that null or empty
 * values and lists add no part, while the fixed parts and the file part remain.
 */
package com.rentavan.android.upload;

import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackCharacter;
import com.rentavan.android.domain.TrackClassification;
import com.rentavan.android.domain.TrackRoad;
import com.rentavan.android.domain.TrackRoadbed;
import com.rentavan.android.domain.TrackType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The multipart body TrackUploadService builds with UploadEntityBuilder and UploadTask sends: its parts in order,
 * the CSV file part, the exact content length and the progress reported while it is written.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadEntityBuilderTest {

    /**
     * A header and two points with empty elevation. It must come back unchanged as the content of
     * the formFile part, so any rewriting of the file bytes fails the first test.
     */
    private static final String CSV = "Latitude,Longitude,Elevation\n48.0,7.8,\n48.001,7.801,\n";

    /** The parts of a written body as name=value, a file part as name[filename]=content. */
    private static List<String> parts(String body, String boundary) {
        // The body must close with the final delimiter --boundary-- plus CRLF. Cutting it off
        // leaves only the opening delimiters to split on.
        String end = "--" + boundary + "--\r\n";
        assertTrue(body.endsWith(end));
        // Limit -1 keeps trailing empty strings, and Pattern.quote lets the boundary hold regex
        // characters. Each chunk then holds one part's headers, the blank line, the value and the
        // CRLF that precedes the next delimiter.
        String[] chunks = body.substring(0, body.length() - end.length()).split("--" + Pattern.quote(boundary) + "\r\n", -1);
        // Nothing may come before the first delimiter, so the preamble must be empty.
        assertEquals("", chunks[0]);
        // Group 1 is the field name and group 2 the optional filename; an optional Content-Type
        // header is skipped. DOTALL lets group 3, the value, span the CSV's newlines up to the
        // part's last CRLF.
        Pattern header = Pattern.compile("Content-Disposition: form-data; name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?\r\n"
                + "(?:Content-Type: [^\r]*\r\n)?\r\n(.*)\r\n", Pattern.DOTALL);
        List<String> parts = new ArrayList<String>();
        for (int i = 1; i < chunks.length; i++) {
            Matcher m = header.matcher(chunks[i]);
            // A chunk that does not fit this header shape fails, with the chunk itself as the
            // message.
            assertTrue(chunks[i], m.matches());
            // For example, the file part becomes formFile[track.csv]=Latitude,Longitude,... and a
            // type part becomes trackTypes=biking.
            parts.add(m.group(1) + (m.group(2) != null ? "[" + m.group(2) + "]" : "") + "=" + m.group(3));
        }
        return parts;
    }

    @Test
    public void bodyHoldsEveryPartInOrderAndReportsProgress() throws Exception {
        // setStatus(-1) comes out below as status=1. The umlaut in the description checks that
        // values are written as UTF-8, since the body is decoded as UTF-8 before comparing.
        UploadEntityBuilder builder = new UploadEntityBuilder()
                .setLoginHash("YW5uYXxoYXNo")
                .setStatus(-1)
                .setTrackName("Morning ride")
                .setDescription("Über den Schauinsland");
        // Each list entry becomes its own part under the same name, in list order, with the enum
        // constant in lower case: BIKING gives trackTypes=biking.
        builder.setTrackTypes(Arrays.asList(TrackType.BIKING, TrackType.MOUNTAINBIKING));
        builder.setTrackClassifications(Collections.singletonList(TrackClassification.TRIATHLON));
        builder.setTrackCharacters(Collections.singletonList(TrackCharacter.HILLY));
        builder.setTrackAttributes(Arrays.asList(TrackAttribute.SIGNPOSTED, TrackAttribute.LONELY));
        builder.setTrackRoadbeds(Collections.singletonList(TrackRoadbed.ROCKY));
        builder.setTrackRoads(Collections.singletonList(TrackRoad.PATH));
        builder.setUploadFile(CSV.getBytes(StandardCharsets.UTF_8));
        SimpleMultipartEntity entity = builder.build();

        final List<Integer> progress = new ArrayList<Integer>();
        // The listener is set before writeTo so that every progress value of the write is
        // collected.
        entity.setOutputStreamListener(progress::add);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        byte[] body = out.toByteArray();

        // The boundary is read back from the header, so the test does not depend on how it is
        // generated.
        Matcher type = Pattern.compile("multipart/form-data; boundary=(.+)").matcher(entity.getContentType().getValue());
        assertTrue(type.matches());
        // The order is fixed: device and uploadButton first, then the hash, status, name and
        // description, then the six list fields, and the file part last, named track.csv.
        assertEquals(Arrays.asList("device=android", "uploadButton=speichern", "authenticateHash=YW5uYXxoYXNo", "status=1",
                "filename=Morning ride", "fileDescription=Über den Schauinsland", "trackTypes=biking",
                "trackTypes=mountainbiking", "trackClassifications=triathlon", "trackCharacters=hilly",
                "trackAttributes=signposted", "trackAttributes=lonely", "trackRoadbeds=rocky", "trackRoads=path",
                "formFile[track.csv]=" + CSV), parts(new String(body, StandardCharsets.UTF_8), type.group(1)));
        // The length announced before writing must equal the bytes actually written.
        assertEquals(body.length, entity.getContentLength());

        // There is one report per byte written, so a 600-byte body gives 600 values.
        assertEquals(body.length, progress.size());
        // The values never go down, start below 100 and end at exactly 100.
        for (int i = 1; i < progress.size(); i++) {
            assertTrue(progress.get(i - 1) <= progress.get(i));
        }
        assertTrue(progress.get(0) < 100);
        assertEquals(100, (int) progress.get(progress.size() - 1));

        // written again (a retry) it gives the same bytes
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        entity.writeTo(again);
        assertArrayEquals(body, again.toByteArray());
    }

    @Test
    public void emptyValuesAddNoPart() throws Exception {
        // A null hash, an empty name and a null description each drop their part, while status 3
        // passes through unchanged.
        UploadEntityBuilder builder = new UploadEntityBuilder().setLoginHash(null).setStatus(3).setTrackName("")
                .setDescription(null);
        // An empty list and a null list both add no part.
        builder.setTrackTypes(Collections.<TrackType>emptyList());
        builder.setTrackRoads(null);
        // An empty file still yields the file part, with an empty value.
        builder.setUploadFile(new byte[0]);
        SimpleMultipartEntity entity = builder.build();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        entity.writeTo(out);
        // Drops everything up to and including boundary=, leaving only the boundary string.
        String boundary = entity.getContentType().getValue().replaceFirst(".*boundary=", "");
        assertEquals(Arrays.asList("device=android", "uploadButton=speichern", "status=3", "formFile[track.csv]="),
                parts(out.toString("UTF-8"), boundary));
    }
}
