// Stand-in for the AppLovin ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class AppLovinNetwork extends StandInAdNetwork {
}
