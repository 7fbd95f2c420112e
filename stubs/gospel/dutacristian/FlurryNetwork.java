// Stand-in for the Flurry ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class FlurryNetwork extends StandInAdNetwork {
}
