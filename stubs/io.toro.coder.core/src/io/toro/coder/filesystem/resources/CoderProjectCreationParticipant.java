package io.toro.coder.filesystem.resources;

import java.util.List;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Stand-in for Coder's project creation participant (Coder is not available).
 */
public interface CoderProjectCreationParticipant {
	void participate(IProjectDescription description, List<String> natures, List<ICommand> commands);

	void afterCreation(IProject project, IProgressMonitor monitor);

	void update(IProject project, IProgressMonitor monitor);
}
