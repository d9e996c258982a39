package com.privenex.automaticscroll.events;

/**
 * Posted (sticky) when a language or theme change restarts the app's screens.
 */
public class RestartAppEvent {
    public RestartAppEvent() {
    }
}
