/*
 * Runs complete uploads through UploadTask, using a form built as TrackUploadService builds it,
 * and checks the result through the app's remote service. upload starts the task on AsyncTask's
 * serial executor and waits until the Outcome listener records a result. Each test therefore sees
 * the finished, failed or login outcome as a single string. The first test passes the finished
 * reply to TrackUploadService.openUploadedTrack, takes the fileId it puts into the started intent,
 * loads that track and checks what was stored. The second test checks that a missing login and a
 * one-point track are each reported through their own callback.
 */
package com.rentavan.android.upload;

import android.app.Activity;
import android.os.AsyncTask;

import com.rentavan.android.AppTestSupport;
import com.rentavan.android.AppTestSupport.Answer;
import com.rentavan.android.GPSiesdroidApplication;
import com.rentavan.android.domain.Track;
import com.rentavan.android.domain.TrackAttribute;
import com.rentavan.android.domain.TrackType;
import com.rentavan.android.tracking.TrackUploadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Track uploads to upload.do with the form TrackUploadService builds, and the track found afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTaskTest {

    /** The upload's outcome as its listener hears it: "finished:", "failed:" or "login". */
    private static final class Outcome implements UploadStatusListener {
        /**
         * Null until one of the three outcome callbacks runs. It is volatile so that a value
         * written on another thread is seen by the polling in upload.
         */
        volatile String outcome;

        @Override
        public void onUploadStarted() {
        }

        @Override
        public void onUploadFinished(String uploadMessage) {
            outcome = "finished:" + uploadMessage;
        }

        @Override
        public void onUploadFailed(String uploadError) {
            outcome = "failed:" + uploadError;
        }

        @Override
        public void onLoginFailed() {
            outcome = "login";
        }

        @Override
        public void uploadProgress(int progress) {
        }
    }

    /** The form TrackUploadService sends: login, status, name, description, types, attributes, the CSV file. */
    private static UploadEntityBuilder form(String hash, String csv) {
        // The name, types and attribute set here are what the first test later finds on the stored
        // track.
        UploadEntityBuilder builder = new UploadEntityBuilder().setLoginHash(hash).setStatus(-1)
                .setTrackName("Upload test loop").setDescription("Recorded on the phone");
        builder.setTrackTypes(Arrays.asList(TrackType.JOGGING));
        builder.setTrackAttributes(Arrays.asList(TrackAttribute.GPS_RECORDED));
        builder.setUploadFile(csv.getBytes());
        return builder;
    }

    private static String upload(UploadEntityBuilder form) {
        Outcome outcome = new Outcome();
        new UploadTask(outcome, form.build()).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new String[0]);
        // Blocks until a callback sets the outcome. The started and progress callbacks leave it
        // null, so they do not end the wait.
        AppTestSupport.waitFor(() -> outcome.outcome != null);
        return outcome.outcome;
    }

    @Before
    public void setUp() throws Exception {
        AppTestSupport.settle();
    }

    @Test
    public void anUploadedTrackIsThenFoundByItsFileId() throws Exception {
        // A newly registered user supplies a login hash; the user name is checked later as the
        // track's owner.
        String hash = AppTestSupport.registerNewUser("UploadTaskTest_up", "up-secret");
        String reply = upload(form(hash,
                "Latitude,Longitude,Elevation\n48.0100,7.8300,\n48.0120,7.8350,\n48.0140,7.8400,\n"));

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // The text after the finished: prefix is passed on as the upload message. The started
        // activity's fileId extra then names the new track.
        TrackUploadService.openUploadedTrack(screen, reply.substring("finished:".length()));
        String fileId = shadowOf(screen).getNextStartedActivity().getStringExtra("fileId");

        Answer<Track> detail = new Answer<Track>();
        GPSiesdroidApplication.ref().getRemoteService().getTrackDetails(fileId, detail);
        Track track = detail.await().result;
        assertEquals(fileId, track.getFileId());
        assertEquals("Upload test loop", track.getTrackName());
        assertEquals("UploadTaskTest_up", track.getTrackUser().getUserName());
        assertEquals(Arrays.asList(TrackType.JOGGING), track.getTracktypes());
        assertEquals(Arrays.asList(TrackAttribute.GPS_RECORDED), track.getTrackAttributes());
        // Three points were uploaded, so three track points must be stored.
        assertEquals(3, track.getCountTrackpoints());
    }

    @Test
    public void aMissingLoginAndBadDataAreReported() throws Exception {
        // A null hash adds no authenticateHash part. The upload then ends in onLoginFailed rather
        // than with a failure message.
        assertEquals("login", upload(form(null, "Latitude,Longitude,Elevation\n48.01,7.83,\n48.02,7.84,\n")));

        String hash = AppTestSupport.registerNewUser("UploadTaskTest_bad", "bad-secret");
        // With a valid login, a CSV holding a single point is refused, and the error text reaches
        // onUploadFailed after the failed: prefix.
        assertEquals("failed:a track needs at least 2 points",
                upload(form(hash, "Latitude,Longitude,Elevation\n48.01,7.83,\n")));
    }
}
