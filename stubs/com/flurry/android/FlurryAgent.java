package com.flurry.android;

/**
 * Stand-in for the Flurry analytics SDK: there is no analytics service here, so events are kept
 * in memory in the order they were logged.
 */
public final class FlurryAgent {
    public static final java.util.List<String> events = new java.util.ArrayList<>();

    private FlurryAgent() {}

    public static void logEvent(String eventId) {
        events.add(eventId);
    }
}
