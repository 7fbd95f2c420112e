// Stand-in for the banner ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class BannerNetwork extends StandInAdNetwork {
}
