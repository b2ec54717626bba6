/*
 * Parses a JWT header JSON string into a key-to-value map: text not starting with "{" and ending
 * with "}" raises JwtFormatException, then every top-level key is copied, and getValue returns
 * null for keys that are absent.
 */
package at.privatra.sdk.token;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class JwtHeader {

	private Map<String, Object> values;

	protected JwtHeader(String json) throws JSONException, JwtFormatException {
		if ((!json.startsWith("{")) || (!json.endsWith("}"))) {
			throw new JwtFormatException("The header json string doesn't have a valid JSON format.");
		}

		values = new HashMap<>();

		JSONObject jsonObject = new JSONObject(json);
		Iterator<String> it = jsonObject.keys();
		while(it.hasNext()) {
			String key = it.next();
			values.put(key, jsonObject.get(key));
		}
	}

	protected Object getValue(String key) {
		return values.get(key);
	}
}
