// Stand-in for the InMobi ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class InMobiNetwork extends StandInAdNetwork {
}
