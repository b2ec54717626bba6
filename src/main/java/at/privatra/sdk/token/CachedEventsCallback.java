/*
 * Replays a batch of queued channel events. The payload's "events" array is reordered by
 * BCTokenWebSocketMappingKt.sortByMetaDataId, and each entry, a two-element array of event type
 * and event object, is routed to the manager's matching dispatch method, the same handlers used
 * for live events.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__Envelope;
import at.privatra.sdk.token.libraries.org.phoenixframework.channels.Lib__IMessageCallback;

import org.json.JSONArray;
import org.json.JSONException;

class CachedEventsCallback implements Lib__IMessageCallback {
    final WebSocketManagerImpl owner;

    CachedEventsCallback(WebSocketManagerImpl owner) {
        this.owner = owner;
    }

    @Override
    public void onMessage(Lib__Envelope envelope) {
        BCLog.d(WebSocketManagerImpl.LOG_TAG, "WebSocket - on cached events: " + envelope.getPayload().toString());
        try {
            final JSONArray payload = envelope.getPayload().getJSONArray("events");
            if (payload == null)
                return;

            final JSONArray sortedArray = BCTokenWebSocketMappingKt.sortByMetaDataId(payload);
            // The whole loop sits inside one try, so a malformed entry (a non-array element, a
            // non-string type or a non-object second element) throws JSONException and skips every
            // entry after it, not just itself.
            for (int i = 0; i < sortedArray.length(); i++) {
                final JSONArray array = sortedArray.getJSONArray(i);
                // Entries with fewer than two elements carry no event object and are skipped; a
                // type not matched below, e.g. ["unknown", {}], is ignored without a log line.
                if (array.length() > 1) {
                    final String type = array.getString(0);
                    if (type.compareTo("charge") == 0) {
                        WebSocketManagerImpl.dispatchChargeNotification(owner, array.getJSONObject(1));
                    } else if (type.compareTo("order") == 0) {
                        WebSocketManagerImpl.dispatchOrderNotification(owner, array.getJSONObject(1));
                    } else if (type.compareTo("notification") == 0) {
                        WebSocketManagerImpl.dispatchNotification(owner, array.getJSONObject(1));
                    } else if (type.compareTo("message") == 0) {
                        WebSocketManagerImpl.dispatchMessageNotification(owner, array.getJSONObject(1));
                    } else if (type.compareTo("token_burned") == 0) {
                        WebSocketManagerImpl.dispatchTokenBurned(owner, array.getJSONObject(1));
                    } else if (type.compareTo("merchant_token_update") == 0) {
                        WebSocketManagerImpl.dispatchMerchantTokenUpdate(owner, array.getJSONObject(1));
                    } else if (type.compareTo("signature") == 0) {
                        WebSocketManagerImpl.dispatchSignatureRequest(owner, array.getJSONObject(1));
                    }
                }
            }


        } catch (JSONException e) {
            BCLog.e(WebSocketManagerImpl.LOG_TAG, "WebSocket - Failed to handle notifications");
        }
    }


}
