package unnamed;

import java.util.LinkedHashSet;

public final class ef extends LinkedHashSet<String> {
    public ef(int capacity) {
        super(capacity);
    }
}
