package unnamed;

import java.util.HashMap;
import java.util.Map;

/** A registry of message extensions by name; the copy constructor takes over another's entries. */
public class MessageBase {
    private final Map<String, Object> extensions;

    public MessageBase() {
        this.extensions = new HashMap<>();
    }

    public MessageBase(MessageBase other) {
        this.extensions = new HashMap<>(other.extensions);
    }

    public final void add(String name, Object extension) {
        extensions.put(name, extension);
    }

    public final Object find(String name) {
        return extensions.get(name);
    }
}
