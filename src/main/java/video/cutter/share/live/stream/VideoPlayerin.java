/*
 * Plays a video whose address arrives in the launching intent's "VideoURL" extra, with an optional
 * "currentpos" resume position, using an MKPlayer. SetVideo runs from onCreate and again from
 * onNewIntent: it stops any running FloatingViewService, then either plays the URL directly or,
 * for YouTube links, resolves a direct mp4 or 3gp stream asynchronously, which also enables
 * downloading through DownloadManager. The picture-in-picture button uses the platform mode on
 * Oreo and later and otherwise hands the URL and position to FloatingViewService. A record button
 * marks start and end player positions and trims the file at TrimVideoPath between them on a
 * background thread.
 */
package video.cutter.share.live.stream;

import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Rational;
import android.util.SparseArray;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import com.khizar1556.mkvideoplayer.MKPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;
import life.knowledge4.videotrimmer.utils.BackgroundExecutor;
import life.knowledge4.videotrimmer.utils.TrimVideoUtils;

public class VideoPlayerin extends AppCompatActivity  {
    private MKPlayer player;
    ActionBar actionBar;
    /**
     * Read back from the saved-state key "position" in onCreate.
     */
    int stopPosition;
    static List<String> list;
    private String urlforservice;
    private static String url;
    /**
     * Request code passed to startActivityForResult when the overlay permission settings screen is
     * opened.
     */
    private static final int SYSTEM_ALERT_WINDOW_PERMISSION = 2084;
    /**
     * Created only on Oreo and later, which is also the only case where pictureInPictureMode is
     * called.
     */
    private PictureInPictureParams.Builder pictureInPictureParamsBuilder;
    ImageView pipimg;
    /**
     * Direct stream URL set by the YouTube extractor; while it is null or empty the download
     * button only shows a "not available" toast.
     */
    private String downloadurl;
    private ProgressDialog mProgressDialog;
    ImageView dmdown,vidcapturing;
    /**
     * True between the first and second press of the record button.
     */
    private boolean captureflag=false;
    private final int REQ_CODE_SPEECH_INPUT = 100;
    private OnTrimVideoListener mOnTrimVideoListener;
   /**
    * Resume position from the "currentpos" extra; when non-null it must be a decimal integer
    * string, because it goes through Integer.parseInt before seekTo.
    */
   private String postionfromservice="";
   private boolean isonlinevideo=false;

    /**
     * Capture bounds read from player.getCurrentPosition; the start keeps its previous value if
     * the first press happens while playback is paused.
     */
    private long startpositiontrim=0;
    private long endpositiontrim=0;
    /**
     * Source passed to the trimmer; SetVideo sets it for YouTube and plain links but leaves it
     * unchanged on the dailymotion and resume paths.
     */
    private String TrimVideoPath = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the position saved under "position" when the activity is recreated.
        if (savedInstanceState != null) {
            stopPosition = savedInstanceState.getInt("position");
        }
        // Hides the status bar for fullscreen playback.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.videoplayerin);
        player = new MKPlayer(this);



        pipimg=findViewById(R.id.pip);
        dmdown=findViewById(R.id.dmdownload);
        vidcapturing =findViewById(R.id.vidrecord);

        // API 26 and later get a picture-in-picture params builder; API 23 to 25 instead check the
        // overlay permission and open its settings screen if it is missing.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            pictureInPictureParamsBuilder = new PictureInPictureParams.Builder();


        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Calls Settings.canDrawOverlays() to get the permission status.
            if (!Settings.canDrawOverlays(this)) {

                // If permission is not granted, opens the overlay permission settings.
                askPermission();

            }

        }

        // Runs after the three buttons are looked up, because SetVideo hides vidcapturing for
        // YouTube links and the extractor later shows dmdown.
        SetVideo(getIntent());
        dmdown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // AddsAcivity is started on every press, before the download check.
                Intent i = new Intent(VideoPlayerin.this, AddsAcivity.class);
                startActivity(i);

                if(downloadurl == null || downloadurl.equals("")){
                    Toast.makeText(VideoPlayerin.this,"Download not available",Toast.LENGTH_LONG).show();
                }else {
                    // Names the file from the current local time to the second plus ".mp4", so
                    // downloads started in different seconds get distinct names.
                    String fileName = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.US).format(new Date())+".mp4";
                    downloadFromUrl(downloadurl,"OnScreenDownloader", fileName);

                    // Disabling and hiding the button after queueing stops the same stream from
                    // being queued twice from this button.
                    dmdown.setEnabled(false);
                    dmdown.setVisibility(View.INVISIBLE);


                }



            }
        });

        player.setPlayerCallbacks(new MKPlayer.playerCallbacks() {
            @Override
            public void onNextClick() {
                // Next and previous are mapped to player.forward with 0.2f and -0.2f.
                player.forward(0.2f);
            }

            @Override
            public void onPreviousClick() {
                player.forward(-0.2f);
            }
        });


        pipimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {

                    pictureInPictureMode();


                } else {
                    // Below Oreo: pause, pass the URL and the current position as a string to
                    // FloatingViewService under "Path" and "Playfrom", then close this activity.
                    player.pause();
                    Intent serviceIntent = new Intent(VideoPlayerin.this, FloatingViewService.class);
                    Bundle extras=new Bundle();
                    extras.putCharSequence("Path",urlforservice);
                    extras.putCharSequence("Playfrom",""+player.getCurrentPosition());
                    serviceIntent.putExtras(extras);
                    startService(serviceIntent);

                    onBackPressed();

                }
            }
        });


        vidcapturing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // First press starts a capture and swaps the icon; the start position is recorded
                // only if the player is playing.
                if(!captureflag){
                    captureflag=true;
                    if(player.isPlaying()){
                        startpositiontrim=player.getCurrentPosition();
                        Toast.makeText(getApplicationContext(),"caputring",Toast.LENGTH_SHORT).show();

                    }
                    vidcapturing.setImageResource(R.drawable.stoprecord);

                }
                else {
                    vidcapturing.setImageResource(R.drawable.recordvid);
                    captureflag=false;
                    // Second press ends the capture at the current position and trims
                    // TrimVideoPath between the two marks into a fixed folder on external storage.
                    endpositiontrim=player.getCurrentPosition();

                    // Copied into a local so the background task works on the path as it was at
                    // this press, even if SetVideo changes TrimVideoPath meanwhile.
                    final String trimPath = TrimVideoPath;
                    File f = new File(trimPath);
                    BackgroundExecutor.execute(
                        new BackgroundExecutor.Task("", 0L, "") {
                            @Override
                            public void execute() {
                                try {
                                    // Runs off the UI thread; the success toast is posted back
                                    // with runOnUiThread because toasts must be shown from the
                                    // main thread.
                                    TrimVideoUtils.startTrim(f, "/storage/emulated/0/CapturedVideos/", startpositiontrim, endpositiontrim, null);
                                    runOnUiThread(() -> Toast.makeText(getApplicationContext(),"Video Saved",Toast.LENGTH_SHORT).show());

                                } catch (final Throwable e) {
                                    // Any failure is handed to the default uncaught-exception
                                    // handler rather than shown as a toast.
                                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                                }

                            }
                        });
                    Intent i = new Intent(VideoPlayerin.this, AddsAcivity.class);
                    startActivity(i);

                }


            }
        });

        // AddsAcivity is also launched once as the activity is created, on top of the player.
        Intent i = new Intent(VideoPlayerin.this, AddsAcivity.class);
        startActivity(i);


    }

    private boolean pictureInPictureMode() {
        // 400:200 requests a 2:1 picture-in-picture window; the method returns false in every
        // case.
        Rational ratio = new Rational(400, 200);
        pictureInPictureParamsBuilder.setAspectRatio(ratio).build();
        enterPictureInPictureMode(pictureInPictureParamsBuilder.build());
        return false;
    }



    @Override
    public void onUserLeaveHint() {
        // On Oreo and later, leaving the activity while in PIP mode closes it.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1
                && isInPictureInPictureMode()) {
            finish();
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration config) {
         isInPictureInPictureMode();
    }

    public void SetVideo(Intent startingIntent){

        // Stops the floating player first so the video does not keep playing there once this
        // activity takes over.
        if (isServiceRunning(FloatingViewService.class)) {
            Intent intent = new Intent(this, FloatingViewService.class);
            stopService(intent);
        }
        String url = startingIntent.getStringExtra("VideoURL");
        postionfromservice = startingIntent.getStringExtra("currentpos");

        urlforservice=url;


        // YouTube links are recognised by substring; they hide the record button and only play
        // once the extractor resolves a stream.
        if (url != null && (url.contains("://youtu.be/") || url.contains("youtube.com/watch?v="))) {

            vidcapturing.setVisibility(View.GONE);
            urlforservice=url;
            TrimVideoPath = url;

            getYoutubeDownloadUrl(url);
        }
        else {
            // A resume position from the intent takes priority: play and seek without the
            // dailymotion check. Otherwise url must be non-null, since contains is called on it.
            if (postionfromservice!=null){

                player.play(url);
                player.seekTo(Integer.parseInt(postionfromservice), true);
            }else {
                // Dailymotion URLs are played but not set as the trim source, so capture keeps the
                // earlier TrimVideoPath.
                if (url.contains("dailymotion")) {
                    urlforservice = url;
                    player.play(url);
                } else {
                    urlforservice = url;
                    TrimVideoPath = url;
                    player.play(url);

                }
            }
        }
    }

    @Override
    public void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // A new intent for the running activity replaces the current video through the same path
        // onCreate uses.
        SetVideo(intent);


    }

    private void getYoutubeDownloadUrl(String youtubeLink) {
        new YouTubeExtractor(this) {
            @Override
            public void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta vMeta) {
                // A null result means extraction failed, so the activity closes after a toast.
                if (ytFiles == null) {
                    // Something went wrong we got no urls. Always check this.
                    Toast.makeText(VideoPlayerin.this, "Video Not Found", Toast.LENGTH_SHORT).show();
                    finish();

                    return;
                }

                // Scans streams in ascending itag order (SparseArray key order) and uses the first
                // mp4 or 3gp with audio bitrate above 1 and height at least 360; a 240p mp4, for
                // example, is skipped. If none matches, nothing plays and dmdown keeps its
                // visibility.
                for (int i = 0; i < ytFiles.size(); i++) {
                    // Picks the first mp4/3gp stream with audio and at least 360p.
                    int itag = ytFiles.keyAt(i);
                    YtFile ytFile = ytFiles.get(itag);

                    if ((ytFile.getFormat().getExt().equals("mp4") || ytFile.getFormat().getExt().equals("3gp"))
                            && (ytFile.getFormat().getAudioBitrate() > 1))
                    {
                        if (ytFile.getFormat().getHeight()>=360){
                            downloadurl=ytFile.getUrl();
                            dmdown.setVisibility(View.VISIBLE);
                            player.play(ytFile.getUrl());
                            // Applies the resume position after starting the resolved stream,
                            // since SetVideo does not seek for YouTube links.
                            if (postionfromservice!=null){
                             player.seekTo(Integer.parseInt(postionfromservice), true);
                            }

                            break;
                        }

                    }


                }

            }

        }.extract(youtubeLink, true, false);
    }

    private void askPermission() {
        // Opens the overlay permission screen scoped to this package.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + getPackageName()));
        startActivityForResult(intent, SYSTEM_ALERT_WINDOW_PERMISSION);
    }





    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {



        super.onPause();

    }

    @Override
    protected void onResume() {



        super.onResume();
        // player is null after onBackPressed stopped it, hence the null checks here and in the
        // following lifecycle callbacks.
        if (player != null)
            player.onResume();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (player != null)
            player.onDestroy();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (player != null)
            player.onConfigurationChanged(newConfig);
    }



    @Override
    public void onBackPressed() {
        // Stops a playing video and drops the player before finishing; super.onBackPressed is not
        // called, so finish is the only way out in both branches.
        if (player != null && player.isPlaying()) {
            player.stop();
            player = null;
            finish();
        } else
            finish();

    }





    /**
     * The file is saved as "OnScreenVideo/" + vidDis under the public Movies directory, and vidtit is the
     * notification title. The "Downloading..." toast appears before queuing; a request that
     * cannot be queued shows "Download failed".
     */
    private void downloadFromUrl(String vidurl,String vidtit,String vidDis) {
        try {

            Toast.makeText(this,"Downloading...",Toast.LENGTH_SHORT).show();
            Uri Download_Uri = Uri.parse(vidurl);
            // DownloadManager.Request rejects URIs that are not HTTP or HTTPS with
            // IllegalArgumentException, which the catch turns into the failure toast.
            DownloadManager.Request request = new DownloadManager.Request(Download_Uri);

            //Set the title of this download, to be displayed in notifications (if enabled).
            request.setTitle(vidtit);
            request.allowScanningByMediaScanner();
            // The notification stays visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_MOVIES, "OnScreenVideo/" + vidDis);
            DownloadManager downloadManager= (DownloadManager)  getSystemService(Context.DOWNLOAD_SERVICE);
            downloadManager.enqueue(request);



        }catch (Exception ex){
            Toast.makeText(this,"Download failed",Toast.LENGTH_SHORT).show();
        }
    }



    private boolean isServiceRunning(Class<FloatingViewService> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by fully qualified class name across the running services the system reports.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }



}
