// Stand-in for the analytics hit builder: an event hit as a map with the keys "category",
// "action", "label" and "value" (null ones left out).
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {
    private final Map<String, String> map = new LinkedHashMap<String, String>();

    public static MapBuilder createEvent(String category, String action, String label, Long value) {
        MapBuilder builder = new MapBuilder();
        builder.put("category", category);
        builder.put("action", action);
        builder.put("label", label);
        builder.put("value", value == null ? null : value.toString());
        return builder;
    }

    private void put(String key, String value) {
        if (value != null) {
            map.put(key, value);
        }
    }

    public Map<String, String> build() {
        return new LinkedHashMap<String, String>(map);
    }
}
