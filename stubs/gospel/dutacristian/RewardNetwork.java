// Stand-in for the reward ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class RewardNetwork extends StandInAdNetwork {
}
