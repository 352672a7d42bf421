package io.toro.coder.core;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;

/**
 * Stand-in for Groovy-Eclipse's nature org.eclipse.jdt.groovy.core.groovyNature
 * (Groovy-Eclipse is not served): it configures nothing.
 */
public class GroovyNatureStandIn implements IProjectNature {
	private IProject project;

	@Override
	public void configure() {
	}

	@Override
	public void deconfigure() {
	}

	@Override
	public IProject getProject() {
		return project;
	}

	@Override
	public void setProject(IProject project) {
		this.project = project;
	}
}
