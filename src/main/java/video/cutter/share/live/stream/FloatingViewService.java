/*
 * Plays a video in a small window drawn over other apps. onStartCommand builds and adds that
 * window, and onDestroy removes it. The two fields carry the window between those calls. The open
 * button restarts VideoPlayerin at the position reached so far, and the close button stops the
 * service, which takes the window down again.
 */
package video.cutter.share.live.stream;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.VideoView;

/**
 * Floating window used below API 26 instead of picture-in-picture. It plays "Path" from
 * "Playfrom" (ms) and can hand the video back to VideoPlayerin with its current position.
 */
public class FloatingViewService extends Service {
    private WindowManager windowManager;
    private View floatingView;

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String path = intent.getStringExtra("Path");
        String playfrom = intent.getStringExtra("Playfrom");

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        floatingView = LayoutInflater.from(this).inflate(R.layout.floating_view, null);
        // From API 26 Android accepts only TYPE_APPLICATION_OVERLAY for app overlay windows, so
        // TYPE_PHONE is kept for older releases.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // FLAG_NOT_FOCUSABLE leaves key input with whatever lies under the window.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.START;
        windowManager.addView(floatingView, params);

        final VideoView video = floatingView.findViewById(R.id.floatvideo);
        video.setVideoPath(path);
        // Playfrom holds milliseconds as a decimal string, so "3000" seeks three seconds in before
        // start() begins playback there.
        video.seekTo(Integer.parseInt(playfrom));
        video.start();

        // VideoPlayerin stops this service itself once it has the video again.
        floatingView.findViewById(R.id.floatopen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(FloatingViewService.this, VideoPlayerin.class);
                // A service has no task of its own, so the activity needs FLAG_ACTIVITY_NEW_TASK
                // to start.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                i.putExtra("VideoURL", path);
                // The position goes out as a string, so 3000 ms becomes "3000".
                i.putExtra("currentpos", "" + video.getCurrentPosition());
                startActivity(i);
            }
        });
        floatingView.findViewById(R.id.floatclose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopSelf();
            }
        });
        // START_NOT_STICKY keeps the system from restarting the service with a null intent after
        // it is killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The check covers a service destroyed before onStartCommand added any window.
        if (floatingView != null)
            windowManager.removeView(floatingView);
    }
}
