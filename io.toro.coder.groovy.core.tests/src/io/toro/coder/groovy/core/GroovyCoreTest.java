/*
 * JUnit tests that run GroovyProjectSupport against the live workspace and the registered OSGi
 * services. create builds an open project and calls participate only when asked to.
 * assertGroovyProject is the shared check of a finished project: its natures, first builder,
 * output folder and exact classpath. Every test uses its own project names, because all of them
 * share one workspace.
 */
package io.toro.coder.groovy.core;

import static org.junit.jupiter.api.Assertions.*;

import io.toro.coder.integrate.api.IntegrateInstance;
import io.toro.coder.integrate.api.event.CoderEventHandler;
import io.toro.coder.integrate.api.event.CoderIntegrateEvent;
import io.toro.integrate.core.event.CompilationEvent;
import io.toro.integrate.core.event.IntegrateEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.VMDefinitionsContainer;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

public class GroovyCoreTest {
	private final GroovyProjectSupport support = new GroovyProjectSupport();

	/**
	 * With groovy false, the natures are exactly those passed in and the build spec is empty,
	 * which gives update an unfinished project.
	 */
	private IProject create(String name, boolean groovy, String... natures) throws CoreException {
		IProjectDescription desc = ResourcesPlugin.getWorkspace().newProjectDescription(name);
		List<String> natureList = new ArrayList<>(Arrays.asList(natures));
		List<ICommand> commands = new ArrayList<>();
		if (groovy) {
			support.participate(desc, natureList, commands);
		}
		desc.setNatureIds(natureList.toArray(new String[0]));
		desc.setBuildSpec(commands.toArray(new ICommand[0]));
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(desc, null);
		project.open(null);
		return project;
	}

	/**
	 * Returns the Java view of the project, so callers can check or change its classpath further.
	 */
	private IJavaProject assertGroovyProject(IProject project) throws CoreException {
		IProjectDescription desc = project.getDescription();
		// The natures are sorted because their order is not fixed, so the expected list must
		// itself be in sorted order.
		assertEquals(List.of(JavaCore.NATURE_ID, GroovyProjectSupport.GROOVY_NATURE),
				Arrays.stream(desc.getNatureIds()).sorted().toList());
		assertEquals(JavaCore.BUILDER_ID, desc.getBuildSpec()[0].getBuilderName());
		IJavaProject javaProject = JavaCore.create(project);
		assertEquals(project.getFullPath().append(".bin"), javaProject.getOutputLocation());
		IClasspathEntry[] entries = javaProject.getRawClasspath();
		assertEquals(List.of(GroovyProjectSupport.LIB_JRE, "GROOVY_SUPPORT", "GROOVY_DSL_SUPPORT"),
				Arrays.stream(entries).limit(3).map(e -> e.getPath().toString()).toList());
		// The fourth entry must point to a file that exists on disk; its first extra attribute
		// must be a javadoc location.
		assertTrue(entries[3].getPath().toFile().isFile());
		assertEquals("javadoc_location=https://javadocs.vendor.example/integrate/3.2.0",
				entries[3].getExtraAttributes()[0].toString());
		// Checking exactly four entries means that a repeated setup that added duplicates would
		// fail here.
		assertEquals(4, entries.length);
		return javaProject;
	}

	@Test
	public void setsUpNewProjectAndRegistersDefaultVmOnce() throws Exception {
		IProject project = create("newGroovy", true);
		support.afterCreation(project, null);
		assertGroovyProject(project);
		// afterCreation runs a second time, so the check below can show that the VM is not
		// registered twice.
		support.afterCreation(project, null);

		VMDefinitionsContainer vms = new VMDefinitionsContainer();
		// The stored VM definitions XML is parsed, and exactly one VM with the plug-in's id must
		// be present, named Default.
		String xml = InstanceScope.INSTANCE.getNode("org.eclipse.jdt.launching").get(JavaRuntime.PREF_VM_XML, "");
		VMDefinitionsContainer.parseXMLIntoContainer(new ByteArrayInputStream(xml.getBytes()), vms);
		assertEquals(List.of("Default"), vms.getVMList().stream()
				.filter(vm -> vm.getId().equals("io.toro.coder.groovy.core.defaultJreVm")).map(IVMInstall::getName).toList());
	}

	@Test
	public void updateCompletesJavaAndPlainProjectsAndLeavesGroovyProjectAlone() throws Exception {
		// Both projects are created before either is updated; one has only the Java nature and the
		// other has none.
		for (IProject project : List.of(create("javaOnly", false, JavaCore.NATURE_ID), create("plain", false))) {
			support.update(project, null);
			assertGroovyProject(project);
		}

		IProject upToDate = create("upToDate", true);
		support.afterCreation(upToDate, null);
		IJavaProject javaProject = assertGroovyProject(upToDate);
		// copyOf pads the array to five, leaving index 4 null until a source entry for the project
		// root fills it.
		IClasspathEntry[] entries = Arrays.copyOf(javaProject.getRawClasspath(), 5);
		entries[4] = JavaCore.newSourceEntry(upToDate.getFullPath());
		javaProject.setRawClasspath(entries, null);
		support.update(upToDate, null);
		// update must leave an already complete classpath as it is, extra entry and order
		// included.
		assertArrayEquals(entries, javaProject.getRawClasspath());
	}

	@Test
	public void sharedScriptFileIsCreatedOnceAndKept() throws Exception {
		IProject project = create("scripts", false);
		IFile file = GroovyProjectSupport.ensureGetSharedScriptFile(project, "shared");
		// The file goes under the project's .bin folder even though the project has no Groovy
		// setup.
		assertEquals("/scripts/.bin/shared.groovy", file.getFullPath().toString());
		assertEquals(0, file.getContents().readAllBytes().length);
		file.setContents(new ByteArrayInputStream("x".getBytes()), true, false, null);
		// The second call returns the file with the edited content, so an existing file is not
		// recreated.
		assertEquals("x", new String(GroovyProjectSupport.ensureGetSharedScriptFile(project, "shared")
				.getContents().readAllBytes()));

		project.close(null);
		// On a closed project the method returns null.
		assertNull(GroovyProjectSupport.ensureGetSharedScriptFile(project, "shared"));
	}

	@Test
	public void forwardsOnlyCompilationEvents() throws Exception {
		BundleContext context = FrameworkUtil.getBundle(getClass()).getBundleContext();
		CoderEventHandler handler = context.getService(context.getServiceReference(CoderEventHandler.class));
		CompilationEvent event = new CompilationEvent();
		assertTrue(handler.support(event));
		assertFalse(handler.support(new IntegrateEvent() {
		}));

		LinkedBlockingQueue<Event> received = new LinkedBlockingQueue<>();
		// Events arrive asynchronously, so they are queued; poll returns null after ten seconds,
		// and the test then fails with a NullPointerException.
		context.registerService(EventHandler.class, received::add,
				FrameworkUtil.asDictionary(Map.of(EventConstants.EVENT_TOPIC, "coder/integrate/compiled")));
		IntegrateInstance instance = new IntegrateInstance() {
		};
		handler.handle(instance, event);
		CoderIntegrateEvent data = (CoderIntegrateEvent) received.poll(10, TimeUnit.SECONDS).getProperty("data");
		// The event carries the same instance and event objects that were passed to handle, not
		// copies.
		assertSame(instance, data.getInstance());
		assertSame(event, data.getEvent());
	}
}
