package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/**
 * Stand-in for Coder's handler of Integrate events (Coder is not available).
 */
public interface CoderEventHandler {
	boolean support(IntegrateEvent integrateEvent);

	void handle(IntegrateInstance instance, IntegrateEvent integrateEvent);
}
