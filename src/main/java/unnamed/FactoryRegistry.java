/*
 * Puts several MessageFactory objects behind one. Each question goes to the first factory, in
 * array order, that supports the message type.
 */
package unnamed;

public final class FactoryRegistry implements MessageFactory {
    /**
     * Searched front to back, so when two factories support the same type, the earlier one
     * answers.
     */
    public MessageFactory[] factories;

    @Override
    public final boolean supports(Class messageType) {
        for (MessageFactory factory : this.factories) {
            if (factory.supports(messageType)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final MessageBuilder getFactory(Class messageType) {
        for (MessageFactory factory : factories) {
            if (factory.supports(messageType)) {
                return factory.getFactory(messageType);
            }
        }

        // Reached only when no factory supports the type; the failure message names the type's
        // class.
        ActivityCallback.fail("No factory is available for message type: " + messageType.getName());

        return null;
    }
}
