/*
 * Builds small JSON strings by concatenation and parses JSON arrays into handler objects.
 * toJsonObject writes map entries in insertion order, quoting plain values and inserting object
 * entries raw. toJsonArray joins each element's getMessageType() text, and parseJsonArray creates
 * one instance of the given class per array element and lets it read its own JSONObject.
 */
package at.privatra.sdk.token;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper class which convert LinkedHashMap to JSONObject string
 */
class BCTokenJsonUtil {

    /**
     * A value plus a flag telling whether it is already JSON text to be inserted without quotes.
     */
    protected static class BCJsonEntry {
        private String value;
        private boolean object;

        protected BCJsonEntry(String value) {
            this.value = value;
            this.object = false;
        }

        protected BCJsonEntry(String value, boolean object) {
            this.value = value;
            this.object = object;
        }

        public String getValue() {
            return this.value;
        }

        public boolean isObject() {
            return this.object;
        }
    }

    /**
     * Keys and plain values are written verbatim between quotes, without escaping, and a null
     * value is written as unquoted null. Example: a→"x", b→("[1]", object), c→null gives
     * {"a":"x","b":[1],"c":null}; an empty map gives {}.
     */
    protected static String toJsonObject(LinkedHashMap<String, BCJsonEntry> map) {

        StringBuilder builder = new StringBuilder();
        builder.append("{");

        boolean firstEntry = true;
        for(Map.Entry<String, BCJsonEntry> entry: map.entrySet()) {
            if(firstEntry) {
                firstEntry = false;
            } else {
                builder.append(",");
            }

            builder.append("\"");
            builder.append(entry.getKey());
            builder.append("\":");
            BCJsonEntry jsonEntry = entry.getValue();

            if(!jsonEntry.isObject() && jsonEntry.value!= null) {
                builder.append("\"");
            }
            builder.append(jsonEntry.getValue());
            if(!jsonEntry.isObject() && jsonEntry.value!= null) {
                builder.append("\"");
            }
        }

        builder.append("}");

        return builder.toString();
    }

    /**
     * Each getMessageType() result is appended unquoted, so it must already be valid JSON text; an
     * empty list gives [].
     */
    protected static <T extends JsonMessageHandler> String toJsonArray(LinkedList<T> messages) {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        boolean firstEntry = true;

        for(T message: messages) {
            if(firstEntry) {
                firstEntry = false;
            } else {
                builder.append(",");
            }

            builder.append(message.getMessageType());
        }

        builder.append("]");
        return builder.toString();
    }

    /**
     * Each element must be a JSON object, and the class needs an accessible no-argument
     * constructor for newInstance. A failure on any element throws BCTokenJsonException, so no
     * partial list is returned.
     */
    protected static <T extends JsonMessageHandler> LinkedList<T> parseJsonArray(Class<T> type, String data) throws BCTokenJsonException {

        try {
            LinkedList<T> entries = new LinkedList<T>();
            JSONArray array = new JSONArray(data);
            for (int i = 0; i < array.length(); i++){
                // Each element is turned back into text and parsed again as a JSONObject; an
                // element that is not an object fails here.
                String entry = array.get(i).toString();
                JsonMessageHandler object = type.newInstance();
                JSONObject json = new JSONObject(entry);
                object.handlePayload(json);
                entries.add((T)object);
            }

            return entries;
        } catch (Exception e) {
            throw new BCTokenJsonException("Failed to parse json array.", e);
        }
    }
}
