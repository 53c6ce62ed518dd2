package com.welrono.libs.jetty.websocket.server;

import com.welrono.libs.jetty.websocket.api.WebSocketBehavior;
import com.welrono.libs.jetty.websocket.api.WebSocketPolicy;

import java.util.Set;

/**
 * Factory for WebSocket component on the server-side.
 */
public interface JettyWebSocketServletFactory extends WebSocketPolicy
{
    /**
     * Add WebSocket mapping with specified {@link JettyWebSocketCreator}.
     *
     * @param pathSpec the pathspec to respond to.
     * @param creator the creator to use.
     */
    void addMapping(String pathSpec, JettyWebSocketCreator creator);

    /**
     * Register a WebSocket POJO class to this factory.
     * <p>
     * Will use any configured {@link JettyWebSocketCreator} for custom POJO creation, if no creator configured, then
     * will use factory configured strategy (good for library defaults) to register a creator for this specific POJO.
     * <p>
     * Note: this must be of annotated class type, listener type, adapter type, or a class extending {@link WebSocketAdapter}
     *
     * @param websocketPojo the websocket class to register
     * @see WebSocket
     * @see WebSocketListener
     */
    void register(Class<?> websocketPojo);

    /**
     * Configure the {@link JettyWebSocketCreator} to use for all WebSocket upgrades from this factory.
     *
     * @param creator the creator to use
     */
    void setCreator(JettyWebSocketCreator creator);

    /**
     * Get the {@link JettyWebSocketCreator} associated with the provided {@code target} path spec.
     *
     * @param target the path spec in use
     * @return the creator for the path spec, or null if none found for that path spec.
     */
    JettyWebSocketCreator getMapping(String target);

    /**
     * Remove WebSocket mapping with specified {@link JettyWebSocketCreator}.
     *
     * @param pathSpec the pathspec to remove.
     * @return true if pathspec removed.
     */
    boolean removeMapping(String pathSpec);

    /**
     * Get the list of available/installed extension names
     *
     * @return the set of extension names
     */
    Set<String> getAvailableExtensionNames();

    /**
     * <p>
     * Gets the behavior this policy uses.
     * </p>
     *
     * @return the behavior to use
     */
    @Override
    default WebSocketBehavior getBehavior()
    {
        // Every factory made through this interface acts as the server end of the connection.
        // Implementations inherit this unless they override it.
        return WebSocketBehavior.SERVER;
    }
}
