package gospel.dutacristian;

/**
 * Told whether an ad was shown in the group handed to AdNetwork.showInGroup.
 */
public interface AdDisplayCallback {
    /**
     * shown is false when the group got no ad.
     */
    void onAdShown(boolean shown);
}
