// Stand-in for the Chartboost ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class ChartboostNetwork extends StandInAdNetwork {
}
