/* Stand-in for the YouTube extractor's resolved stream, which no registry here serves. */
package at.huber.youtubeExtractor;

public class YtFile {
    private final Format format;
    private final String url;

    YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public Format getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
