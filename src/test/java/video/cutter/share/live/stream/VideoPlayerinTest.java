/*
 * Drives VideoPlayerin under Robolectric and checks what it asks of the player through the
 * "MKPlayer" log. That player logs each call as "play <url>", "seekTo <ms>", "forward <step>",
 * "pause at <ms>" and "stop <url>". YouTube links resolve through a local HTTP server that the
 * youtube.server property points at. Each request is answered with one stream per line.
 */
package video.cutter.share.live.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.khizar1556.mkvideoplayer.MKPlayer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerinTest {
    private static final String STREAM = "http://localhost/live.mp4";
    private HttpServer server;
    private ActivityController<VideoPlayerin> controller;

    @After
    public void tearDown() {
        if (server != null)
            server.stop(0);
        // Clearing the property keeps later tests from resolving links against a server that is
        // already stopped.
        System.clearProperty("youtube.server");
    }

    private VideoPlayerin start(String url, String currentpos) {
        Intent intent = new Intent().putExtra("VideoURL", url).putExtra("currentpos", currentpos);
        controller = Robolectric.buildActivity(VideoPlayerin.class, intent).setup();
        return controller.get();
    }

    /**
     * Joins the logged messages with newlines, so a test can match two calls in a row as one
     * substring.
     */
    private static String log() {
        StringBuilder s = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MKPlayer"))
            s.append(item.msg).append('\n');
        return s.toString();
    }

    /**
     * Resolution runs on a background thread and posts its result to the main looper. The loop
     * therefore idles up to 100 times, 50 ms apart, until the text is logged or any toast, such as
     * the not-found one, appears.
     */
    private static void idleUntil(String logged) throws InterruptedException {
        for (int i = 0; i < 100 && !log().contains(logged) && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Each call takes the next recorded start off the queue, so tests consume the ad screen opened
     * at launch before they check later starts.
     */
    private static String nextStarted(VideoPlayerin activity) {
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private VideoPlayerin startYoutube(String id) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/abc", exchange -> {
            // Only one stream in this list is 360 high with a nonzero audio bitrate, itag 18, next
            // to streams of other heights or without audio.
            byte[] list = ("13 mp4 480 0 http://localhost/13.mp4\n17 3gp 144 24 http://localhost/17.3gp\n"
                    + "18 mp4 360 96 http://localhost/18.mp4\n22 mp4 720 192 http://localhost/22.mp4\n").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        // The server listens only at /abc, so any other id gets a 404. The extractor then reports
        // no streams.
        System.setProperty("youtube.server", "http://127.0.0.1:" + server.getAddress().getPort());
        VideoPlayerin activity = start("https://youtu.be/" + id, null);
        idleUntil("play ");
        return activity;
    }

    @Test
    public void playsTheUrlAndOpensTheAdScreen() {
        VideoPlayerin activity = start(STREAM, null);
        assertTrue(log().contains("play " + STREAM));
        // setup() runs the activity to resumed, and by then the ad screen has been started.
        assertEquals(AddsAcivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void resumesFromCurrentpos() {
        start(STREAM, "5000");
        // The seek must follow play, because play resets the player's position to 0 and would undo
        // an earlier seek.
        assertTrue(log().contains("play " + STREAM + "\nseekTo 5000"));
    }

    @Test
    public void pipEntersPictureInPictureAndLeavingFinishes() {
        VideoPlayerin activity = start(STREAM, null);
        activity.findViewById(R.id.pip).performClick();
        assertTrue(activity.isInPictureInPictureMode());
        controller.userLeaving();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void newIntentPlaysTheNewUrl() {
        start(STREAM, null);
        controller.newIntent(new Intent().putExtra("VideoURL", "http://localhost/other.mp4"));
        assertTrue(log().contains("play http://localhost/other.mp4"));
    }

    @Test
    public void nextAndPreviousStepTheVideo() {
        VideoPlayerin activity = start(STREAM, null);
        // Reads the private player and its registered callbacks by reflection, so next and
        // previous can be pressed without a player UI.
        MKPlayer player = ReflectionHelpers.getField(activity, "player");
        MKPlayer.playerCallbacks callbacks = ReflectionHelpers.getField(player, "callbacks");
        callbacks.onNextClick();
        callbacks.onPreviousClick();
        assertTrue(log().contains("forward 0.2\nforward -0.2"));
    }

    @Test
    public void backStopsThePlayerAndFinishes() {
        VideoPlayerin activity = start(STREAM, null);
        activity.onBackPressed();
        assertTrue(log().contains("stop " + STREAM));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void youtubeLinkPlaysTheFirst360pStreamWithAudio() throws Exception {
        VideoPlayerin activity = startYoutube("abc");
        assertTrue(log().contains("play http://localhost/18.mp4"));
        // A resolved YouTube stream shows the download button and hides the capture button.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.dmdownload).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vidrecord).getVisibility());
    }

    @Test
    public void unknownYoutubeVideoIsNotFound() throws Exception {
        // The 404 for "nope" makes the extractor report null. The activity answers with a toast
        // and finishes.
        VideoPlayerin activity = startYoutube("nope");
        assertEquals("Video Not Found", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void downloadEnqueuesTheResolvedStream() throws Exception {
        VideoPlayerin activity = startYoutube("abc");
        // Drops the ad screen from launch, so the last check sees only the start that follows the
        // download.
        nextStarted(activity);
        activity.findViewById(R.id.dmdownload).performClick();
        DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(manager).getRequestCount());
        DownloadManager.Request request = shadowOf(manager).getRequest(0);
        assertEquals("http://localhost/18.mp4", shadowOf(request).getUri().toString());
        assertEquals("OnScreenDownloader", shadowOf(request).getTitle().toString());
        // The file lands in OnScreenVideo under a name of four digits and five more
        // underscore-separated pairs of digits.
        assertTrue(shadowOf(request).getDestination().getPath().matches(".*/OnScreenVideo/\\d{4}(_\\d\\d){5}\\.mp4"));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.dmdownload).getVisibility());
        assertEquals(AddsAcivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void downloadWithoutStreamIsNotAvailable() {
        // A plain URL resolves no stream, so there is nothing to enqueue.
        VideoPlayerin activity = start(STREAM, null);
        activity.findViewById(R.id.dmdownload).performClick();
        assertEquals("Download not available", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void captureSavesTheTrimmedPart() throws Exception {
        File folder = new File("/storage/emulated/0/CapturedVideos/");
        // Files already in the folder are noted, so only a file this test creates counts as saved.
        List<String> before = folder.exists() ? Arrays.asList(folder.list()) : new ArrayList<String>();
        File clip = new File(getClass().getResource("/clip.mp4").toURI());
        VideoPlayerin activity = start(clip.getPath(), null);
        nextStarted(activity);
        ImageView record = activity.findViewById(R.id.vidrecord);
        // idleFor moves Robolectric's clock, which the player's position is read from. Recording
        // therefore starts about 600 ms into the clip and stops about a second later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        record.performClick();
        assertEquals(R.drawable.stoprecord, shadowOf(record.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        record.performClick();
        assertEquals(R.drawable.recordvid, shadowOf(record.getDrawable()).getCreatedFromResId());
        assertEquals(AddsAcivity.class.getName(), nextStarted(activity));

        File saved = null;
        // Saving runs off the main thread, so the folder is polled up to 100 times, 50 ms apart,
        // for a new non-empty file.
        for (int i = 0; i < 100 && saved == null; i++, Thread.sleep(50))
            for (String name : folder.exists() ? folder.list() : new String[0])
                if (!before.contains(name) && new File(folder, name).length() > 0)
                    saved = new File(folder, name);
        assertNotNull(saved);
        Thread.sleep(200);
        for (int i = 0; i < 100 && !"Video Saved".equals(ShadowToast.getTextOfLatestToast()); i++, Thread.sleep(50))
            shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Video Saved", ShadowToast.getTextOfLatestToast());
        try {
            Track track = MovieCreator.build(saved.getPath()).getTracks().get(0);
            // Duration in seconds is the track's duration in timescale units over the timescale.
            // The range around one second leaves room for a cut that starts at an earlier sync
            // sample.
            double seconds = (double) track.getDuration() / track.getTrackMetaData().getTimescale();
            assertTrue(seconds > 0.5 && seconds < 2);
        } finally {
            saved.delete();
        }
    }

    @Test
    public void belowOreoPipHandsTheVideoToTheFloatingWindow() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 25 sends the activity down its pre-Oreo path. The finally block restores the real
        // value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        try {
            VideoPlayerin activity = start(STREAM, null);
            // The first start is a plain one (request code -1); the overlay permission request
            // comes after it.
            assertEquals(-1, shadowOf(activity).getNextStartedActivityForResult().requestCode);
            ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.intent.getAction());
            assertEquals(2084, settings.requestCode);
            activity.findViewById(R.id.pip).performClick();
            Intent service = shadowOf(activity).getNextStartedService();
            assertEquals(FloatingViewService.class.getName(), service.getComponent().getClassName());
            assertEquals(STREAM, service.getStringExtra("Path"));
            // The Playfrom handed to the floating window must equal the position at which the
            // player was paused.
            assertTrue(log().contains("pause at " + service.getStringExtra("Playfrom") + "\n"));
            assertTrue(activity.isFinishing());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
