// Stand-in for the video ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class VideoNetwork extends StandInAdNetwork {
}
