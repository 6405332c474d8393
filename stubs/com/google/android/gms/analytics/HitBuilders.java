// Stand-in for Google Analytics' HitBuilders: builds a hit as a map keyed by the Measurement
// Protocol parameter names ("&t" hit type, "&ec"/"&ea"/"&el" event category/action/label,
// "&exd"/"&exf" exception description/fatal).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders
{
    public static class EventBuilder
    {
        private final Map<String, String> hit = new HashMap<>();

        public EventBuilder()
        {
            hit.put("&t", "event");
        }

        public EventBuilder setCategory(String category)
        {
            hit.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action)
        {
            hit.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label)
        {
            hit.put("&el", label);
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
            hit.put("&t", "exception");
        }

        public ExceptionBuilder setDescription(String description)
        {
            hit.put("&exd", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal)
        {
            hit.put("&exf", fatal ? "1" : "0");
            return this;
        }

        public Map<String, String> build()
        {
            return new HashMap<>(hit);
        }
    }
}
