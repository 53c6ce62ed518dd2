package com.welrono.libs.jetty.xml;

/**
 * This interface is intended to provide a factory mechanism whereby {@link ConfigurationProcessor} implementations
 * can be derived from <code>&lt;com.acme.Foo&gt;&lt;set name="bar"&gt; ... </code>
 * style configuration elements.
 */
public interface ConfigurationProcessorFactory
{
    /**
     * @param attr Value of the class attribute that might be handled ("e.g. "com.acme.Foo")
     * @param value Value of the element text/characters
     * @return The configuration to process
     */
    ConfigurationProcessor getConfigurationProcessor(String attr, String value);
}
