package gospel.dutacristian;

public final class SingletonToken {
    private SingletonToken() {
    }

    /**
     * The byte parameter only gives the holder a non-private constructor to call.
     */
    SingletonToken(byte b) {
        this();
    }
}
