package com.welrono.libs.jetty.websocket.server;

/**
 * Interface for allowing a user the ability to control creation of WebSockets as they are being upgraded.
 */
public interface JettyWebSocketCreator
{
    /**
     * Called when a new WebSocket is about to be created, and to allow the {@link JettyWebSocketCreator} to
     * decide if it wants to create a websocket, and if so what kind.
     * <p>
     * If the {@link JettyWebSocketCreator} does not want to create a socket it can return {@code null} and
     * send an HTTP error on the resp object. The upgrade will be aborted in this case.
     *
     * @param req the request being upgraded
     * @param resp the response once the upgrade is completed.
     * @return the websocket object, or null if not valid.
     */
    Object createWebSocket(JettyServerUpgradeRequest req, JettyServerUpgradeResponse resp);
}
