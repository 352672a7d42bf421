package io.toro.integrate.core.event;

/**
 * Stand-in for the Integrate core API's compilation event (the Integrate core API jar is not served).
 */
public class CompilationEvent implements IntegrateEvent {
}
