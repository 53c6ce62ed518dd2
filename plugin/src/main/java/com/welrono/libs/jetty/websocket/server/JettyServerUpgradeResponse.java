package com.welrono.libs.jetty.websocket.server;

import com.welrono.libs.jetty.websocket.api.ExtensionConfig;
import com.welrono.libs.jetty.websocket.api.UpgradeResponse;

import java.io.IOException;
import java.util.List;

/**
 * Upgrade response as seen by a server-side creator. Handshake headers (Upgrade, Connection,
 * Sec-WebSocket-Accept, Sec-WebSocket-Extensions, Sec-WebSocket-Protocol) are left to the
 * implementation; the sub-protocol and extensions go through their own setters. Error and
 * forbidden replies can only be sent before the response is committed, so check isCommitted()
 * first. A committed response is the reliable sign that the status line has already gone out.
 */
public interface JettyServerUpgradeResponse extends UpgradeResponse
{
    /**
     * Add HTTP Response Header(s) to the HTTP Upgrade Response.
     * <p>
     * Note: Not all headers are allowed to be set. Headers like {@code Upgrade},
     * {@code Connection}, {@code Sec-WebSocket-Accept}, {@code Sec-WebSocket-Extensions},
     * {@code Sec-WebSocket-Protocol} are managed by the internal implementation, and cannot be set
     *
     * @param name the header name
     * @param value the header value
     */
    void addHeader(String name, String value);

    /**
     * Set HTTP Response Header.  Overrides any existing header of the same name.
     * <p>
     * Caution: this can overwrite the headers necessary for the websocket handshake.
     * <p>
     * Headers like {@code Upgrade}, {@code Connection}, {@code Sec-WebSocket-Accept},
     * {@code Sec-WebSocket-Extensions}, {@code Sec-WebSocket-Protocol} are managed by
     * the internal implementation, and cannot be set.
     *
     * @param name the header name to set
     * @param value the value to set
     */
    void setHeader(String name, String value);

    /**
     * Set HTTP Response Header.  Overrides any existing header of the same name.
     * <p>
     * Caution: this can overwrite the headers necessary for the websocket handshake.
     * <p>
     * Headers like {@code Upgrade}, {@code Connection}, {@code Sec-WebSocket-Accept},
     * {@code Sec-WebSocket-Extensions}, {@code Sec-WebSocket-Protocol} are managed by
     * the internal implementation, and cannot be set.
     * <p>
     * Note: All values in the Headers Map are String or List-of-String.
     *
     * @param name the header name to set
     * @param values the list of values to set
     */
    void setHeader(String name, List<String> values);

    /**
     * Respond with a Forbidden response, and end the socket connection.
     * <p>
     * Note: If the response is committed, it is too late to send this response.
     *
     * @param message the text to utilize in the status line (response line).
     * @throws IOException if unable to send the response
     */
    void sendForbidden(String message) throws IOException;

    /**
     * Respond with a HTTP Error response, and end the socket connection.
     * <p>
     * The status code must be a valid HTTP response (4xx and 5xx only.)
     * <p>
     * Note: If the response is committed, it is too late to send this response.
     *
     * @param statusCode the status code to use
     * @param message the reason string to utilize in the status line (response line).
     * @throws IOException if unable to send the response
     */
    void sendError(int statusCode, String message) throws IOException;

    /**
     * Set the Accepted WebSocket Protocol selected
     *
     * @param protocol the accepted WebSocket protocol (or null for no protocol)
     */
    void setAcceptedSubProtocol(String protocol);

    /**
     * Set the list of negotiated Extensions.
     *
     * @param extensions the list of negotiated extensions to reply back with.
     */
    void setExtensions(List<ExtensionConfig> extensions);

    /**
     * Set the HTTP Response status code.
     *
     * @param statusCode the status code to use
     */
    void setStatusCode(int statusCode);

    /**
     * Test if response "has been commited to HTTP" yet.
     * <p>
     * This method is a better way to detect if the status code is a "101" or not.
     *
     * @return true if the response headers have been sent back to the client.
     */
    boolean isCommitted();
}
