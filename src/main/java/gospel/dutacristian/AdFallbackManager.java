/*
 * Keeps one static reference per ad network type, forwards activity lifecycle callbacks to
 * whichever of them exist, and walks a fallback index to pick the next network to show inside a
 * container within a given content view. The references are private and start null. Apart from the
 * static initializer, their only assignment is the lazy creation of the LeadBolt network in
 * showNextFallback, so the lifecycle forwards reach only a network created that way. The index is
 * shared static state: showNextFallback advances it on each call that has a content view, and
 * resetFallbackIndex puts it back to 0.
 */
package gospel.dutacristian;

import android.app.Activity;
import android.view.View;

public final class AdFallbackManager implements FallbackHandler {
    /**
     * One slot per network instance; a null slot means that network was never created, and every
     * lifecycle forward skips it.
     */
    private static BannerNetwork bannerNetwork;
    private static InterstitialNetwork interstitialNetwork;
    private static VideoNetwork videoNetwork;
    private static NativeNetwork nativeNetwork;
    private static OfferwallNetwork offerwallNetwork;
    private static RewardNetwork rewardNetwork;
    private static LeadBoltNetwork leadBoltNetwork;
    private static AdMobNetwork adMobNetwork;
    private static ChartboostNetwork chartboostNetwork;
    private static AppLovinNetwork appLovinNetwork;
    private static NoOpAdNetwork noOpNetwork;
    private static VungleNetwork vungleNetwork;
    private static InMobiNetwork inMobiNetwork;
    private static MopubNetwork mopubNetwork;
    private static FlurryNetwork flurryNetwork;
    /**
     * Position reached by the fallback search. Being static, it is shared and advanced by every
     * instance of the manager, not kept per instance.
     */
    private static int currentFallbackIndex;

    static void reserved() {
    }

    static void releaseNetworkRefs() {
        if (bannerNetwork != null) {
            BannerNetwork banner = bannerNetwork;
        }
        if (interstitialNetwork != null) {
            InterstitialNetwork interstitial = interstitialNetwork;
        }
        if (videoNetwork != null) {
            VideoNetwork video = videoNetwork;
        }
        if (nativeNetwork != null) {
            NativeNetwork nativeAd = nativeNetwork;
        }
        if (offerwallNetwork != null) {
            OfferwallNetwork offerwall = offerwallNetwork;
        }
        if (rewardNetwork != null) {
            RewardNetwork reward = rewardNetwork;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork leadBolt = leadBoltNetwork;
        }
        if (adMobNetwork != null) {
            AdMobNetwork adMob = adMobNetwork;
        }
        if (chartboostNetwork != null) {
            ChartboostNetwork chartboost = chartboostNetwork;
        }
        if (appLovinNetwork != null) {
            AppLovinNetwork appLovin = appLovinNetwork;
        }
        if (noOpNetwork != null) {
            NoOpAdNetwork noOp = noOpNetwork;
        }
        if (vungleNetwork != null) {
            VungleNetwork vungle = vungleNetwork;
        }
        if (inMobiNetwork != null) {
            InMobiNetwork inMobi = inMobiNetwork;
        }
        if (mopubNetwork != null) {
            MopubNetwork mopub = mopubNetwork;
        }
        if (flurryNetwork != null) {
            FlurryNetwork flurry = flurryNetwork;
        }
    }

    /**
     * Forwards activity creation to each existing network in declaration order, banner first and
     * Flurry last. Missing networks are skipped, so a call made before any network exists does
     * nothing.
     */
    static void onActivityCreate(Activity activity) {
        if (bannerNetwork != null) {
            bannerNetwork.onActivityCreate(activity);
        }
        if (interstitialNetwork != null) {
            interstitialNetwork.onActivityCreate(activity);
        }
        if (videoNetwork != null) {
            videoNetwork.onActivityCreate(activity);
        }
        if (nativeNetwork != null) {
            nativeNetwork.onActivityCreate(activity);
        }
        if (offerwallNetwork != null) {
            offerwallNetwork.onActivityCreate(activity);
        }
        if (rewardNetwork != null) {
            rewardNetwork.onActivityCreate(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityCreate(activity);
        }
        if (adMobNetwork != null) {
            adMobNetwork.onActivityCreate(activity);
        }
        if (chartboostNetwork != null) {
            chartboostNetwork.onActivityCreate(activity);
        }
        if (appLovinNetwork != null) {
            appLovinNetwork.onActivityCreate(activity);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onActivityCreate(activity);
        }
        if (vungleNetwork != null) {
            vungleNetwork.onActivityCreate(activity);
        }
        if (inMobiNetwork != null) {
            inMobiNetwork.onActivityCreate(activity);
        }
        if (mopubNetwork != null) {
            mopubNetwork.onActivityCreate(activity);
        }
        if (flurryNetwork != null) {
            flurryNetwork.onActivityCreate(activity);
        }
    }

    /**
     * Pause counterpart of onActivityCreate; it visits the non-null networks in the same fixed
     * order.
     */
    static void onActivityPause(Activity activity) {
        if (bannerNetwork != null) {
            bannerNetwork.onActivityPause(activity);
        }
        if (interstitialNetwork != null) {
            interstitialNetwork.onActivityPause(activity);
        }
        if (videoNetwork != null) {
            videoNetwork.onActivityPause(activity);
        }
        if (nativeNetwork != null) {
            nativeNetwork.onActivityPause(activity);
        }
        if (offerwallNetwork != null) {
            offerwallNetwork.onActivityPause(activity);
        }
        if (rewardNetwork != null) {
            rewardNetwork.onActivityPause(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityPause(activity);
        }
        if (adMobNetwork != null) {
            adMobNetwork.onActivityPause(activity);
        }
        if (chartboostNetwork != null) {
            chartboostNetwork.onActivityPause(activity);
        }
        if (appLovinNetwork != null) {
            appLovinNetwork.onActivityPause(activity);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onActivityPause(activity);
        }
        if (vungleNetwork != null) {
            vungleNetwork.onActivityPause(activity);
        }
        if (inMobiNetwork != null) {
            inMobiNetwork.onActivityPause(activity);
        }
        if (mopubNetwork != null) {
            mopubNetwork.onActivityPause(activity);
        }
        if (flurryNetwork != null) {
            flurryNetwork.onActivityPause(activity);
        }
    }

    /**
     * Resume counterpart of onActivityCreate; it visits the non-null networks in the same fixed
     * order, with the same null skipping.
     */
    static void onActivityResume(Activity activity) {
        if (bannerNetwork != null) {
            bannerNetwork.onActivityResume(activity);
        }
        if (interstitialNetwork != null) {
            interstitialNetwork.onActivityResume(activity);
        }
        if (videoNetwork != null) {
            videoNetwork.onActivityResume(activity);
        }
        if (nativeNetwork != null) {
            nativeNetwork.onActivityResume(activity);
        }
        if (offerwallNetwork != null) {
            offerwallNetwork.onActivityResume(activity);
        }
        if (rewardNetwork != null) {
            rewardNetwork.onActivityResume(activity);
        }
        if (leadBoltNetwork != null) {
            leadBoltNetwork.onActivityResume(activity);
        }
        if (adMobNetwork != null) {
            adMobNetwork.onActivityResume(activity);
        }
        if (chartboostNetwork != null) {
            chartboostNetwork.onActivityResume(activity);
        }
        if (appLovinNetwork != null) {
            appLovinNetwork.onActivityResume(activity);
        }
        if (noOpNetwork != null) {
            noOpNetwork.onActivityResume(activity);
        }
        if (vungleNetwork != null) {
            vungleNetwork.onActivityResume(activity);
        }
        if (inMobiNetwork != null) {
            inMobiNetwork.onActivityResume(activity);
        }
        if (mopubNetwork != null) {
            mopubNetwork.onActivityResume(activity);
        }
        if (flurryNetwork != null) {
            flurryNetwork.onActivityResume(activity);
        }
    }

    static void clearNetworkRefs() {
        if (bannerNetwork != null) {
            BannerNetwork banner = bannerNetwork;
        }
        if (interstitialNetwork != null) {
            InterstitialNetwork interstitial = interstitialNetwork;
        }
        if (videoNetwork != null) {
            VideoNetwork video = videoNetwork;
        }
        if (nativeNetwork != null) {
            NativeNetwork nativeAd = nativeNetwork;
        }
        if (offerwallNetwork != null) {
            OfferwallNetwork offerwall = offerwallNetwork;
        }
        if (rewardNetwork != null) {
            RewardNetwork reward = rewardNetwork;
        }
        if (leadBoltNetwork != null) {
            LeadBoltNetwork leadBolt = leadBoltNetwork;
        }
        if (adMobNetwork != null) {
            AdMobNetwork adMob = adMobNetwork;
        }
        if (chartboostNetwork != null) {
            ChartboostNetwork chartboost = chartboostNetwork;
        }
        if (appLovinNetwork != null) {
            AppLovinNetwork appLovin = appLovinNetwork;
        }
        if (noOpNetwork != null) {
            NoOpAdNetwork noOp = noOpNetwork;
        }
        if (vungleNetwork != null) {
            VungleNetwork vungle = vungleNetwork;
        }
        if (inMobiNetwork != null) {
            InMobiNetwork inMobi = inMobiNetwork;
        }
        if (mopubNetwork != null) {
            MopubNetwork mopub = mopubNetwork;
        }
        if (flurryNetwork != null) {
            FlurryNetwork flurry = flurryNetwork;
        }
    }

    private static final boolean verboseLogging = false;
    private static final boolean debugMode = false;
    /**
     * Evaluates to 9 whether debugMode is set or not, since Math.max(1, 9) and Math.max(0, 9) are
     * both 9. It is the highest index the fallback search may reach before giving up.
     */
    private static final int maxFallbackIndex = Math.max(debugMode ? 1 : 0, 9);
    private static boolean fallbackStarted = false;

    private static int noOpPriority = -1;
    private static int leadBoltPriority = 0;
    private static int vunglePriority = -1;
    private static int adMobPriority = -1;
    private static int bannerPriority = -1;
    private static int interstitialPriority = -1;
    private static int videoPriority = -1;
    private static int nativePriority = -1;
    private static int offerwallPriority = -1;
    private static int rewardPriority = -1;
    private static int chartboostPriority = -1;
    private static int appLovinPriority = -1;
    private static int inMobiPriority = -1;
    private static int mopubPriority = -1;
    private static int flurryPriority = -1;

    private static int spareOne = -1;
    private static int spareTwo = -1;
    private static int spareThree = -1;
    private static int spareFour = -1;
    private static int spareFive = -1;
    private static int spareSix = -1;
    private static int spareSeven = -1;
    private static int spareEight = -1;
    private static int spareNine = -1;
    private static int spareTen = -1;
    private static int spareEleven = -1;
    private static int spareTwelve = -1;
    private static int spareThirteen = -1;
    private static int spareFourteen = -1;
    private static int spareFifteen = -1;

    /**
     * Puts the shared index back to 0, so the next showNextFallback starts its search at index 1
     * again.
     */
    @Override
    public final void resetFallbackIndex() {
        currentFallbackIndex = 0;
    }

    /**
     * Advances the shared index by one, then scans forward from it for a network to show in a
     * container found in contentView. A null contentView makes the call do nothing and leaves the
     * index unchanged.
     */
    @Override
    public final void showNextFallback(Activity activity, View contentView) {
        AdNetwork nextNetwork;
        if (contentView != null) {
            // The incremented value is stored before the search, so a search that finds nothing
            // still uses up one step. Starting from 0, a call leaves the index at 1, and the next
            // call begins its scan at 2.
            int nextIndex = currentFallbackIndex + 1;
            currentFallbackIndex = nextIndex;
            // LeadBolt is the only network that can be picked, and only in debug mode
            while (true) {
                // Passing the last index ends the search without a network. For example, a scan
                // starting at 1 tries 1 through 9 and stops at 10 with nextNetwork null.
                if (nextIndex > maxFallbackIndex) {
                    nextNetwork = null;
                    break;
                }
                // debugMode is a constant false, so this test holds on every pass and the loop
                // only moves to the next index. Selection below is reached only when debugMode is
                // true and the index equals -1.
                if (!debugMode || nextIndex != -1) {
                    nextIndex++;
                    continue;
                }
                // The chosen index is written back, so the next call continues from the index
                // after it.
                currentFallbackIndex = nextIndex;
                // The network is created on first selection and reused afterwards, so later
                // lifecycle forwards reach this same instance.
                if (leadBoltNetwork == null) {
                    leadBoltNetwork = new LeadBoltNetwork();
                }
                nextNetwork = leadBoltNetwork;
                break;
            }
            // Before any show attempt, the network gets this manager as its fallbackHandler and is
            // flagged as a fallback. This happens even when no container is found below.
            if (nextNetwork != null) {
                nextNetwork.fallbackHandler = this;
                nextNetwork.isFallback = true;
            }
            if (nextNetwork != null) {
                // The container is looked up inside contentView by the network's fallback
                // priority. If none is found, the method returns without showing anything, and the
                // index stays advanced.
                View adContainer = AdContainers.findContainer(contentView, nextNetwork.getFallbackPriority());
                if (adContainer != null) {
                    // The boolean that tryShow returns is not checked; the method returns the same
                    // way whether the show succeeded or not.
                    nextNetwork.tryShow(activity, adContainer);
                    return;
                }
            }
            return;
        }
    }

    static {
        // Explicitly starts every network slot as null and the index at 0, the same values these
        // fields would hold by default.
        bannerNetwork = null;
        interstitialNetwork = null;
        videoNetwork = null;
        nativeNetwork = null;
        offerwallNetwork = null;
        rewardNetwork = null;
        leadBoltNetwork = null;
        adMobNetwork = null;
        chartboostNetwork = null;
        appLovinNetwork = null;
        flurryNetwork = null;
        inMobiNetwork = null;
        mopubNetwork = null;
        vungleNetwork = null;
        noOpNetwork = null;
        currentFallbackIndex = 0;
    }
}
