/*
 * Marker event with no fields; its type alone carries the meaning.
 */
package com.belsaria.ikonclient.events;

public class ClearArchivesEvent {
}
