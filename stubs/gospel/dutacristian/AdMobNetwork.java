// Stand-in for the AdMob ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class AdMobNetwork extends StandInAdNetwork {
}
