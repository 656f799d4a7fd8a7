/*
 * Marker event without data; receivers react to its type alone.
 */
package com.belsaria.ikonclient.events;

public class InstallCertificationAuthorityEvent {
}
