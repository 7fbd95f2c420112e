// Stand-in for the Vungle ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class VungleNetwork extends StandInAdNetwork {
}
