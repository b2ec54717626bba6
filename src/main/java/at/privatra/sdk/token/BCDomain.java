package at.privatra.sdk.token;

import android.content.Context;

/**
 * The back-end domain of the app: BCE is the default, BCN a dedicated one whose base endpoint
 * replaces the environment's in the hosts.
 */
public enum BCDomain {
    BCE,
    BCN;

    protected String getBaseEndpoint(Context context, BCTokenManager.Environment environment) {
        if (this == BCE) {
            return environment.getBaseEndpoint(context);
        }
        switch (environment) {
            case SANDBOX:
                return context.getString(R.string.privatra_sdk_token_bcn_base_endpoint_sandbox);
            case STAGING:
                return context.getString(R.string.privatra_sdk_token_bcn_base_endpoint_staging);
            default:
                return context.getString(R.string.privatra_sdk_token_bcn_base_endpoint_production);
        }
    }
}
