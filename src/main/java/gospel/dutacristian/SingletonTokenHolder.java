package gospel.dutacristian;

final class SingletonTokenHolder {
    /**
     * Created once on class initialization, giving lazy, thread-safe single-instance access.
     */
    public static final SingletonToken instance = new SingletonToken((byte) 0);
}
