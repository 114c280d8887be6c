/*
 * Runs FloatingViewService under Robolectric and checks the whole life of its window: it is added,
 * plays the given path at the given offset, hands the video back to VideoPlayerin, stops itself
 * and, once destroyed, is gone.
 */
package video.cutter.share.live.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class FloatingViewServiceTest {
    @Test
    public void floatingWindowPlaysOpensThePlayerAgainAndCloses() {
        Application app = RuntimeEnvironment.getApplication();
        // The shadow window manager records each view added through it, so the test can read the
        // floating window back.
        ShadowWindowManagerImpl windows = (ShadowWindowManagerImpl) shadowOf((WindowManager) app.getSystemService(Context.WINDOW_SERVICE));
        Intent start = new Intent(app, FloatingViewService.class).putExtra("Path", "http://localhost/live.mp4").putExtra("Playfrom", "3000");
        ServiceController<FloatingViewService> controller = Robolectric.buildService(FloatingViewService.class, start).create().startCommand(0, 1);

        List<View> views = windows.getViews();
        assertEquals(1, views.size());
        VideoView video = views.get(0).findViewById(R.id.floatvideo);
        assertEquals("http://localhost/live.mp4", shadowOf(video).getVideoPath());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Playfrom "3000" must have become a seek to 3000 ms before playback started.
        assertEquals(3000, video.getCurrentPosition());

        views.get(0).findViewById(R.id.floatopen).performClick();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(VideoPlayerin.class.getName(), open.getComponent().getClassName());
        assertEquals("http://localhost/live.mp4", open.getStringExtra("VideoURL"));
        // The shadow video does not advance on its own, so the position handed on is still exactly
        // "3000".
        assertEquals("3000", open.getStringExtra("currentpos"));

        views.get(0).findViewById(R.id.floatclose).performClick();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
        // Stopping alone leaves the window up; only destroy runs onDestroy, which removes it.
        assertTrue(windows.getViews().isEmpty());
    }
}
