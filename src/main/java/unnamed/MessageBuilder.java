package unnamed;

/** Builds messages of one type. */
public interface MessageBuilder {
    Object build();
}
