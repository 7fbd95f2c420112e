package gospel.dutacristian;

/**
 * A track's address together with whether it is a live stream, which has no end and no cache file.
 */
public final class AudioUri {
    private final String uri;
    private final boolean liveStream;

    /**
     * Package-private, so only code in this package pairs a URI with its live flag.
     */
    AudioUri(String uri, boolean liveStream) {
        this.uri = uri;
        this.liveStream = liveStream;
    }

    public String getUri() {
        return this.uri;
    }

    public boolean isLiveStream() {
        return this.liveStream;
    }
}
