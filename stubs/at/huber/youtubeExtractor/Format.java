/* Stand-in for the YouTube extractor's stream format, which no registry here serves. */
package at.huber.youtubeExtractor;

public class Format {
    private final String ext;
    private final int height;
    private final int audioBitrate;

    Format(String ext, int height, int audioBitrate) {
        this.ext = ext;
        this.height = height;
        this.audioBitrate = audioBitrate;
    }

    public String getExt() {
        return ext;
    }

    public int getHeight() {
        return height;
    }

    public int getAudioBitrate() {
        return audioBitrate;
    }
}
