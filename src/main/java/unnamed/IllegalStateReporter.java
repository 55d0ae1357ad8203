package unnamed;

public final class IllegalStateReporter {
    public static void reportArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void report(String message) {
        throw new IllegalStateException(message);
    }
}
