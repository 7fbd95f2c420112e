// Stand-in for the interstitial ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class InterstitialNetwork extends StandInAdNetwork {
}
