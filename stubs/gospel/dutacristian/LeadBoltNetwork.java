// Stand-in for the LeadBolt ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class LeadBoltNetwork extends StandInAdNetwork {
}
