package io.toro.integrate.core.event;

/**
 * Stand-in for the Integrate core API's event type (the Integrate core API jar is not served).
 */
public interface IntegrateEvent {
}
