// Stand-in for the Phoenix channels client (JavaPhoenixChannels, repackaged), which no registry serves: a small
// client on OkHttp's WebSocket with org.json payloads that speaks the Phoenix JSON frames ({"topic","event","payload","ref"}).
package at.privatra.sdk.token.libraries.org.phoenixframework.channels;

public interface Lib__ISocketOpenCallback {
    void onOpen();
}
