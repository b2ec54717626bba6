package at.privatra.sdk.token;

/**
 * A JSON message that writes itself back: getMessageType builds its JSON text.
 */
abstract class BCJsonSerializable extends JsonMessageHandler {

    String toJson() {
        return getMessageType();
    }
}
