package unnamed;

public final class ToStringHelper {
    public static String concat(String prefix, int value) {
        return prefix + value;
    }
}
