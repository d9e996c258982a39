package com.privenex.automaticscroll.events;

/**
 * Posted when the stored target apps may have changed, so the list reloads.
 */
public class PerAppListChangeddEvent {
    public PerAppListChangeddEvent() {
    }
}
