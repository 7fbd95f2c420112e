/*
 * Single shared instance, created by the holder class the first time its instance field is
 * accessed.
 */
package gospel.dutacristian;

public final class SingletonToken {
    private SingletonToken() {
    }

    static final class SingletonTokenHolder {
        public static final SingletonToken instance = new SingletonToken();
    }
}
