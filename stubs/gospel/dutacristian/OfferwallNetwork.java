// Stand-in for the offerwall ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class OfferwallNetwork extends StandInAdNetwork {
}
