/*
 * A final MessageBase with an empty constructor and one built from an existing MessageBase.
 */
package unnamed;

public final class DefaultMessage extends MessageBase {

    public DefaultMessage() {
    }

    public DefaultMessage(MessageBase messageBase) {
        super(messageBase);
    }
}
