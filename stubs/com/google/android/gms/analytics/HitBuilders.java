// Stand-in for Google Analytics' HitBuilders: builds a hit as a map keyed by plain names ("type";
// "category", "action", "label" of an event; "description", "fatal" of an exception).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Hits are keyed by plain names such as category and action here, while Google Analytics keys real
 * hits by its own measurement protocol parameter names.
 */
public class HitBuilders
{
    public static class EventBuilder
    {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder()
        {
            hit.put("type", "event");
        }

        public EventBuilder setCategory(String category)
        {
            hit.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            hit.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label)
        {
            hit.put("label", label);
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<>(hit);
        }
    }

    public static class ExceptionBuilder
    {
        private final Map<String, String> hit = new HashMap<>();

        public ExceptionBuilder()
        {
            hit.put("type", "exception");
        }

        public ExceptionBuilder setDescription(String description)
        {
            hit.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal)
        {
            hit.put("fatal", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<>(hit);
        }
    }
}
