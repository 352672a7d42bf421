/*
 * Sets up and repairs Groovy projects as Java projects. participate adds the Groovy and Java
 * natures and the Java builder to a description that is still being built, and afterCreation then
 * sets the output folder and rewrites the raw classpath. update re-adds missing natures or builder
 * and, when anything was missing or the core API jar is not on the classpath, saves the
 * description and reruns afterCreation. Both entry points first register the running JRE as the
 * default VM in the JDT launching preferences.
 */
package io.toro.coder.groovy.core;

import com.google.common.net.UrlEscapers;

import io.toro.coder.filesystem.resources.CoderProjectCreationParticipant;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.StandardVMType;
import org.eclipse.jdt.internal.launching.VMDefinitionsContainer;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.VMStandin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Setup Java nature for Groovy projects
 *
 */
public class GroovyProjectSupport implements CoderProjectCreationParticipant {
	private static final Logger logger = LoggerFactory.getLogger(GroovyProjectSupport.class); 
	private static final String INTEGRATE_CORE_API_VERSION = "3.2.0";
	/**
	 * The platform:/plugin URL is turned into a real file location by resolveIntegrateCoreLibFile;
	 * the version constant is spliced into the jar name.
	 */
	private static final String TORO_INTEGRATE_CORE_API_JAR_URL = "platform:/plugin/io.toro.coder.core/lib/toro-integrate-core-api-" + INTEGRATE_CORE_API_VERSION + "-jar-with-dependencies.jar";
	/**
	 * updateInstalledJre registers the running JRE under this ID and skips registration when a VM
	 * with this ID is already persisted.
	 */
	private static final String ID_DEFAULT_JRE_VM = "io.toro.coder.groovy.core.defaultJreVm";
	private static final String ID_STANDARD_VM_TYPE = "org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType";
    /**
     * Serves both as the Java output location and as the home of the shared script files.
     */
    public static final String GROOVY_OUTPUT_FOLDER = ".bin";
    /**
     * Pins the JRE container to the JavaSE-1.8 environment of the standard VM type, whose ID also
     * appears in ID_STANDARD_VM_TYPE.
     */
    public static final String LIB_JRE = "org.eclipse.jdt.launching.JRE_CONTAINER/org.eclipse.jdt.internal.debug.ui.launcher.StandardVMType/JavaSE-1.8";
    public static final String LIB_GROOVY_DSL_SUPPORT = "GROOVY_DSL_SUPPORT";
    public static final String LIB_GROOVY_SUPPORT = "GROOVY_SUPPORT";
    public static final String GROOVY_NATURE = "org.eclipse.jdt.groovy.core.groovyNature";

    /**
     * Only appends to the caller's lists; the description itself is not modified here.
     */
    @Override
    public void participate(IProjectDescription description, List<String> natures, List<ICommand> commands) {
        natures.add(GROOVY_NATURE);
        natures.add(JavaCore.NATURE_ID);

        ICommand cmd = description.newCommand();
        cmd.setBuilderName(JavaCore.BUILDER_ID);
        commands.add(cmd);
    }

    @Override
    public void afterCreation(IProject project, IProgressMonitor monitor) {
        try {
        	// Runs first so that a VM is registered before the classpath that uses the JRE
        	// container is set.
        	updateInstalledJre();
            
            IJavaProject javaProject = JavaCore.create(project);
            IFolder outputFolder = project.getFolder(GROOVY_OUTPUT_FOLDER);
            if (!outputFolder.exists()) {
                outputFolder.create(true, false, monitor);
            }
            // Keeps class output out of the source tree and in the same folder that holds the
            // shared scripts.
            javaProject.setOutputLocation(outputFolder.getFullPath(), monitor);

            List<IClasspathEntry> entries = new ArrayList<>();
            entries.add(JavaCore.newContainerEntry(new Path(LIB_JRE), true));
            entries.add(JavaCore.newContainerEntry(new Path(LIB_GROOVY_SUPPORT), true));
            entries.add(JavaCore.newContainerEntry(new Path(LIB_GROOVY_DSL_SUPPORT), true));
            addLibraries(entries);

            // Replaces the whole raw classpath, so entries added to the project earlier are
            // dropped, not merged.
            javaProject.setRawClasspath(entries.toArray(new IClasspathEntry[0]), monitor);
        } catch (CoreException ex) {
            // Failures are only logged; callers get no signal that the setup is incomplete.
            logger.error("Failed to configure Groovy nature of project " + project.getName(), ex);
        }
    }

    @Override
    public void update(IProject project, IProgressMonitor monitor) {
    	try {
        	updateInstalledJre();
        	
    		IProjectDescription desc = project.getDescription();
    		boolean changed = false;
    		
    		// Update natures
    		LinkedHashSet<String> naturesSet = new LinkedHashSet<>(Arrays.asList(desc.getNatureIds()));
    		// LinkedHashSet keeps the existing order and drops duplicates, so [a, javanature]
    		// becomes [a, javanature, groovyNature].
    		if (!naturesSet.contains(GROOVY_NATURE) || !naturesSet.contains(JavaCore.NATURE_ID)) {
	    		naturesSet.add(GROOVY_NATURE);
	    		naturesSet.add(JavaCore.NATURE_ID);
	    		desc.setNatureIds(naturesSet.toArray(new String[0]));
	    		changed = true;
    		}
    		
    		// Update commands
    		ArrayList<ICommand> commandList = new ArrayList<>(Arrays.asList(desc.getBuildSpec()));
			// allMatch is true on an empty build spec, so a project with no builders also gets the
			// Java builder.
			if (commandList.stream().allMatch(command -> !command.getBuilderName().equals(JavaCore.BUILDER_ID))) {
				// Add Java builder
				ICommand cmd = desc.newCommand();
		        cmd.setBuilderName(JavaCore.BUILDER_ID);
		        commandList.add(cmd);
		        desc.setBuildSpec(commandList.toArray(new ICommand[0]));
		        changed = true;
			}
    		
    		// Update class path
    		IJavaProject javaProject = JavaCore.create(project);
			// When the project has no Java nature yet, the classpath is not checked here; the
			// nature change above already sets changed.
			if (javaProject.exists()) {
				boolean libMissing = true;
				try {
					// Compares against the exact path that addLibraries uses when it builds the
					// library entry.
					IPath libPath = Path.fromOSString(resolveIntegrateCoreLibFile().getPath());
					for (IClasspathEntry classpathEntry : javaProject.getRawClasspath()) {
						if (Objects.equals(libPath, classpathEntry.getPath())) {
							libMissing = false;
							break;
						}
					}
				} catch (IOException ioe) {
		            logger.error("Failed to resolve Integrate core API lib", ioe);
				}
				changed |= libMissing;
			}

    		if (changed) {
                // The description is saved before afterCreation runs, so the Java nature is in
                // place before the classpath is rewritten.
                project.setDescription(desc, monitor);
                afterCreation(project, monitor);
    		}
    	} catch (CoreException ex) {
            logger.error("Failed to update Groovy project", ex);
        }
    }

    /**
     * Returns an existing file untouched or creates it empty; for example, name "util" gives
     * ".bin/util.groovy". Returns null if creation fails.
     */
    public static IFile ensureGetSharedScriptFile(IProject project, String name) {
        try {
            IFolder outputFolder = project.getFolder(GROOVY_OUTPUT_FOLDER);
            if (!outputFolder.exists()) {
                outputFolder.create(true, false, new NullProgressMonitor());
            }

            final IFile scriptFile = outputFolder.getFile(name + "." + GroovyCoreConstants.GROOVY_EXT);
            if (!scriptFile.exists()) {
                // A zero-length stream creates an empty file, and force=true lets creation proceed
                // even if the workspace is out of sync with the file system.
                scriptFile.create(new ByteArrayInputStream(new byte[0]), true, new NullProgressMonitor());
            }
            
            return scriptFile;
        } catch (CoreException ex) {
            logger.error("Failed to create shared script file", ex);
        }
        
        return null;
    }

    /**
     * If the jar cannot be resolved it is left out, but the container entries already in the list
     * are still applied by afterCreation.
     */
    private void addLibraries(List<IClasspathEntry> entries) {
    	try {
    		File lib = resolveIntegrateCoreLibFile();
    		// The version is appended directly to the base URL, so a base given by the system
    		// property must end with a separator.
    		String javadocUrlBase = System.getProperty("integrateJavadocsBaseUrl", "https://javadocs.vendor.example/integrate/");
    		javadocUrlBase += INTEGRATE_CORE_API_VERSION;
    		IClasspathAttribute attr = JavaCore.newClasspathAttribute("javadoc_location", javadocUrlBase);
    		// The entry has no source attachment and is not exported; only the javadoc location
    		// attribute is set.
    		entries.add(JavaCore.newLibraryEntry(Path.fromOSString(lib.getPath()), null, null, null, new IClasspathAttribute[] {attr}, false));
    	} catch (IOException ioe) {
            logger.error("Failed to add toro-integrate-core-api library to classpath", ioe);
    	}
    }

    private File resolveIntegrateCoreLibFile() throws MalformedURLException, IOException {
        // MalformedURLException is a subclass of IOException, so callers handle both through one
        // catch.
        URL url = new URL(TORO_INTEGRATE_CORE_API_JAR_URL);
        url = FileLocator.resolve(url);
        // Escaping turns characters such as spaces into %20 so that URI.create accepts the path,
        // and File(URI) decodes them back. It needs the resolved URL to be a file: URL.
        return new File(URI.create(UrlEscapers.urlFragmentEscaper().escape(url.toString())));
    }

    private void updateInstalledJre() {
    	// Registers the running JRE as the default VM unless it is already in the persisted VM definitions.
    	IEclipsePreferences prefs = InstanceScope.INSTANCE.getNode("org.eclipse.jdt.launching");
        // Without the launching preference node there is nowhere to persist a VM, so nothing is
        // done.
        if (prefs == null) {
        	return;
        }
        
        // Try reading existing VM definitions
        VMDefinitionsContainer vmContainer = new VMDefinitionsContainer();
        try {
        	VMDefinitionsContainer.parseXMLIntoContainer(
        			new ByteArrayInputStream(prefs.get(JavaRuntime.PREF_VM_XML, "").getBytes()), vmContainer);
		} catch (IOException e) {
	        logger.error("Failed to read persisted VMs from preference", e);
		}

        // Registration is done at most once; a VM persisted under ID_DEFAULT_JRE_VM stops any
        // later change.
        if (vmContainer.getVMList().stream().anyMatch(vm -> Objects.equals(ID_DEFAULT_JRE_VM, vm.getId()))) {
        	return;
        }

        try {
        	// The anonymous subclass overrides only getId, so that the type ID matches the
        	// StandardVMType segment of the LIB_JRE path.
        	VMStandin vm = new VMStandin(new StandardVMType() {
				@Override
				public String getId() {
					return ID_STANDARD_VM_TYPE;
				}
        	}, ID_DEFAULT_JRE_VM);
            vm.setName("Default");
            
            // Take JVM location from system property java.home.
            File location = new File(System.getProperty("java.home"));
            // If java.home does not point to an existing directory, the preferences are left
            // unchanged.
            if (!location.exists()) {
            	return;
            }
            vm.setInstallLocation(location);
            vmContainer.addVM(vm.convertToRealVM());
        	// The composite ID identifies this VM by its type and ID, which makes it the default
        	// VM in the saved definitions.
        	vmContainer.setDefaultVMInstallCompositeID(JavaRuntime.getCompositeIdFromVM(vm));
        	
            prefs.put(JavaRuntime.PREF_VM_XML, vmContainer.getAsXML());
            // Writes the preferences out, so the VM stays registered for later sessions.
            JavaRuntime.savePreferences();
        } catch (Exception ex) {
            // Any failure here is logged, not thrown, so project setup goes on without a
            // registered VM.
            logger.error("Failed to save configured JRE VM to preference", ex);
        }
    }
}
