/*
 * Launches VideoPlayerin by hand under Robolectric for a URL given as a system property, with an
 * optional currentpos. It prints the app's log to the console while the activity runs.
 */
package video.cutter.share.live.stream;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Starts the app as Android would, with Robolectric as its host: mvn -q test -Dtest=Start -DVideoURL=... */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws InterruptedException {
        ShadowLog.stream = System.out;
        Intent intent = new Intent().putExtra("VideoURL", System.getProperty("VideoURL"));
        if (System.getProperty("currentpos") != null)
            intent.putExtra("currentpos", System.getProperty("currentpos"));
        Robolectric.buildActivity(VideoPlayerin.class, intent).setup();
        // Fifty rounds of 100 ms real sleep plus 100 ms of main-looper time keep the activity
        // alive about five seconds. This gives background threads real time and runs what they
        // post back.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }
}
