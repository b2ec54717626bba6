package at.privatra.sdk.token;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/*
  This is a helper class to parse a JWT token and retrieve its parts.
 */
class JwtParser {
    private JwtHeader payload;

    // parse the JWT token and initialize the payload attribute
    protected JwtParser(final String jwt) throws JwtFormatException {
        parse(jwt);
    }

    private void parse(final String jwt) throws JwtFormatException {
        // expected format (JWS, JSON Web Signature):
        //      BASE64URL(UTF8(JWS Protected Header)) '.'
        //      BASE64URL(JWS Payload) '.'
        //      BASE64URL(JWS Signature)

        String[] parts = jwt.split("\\.");

        if (parts.length != 3) {
            throw new JwtFormatException("Invalid number of token parts.");
        }

        try {
            String headerJson = new String(Base64.decode(parts[0],android.util.Base64.URL_SAFE), StandardCharsets.UTF_8);
            if (!(headerJson.startsWith("{") && headerJson.endsWith("}"))) {
                throw new JwtFormatException("The header json string doesn't have a valid JSON format.");
            }

            JSONObject headerObj = new JSONObject(headerJson);
            String alg = "";
            String typ = "";
            if (!headerObj.isNull("")) {
                alg = headerObj.getString("");
            }
            if (!headerObj.isNull("")) {
                typ = headerObj.getString("");
            }

            String payloadJson = new String(Base64.decode(parts[1],android.util.Base64.URL_SAFE), StandardCharsets.UTF_8);
            payload = new JwtHeader(payloadJson);
        } catch (JSONException ex) {
            throw new JwtFormatException("Failed to decode JWT header and/or payload.");
        }

        // Parse signature - not in use for now
        String JwtHeaderAndPayloadPart = String.format("", parts[0], parts[1]);
        byte[] jwtHeaderPayloadBytes = JwtHeaderAndPayloadPart.getBytes(StandardCharsets.UTF_8);
        byte[] signatureBytes = Base64.decode(parts[2],android.util.Base64.URL_SAFE);
    }

    protected JwtHeader getPayload() {
        return payload;
    }

}
