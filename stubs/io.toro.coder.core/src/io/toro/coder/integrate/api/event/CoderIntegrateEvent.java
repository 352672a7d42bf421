package io.toro.coder.integrate.api.event;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.integrate.core.event.IntegrateEvent;

/**
 * Stand-in for Coder's event data (Coder is not available): an Integrate event
 * and the instance it came from.
 */
public class CoderIntegrateEvent {
	private final IntegrateInstance instance;
	private final IntegrateEvent event;

	public CoderIntegrateEvent(IntegrateInstance instance, IntegrateEvent event) {
		this.instance = instance;
		this.event = event;
	}

	public IntegrateInstance getInstance() {
		return instance;
	}

	public IntegrateEvent getEvent() {
		return event;
	}
}
