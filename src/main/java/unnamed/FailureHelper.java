package unnamed;

public final class FailureHelper {
    public static void failWithSubject(Object subject, String message) {
        throw new IllegalStateException(message + subject);
    }

    public static void failWithValue(Object value, String message) {
        throw new IllegalArgumentException(message + value);
    }

    public static void failUnexpected() {
        throw new IllegalStateException();
    }
}
