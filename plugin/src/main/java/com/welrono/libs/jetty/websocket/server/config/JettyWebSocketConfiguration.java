/*
 * Adds a web app configuration step that is ordered after the web.xml, META-INF, WEB-INF and
 * fragment configurations and before the annotation and web app configurations. It also sets class
 * visibility so the web app can see the WebSocket API, server and servlet packages, while the
 * server-internal and server-config packages stay hidden from it.
 */
package com.welrono.libs.jetty.websocket.server.config;

import com.welrono.libs.jetty.webapp.AbstractConfiguration;
import com.welrono.libs.jetty.webapp.FragmentConfiguration;
import com.welrono.libs.jetty.webapp.MetaInfConfiguration;
import com.welrono.libs.jetty.webapp.WebAppConfiguration;
import com.welrono.libs.jetty.webapp.WebInfConfiguration;
import com.welrono.libs.jetty.webapp.WebXmlConfiguration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A web app configuration that exposes the WebSocket API, server and servlet classes to the web app.
 */
public class JettyWebSocketConfiguration extends AbstractConfiguration
{
    private static final Logger LOG = LoggerFactory.getLogger(JettyWebSocketConfiguration.class);

    public JettyWebSocketConfiguration()
    {
        addDependencies(WebXmlConfiguration.class, MetaInfConfiguration.class, WebInfConfiguration.class, FragmentConfiguration.class);
        // The annotation configuration is named by a string rather than a class literal, so this
        // class has no compile-time reference to it.
        addDependents("com.welrono.libs.jetty.annotations.AnnotationConfiguration", WebAppConfiguration.class.getName());

        protectAndExpose("com.welrono.libs.jetty.websocket.api.");
        protectAndExpose("com.welrono.libs.jetty.websocket.server.");
        protectAndExpose("com.welrono.libs.jetty.websocket.servlet.");
        hide("com.welrono.libs.jetty.server.internal.");
        hide("com.welrono.libs.jetty.server.config.");
    }
}
