// Stand-in for the native ad network's SDK, which is not available here; it never shows an ad.
package gospel.dutacristian;

public final class NativeNetwork extends StandInAdNetwork {
}
