/*
 * Stand-in for the video trimmer's cutting code, which no registry here serves. It hands the work
 * on to mp4parser (isoparser): each track is cropped at the samples at the given times, a video
 * track starting at the sync sample before its start so that the cut plays.
 */
package life.knowledge4.videotrimmer.utils;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.CroppedTrack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import life.knowledge4.videotrimmer.interfaces.OnTrimVideoListener;

public final class TrimVideoUtils {
    private TrimVideoUtils() {
    }

    /** Writes the part of src between startMs and endMs as a new .mp4 in dst. */
    public static void startTrim(File src, String dst, long startMs, long endMs, OnTrimVideoListener callback) throws IOException {
        Movie movie = MovieCreator.build(src.getAbsolutePath());
        List<Track> tracks = new ArrayList<>(movie.getTracks());
        movie.setTracks(new ArrayList<Track>());
        for (Track track : tracks) {
            long from = sampleAt(track, startMs);
            if (track.getSyncSamples() != null) {
                long key = 0;
                for (long sync : track.getSyncSamples())
                    if (sync - 1 <= from)
                        key = sync - 1;
                from = key;
            }
            movie.addTrack(new CroppedTrack(track, from, Math.max(from + 1, sampleAt(track, endMs))));
        }
        File folder = new File(dst);
        folder.mkdirs();
        File out = File.createTempFile("capture_", ".mp4", folder);
        try (FileOutputStream fos = new FileOutputStream(out)) {
            new DefaultMp4Builder().build(movie).writeContainer(fos.getChannel());
        }
    }

    /** The index of the first sample that starts at or after ms. */
    private static long sampleAt(Track track, long ms) {
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long time = 0;
        int i = 0;
        while (i < durations.length && time * 1000 / timescale < ms)
            time += durations[i++];
        return i;
    }
}
