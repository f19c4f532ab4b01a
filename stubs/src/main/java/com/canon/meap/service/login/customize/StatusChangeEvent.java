// Stand-in for the printer platform's API, which can't be had here: only what the bundle calls.
package com.canon.meap.service.login.customize;

/**
 * The platform's start and stop of the login application: "STATUS_STARTED" or "STATUS_STOP".
 */
public class StatusChangeEvent {
    private final String eventType;

    public StatusChangeEvent(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return eventType;
    }
}
