/*
 * Exposes a Typesafe Config tree to Spring's environment as a property source, reading each
 * property name as a config path.
 */
package com.torrotro.deployit.spring;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;

import org.springframework.core.env.PropertySource;

public class HoconConfigPropertySource extends PropertySource<Config> {
    @Override
    public Object getProperty(String name) {
        try {
            return source.hasPath(name) ? source.getAnyRef(name) : null;
        } catch (ConfigException.BadPath ex) {
            return null;
        }
    }

    public HoconConfigPropertySource(String name, Config source) {
        super(name, source);
    }
}
