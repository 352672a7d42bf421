/*
 * Runs as an Eclipse application that calls GroovyProjectSupport in host order and prints the
 * results. participate fills the natures and builders of a new description, and afterCreation then
 * runs on the created project. update runs on three existing projects, and
 * ensureGetSharedScriptFile is called repeatedly. Last, the CoderEventHandler service receives two
 * events, and the run waits for the forwarded one to arrive on an OSGi event topic.
 */
package io.toro.coder.groovy.example;

import io.toro.coder.groovy.core.GroovyProjectSupport;
import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.CompilationEvent;
import io.toro.integrate.core.event.IntegrateEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Plays the host's part (Coder is not available): drives the Groovy plug-in the
 * way Coder does, on a fresh workspace, and prints what it did.
 */
public class Example implements IApplication {
	private final GroovyProjectSupport support = new GroovyProjectSupport();

	@Override
	public Object start(IApplicationContext context) throws Exception {
		IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription("demo");
		List<String> natures = new ArrayList<>();
		List<ICommand> commands = new ArrayList<>();
		// participate only adds to the two lists, so they must be copied into the description
		// before create applies it to the new project.
		support.participate(desc, natures, commands);
		desc.setNatureIds(natures.toArray(new String[0]));
		desc.setBuildSpec(commands.toArray(new ICommand[0]));
		IProject demo = create(desc);
		support.afterCreation(demo, null);
		print(demo);
		System.out.println("default VM: " + JavaRuntime.getDefaultVMInstall().getId() + ", "
				+ JavaRuntime.getDefaultVMInstall().getName());

		desc = ResourcesPlugin.getWorkspace().newProjectDescription("java");
		desc.setNatureIds(new String[] { JavaCore.NATURE_ID });
		// plain has no natures and no builders; it is created here, before java, which is only
		// created when the list below is built.
		IProject plain = create(ResourcesPlugin.getWorkspace().newProjectDescription("plain"));
		// Updates run in the order java, plain, demo; demo has already been through participate
		// and afterCreation.
		for (IProject project : List.of(create(desc), plain, demo)) {
			support.update(project, null);
			print(project);
		}

		// first is asked for twice, so the output shows what a repeat call resolves to.
		for (String name : List.of("first", "second", "first")) {
			System.out.println("script: " + GroovyProjectSupport.ensureGetSharedScriptFile(demo, name).getFullPath());
		}

		BundleContext bundleContext = FrameworkUtil.getBundle(getClass()).getBundleContext();
		CountDownLatch received = new CountDownLatch(1);
		// The listener is registered before handle is called, so a forwarded event is not posted
		// before anything listens on the topic.
		bundleContext.registerService(EventHandler.class, event -> {
			CoderIntegrateEvent data = (CoderIntegrateEvent) event.getProperty("data");
			System.out.println(event.getTopic() + ": " + data.getInstance() + ", " + data.getEvent());
			received.countDown();
		}, FrameworkUtil.asDictionary(Map.of(EventConstants.EVENT_TOPIC, "coder/integrate/compiled")));
		CoderEventHandler handler = bundleContext.getService(bundleContext.getServiceReference(CoderEventHandler.class));
		IntegrateInstance instance = new IntegrateInstance() {
		};
		// The anonymous IntegrateEvent is not a CompilationEvent, and handle is called only for
		// events that support accepts.
		for (IntegrateEvent event : List.of(new CompilationEvent(), new IntegrateEvent() {
		})) {
			System.out.println("support(" + event + "): " + handler.support(event));
			if (handler.support(event)) {
				handler.handle(instance, event);
			}
		}
		// The await result is ignored, so after ten seconds without an event the run still returns
		// EXIT_OK.
		received.await(10, TimeUnit.SECONDS);
		return EXIT_OK;
	}

	/**
	 * IProject.create throws CoreException if the name is already taken, so the run needs a
	 * workspace without demo, java or plain.
	 */
	private IProject create(IProjectDescription desc) throws Exception {
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(desc.getName());
		project.create(desc, null);
		project.open(null);
		return project;
	}

	/**
	 * Reads the first build command, so the build spec must not be empty; every call here comes
	 * after participate or update.
	 */
	private void print(IProject project) throws Exception {
		System.out.println(project.getName() + ": " + Arrays.toString(project.getDescription().getNatureIds()) + ", "
				+ project.getDescription().getBuildSpec()[0].getBuilderName() + ", " + JavaCore.create(project).getOutputLocation());
		Arrays.stream(JavaCore.create(project).getRawClasspath()).forEach(entry -> System.out.println("  " + entry));
	}

	@Override
	public void stop() {
	}
}
