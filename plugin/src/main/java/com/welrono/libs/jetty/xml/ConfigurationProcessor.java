package com.welrono.libs.jetty.xml;

import com.welrono.libs.jetty.util.resource.Resource;

/**
 * A processor during a {@link XmlConfiguration}.
 * A ConfigurationProcessor depends on the occurence of text similar to an XML element.
 * Created by a {@link ConfigurationProcessorFactory}
 */
public interface ConfigurationProcessor
{
    /**
     * Set up the ConfigurationProcessor.
     *
     * @param resource the XML resource being processed.
     * @param element the {@link com.welrono.libs.jetty.xml.XmlParser} node that owns this configuration processor.
     * @param configuration the {@link XmlConfiguration} that holds the id map.
     */
    void init(Resource resource, XmlParser.Node element, XmlConfiguration configuration);

    /**
     * Configure the owner of the ConfigurationProcessor.
     *
     * @param obj the object to configure
     * @return the configured object
     * @throws Exception if unable to process object
     */
    Object configure(Object obj) throws Exception;

    /**
     * Force configuration even if not an explicit item.
     *
     * @return the configured class
     * @throws Exception if unable to process object
     */
    Object configure() throws Exception;
}
