package com.torrotro.deployit.plugin.api.udm.artifact;

import java.util.HashMap;
import java.util.Map;

/**
 * A deployment artifact: an id and named properties. The properties an artifact type declares are
 * present from the start, even without a value.
 */
public class Artifact {
    private final String id;
    private final Map<String, Object> properties = new HashMap<>();

    public Artifact(String id, String... declaredProperties) {
        this.id = id;
        for (String name : declaredProperties) {
            properties.put(name, null);
        }
    }

    public String getId() {
        return id;
    }

    public boolean hasProperty(String name) {
        return properties.containsKey(name);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }
}
