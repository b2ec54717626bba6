/*
 * Wraps a token-list callback. On success it passes on the tokens the manager's token core holds
 * when the result arrives, and it forwards errors unchanged.
 */
package at.privatra.sdk.token;

import java.util.List;

class TokenResultForwarder implements BCTokenManager.BCTokenResultCallback<List<BCToken>> {

    final TokenManagerImpl manager;
    final BCTokenManager.BCTokenResultCallback<List<BCToken>> callback;

    TokenResultForwarder(TokenManagerImpl manager, BCTokenManager.BCTokenResultCallback<List<BCToken>> callback) {
        this.manager = manager;
        this.callback = callback;
    }

    @Override
    public void onResult(List<BCToken> bcToken) {
        // Forwards the tokens currently held by the manager, not the received list
        callback.onResult(TokenManagerImpl.getTokenCore(manager).getTokens());
    }

    /**
     * Errors reach the wrapped callback directly, without any lookup on the manager.
     */
    @Override
    public void onError(BCTokenException exception) {
        callback.onError(exception);
    }
}
