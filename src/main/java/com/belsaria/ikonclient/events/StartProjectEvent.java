/*
 * Event carrying one long id, that of the project to start.
 */
package com.belsaria.ikonclient.events;

public class StartProjectEvent {
    public final long id;

    public StartProjectEvent(long id) {
        this.id = id;
    }
}
