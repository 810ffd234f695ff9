package unnamed;

/** Supplies the builder of the message types it supports. */
public interface MessageFactory {
    boolean supports(Class messageType);

    MessageBuilder getFactory(Class messageType);
}
