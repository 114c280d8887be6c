/* Stand-in for the video trimmer's listener, which no registry here serves; the app calls none of its members. */
package life.knowledge4.videotrimmer.interfaces;

public interface OnTrimVideoListener {
}
