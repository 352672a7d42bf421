/*
 * Forwards compilation events to OSGi event listeners. support accepts only CompilationEvent
 * instances, and handle wraps the instance and the event in a CoderIntegrateEvent and posts it
 * through the injected EventAdmin.
 */
package io.toro.coder.groovy.core;

import com.google.common.collect.ImmutableMap;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.CompilationEvent;
import io.toro.integrate.core.event.IntegrateEvent;

import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventAdmin;

/**
 * 
 * Translate from {@link IntegrateEvent}s to Coder-compliant events and post the
 * latter.
 *
 */
@Component
public class CompilationEventHandler implements CoderEventHandler {
	@Reference
	private EventAdmin eventAdmin;

	@Override
	public boolean support(IntegrateEvent integrateEvent) {
		// instanceof is false for null, so a null event is never reported as supported.
		return integrateEvent instanceof CompilationEvent;
	}

	@Override
	public void handle(IntegrateInstance instance, IntegrateEvent integrateEvent) {
		// postEvent delivers asynchronously; subscribers to this topic read the wrapper from the
		// "data" property.
		eventAdmin.postEvent(new Event("coder/integrate/compiled",
				ImmutableMap.of("data", new CoderIntegrateEvent(instance, integrateEvent))));
	}
}
