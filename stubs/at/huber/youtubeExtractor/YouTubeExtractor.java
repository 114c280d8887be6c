/*
 * Stand-in for the YouTube extractor, which no registry here serves; YouTube itself cannot be had.
 * It reads the stream list of a video from <youtube.server>/<id>, a server that the system property
 * "youtube.server" points at, one stream a line: "itag ext height audioBitrate url".
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class YouTubeExtractor {
    private static final Pattern ID = Pattern.compile("(?:youtu\\.be/|[?&]v=)([\\w-]+)");

    public YouTubeExtractor(Context context) {
    }

    /** Called on the main thread with the streams keyed by itag, or null when none were found. */
    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    public void extract(final String youtubeLink, boolean parseDashManifest, final boolean includeWebM) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final SparseArray<YtFile> files = read(youtubeLink, includeWebM);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        onExtractionComplete(files, new VideoMeta());
                    }
                });
            }
        }).start();
    }

    private static SparseArray<YtFile> read(String link, boolean includeWebM) {
        String server = System.getProperty("youtube.server");
        Matcher id = ID.matcher(link);
        if (server == null || !id.find())
            return null;
        SparseArray<YtFile> files = new SparseArray<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new URL(server + "/" + id.group(1)).openStream()))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length == 5 && (includeWebM || !f[1].equals("webm")))
                    files.put(Integer.parseInt(f[0]), new YtFile(new Format(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3])), f[4]));
            }
        } catch (Exception e) {
            return null;
        }
        return files.size() > 0 ? files : null;
    }
}
