/*
 * Reads a certificate and its identifier from a REST response body after JwtResponse has handled
 * the same response; both fields stay null when the body is null or when the key is missing or
 * JSON null, and a malformed body throws JSONException from the constructor.
 */
package at.privatra.sdk.token;

import at.privatra.sdk.core.network.BCRestResponse;

import org.json.JSONException;
import org.json.JSONObject;

class CertificateResponse extends JwtResponse {

	private String certUuid;
	private String certificate;

	protected CertificateResponse(BCRestResponse response) throws JSONException {
		super(response);
		if (response.getResponseBody() != null) {
			JSONObject json = new JSONObject(response.getResponseBody());
			if (!json.isNull("cert_uuid")) {
				this.certUuid = json.getString("cert_uuid");
			}
			if (!json.isNull("sdk_host_verification")) {
				json.getString("sdk_host_verification");
			}
			if (!json.isNull("cert")) {
				this.certificate = json.getString("cert");
			}
		}
	}

	protected String getCertificate() {
		return certificate;
	}

	protected String getCertUuid() {
		return certUuid;
	}

}
