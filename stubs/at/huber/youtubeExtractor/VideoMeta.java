/* Stand-in for the YouTube extractor's video details, which no registry here serves; the app reads none. */
package at.huber.youtubeExtractor;

public class VideoMeta {
}
