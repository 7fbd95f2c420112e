// Stand-in for the MoPub ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class MopubNetwork extends StandInAdNetwork {
}
