package com.sap.rnz.payrollconfigurator.compare;

import com.sap.rnz.util.Logger;

import java.util.Hashtable;

import org.eclipse.compare.ResourceNode;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.internal.ui.compare.JavaStructureCreator;

/**
 * Job for background analysis of Java diffs within a local <-> R/3 project pair.
 * 
 */
class AnalyzeProjectJob extends Job {

	private IProject mainProject = null;
	
    IPath mainProjectOutput;
    IPath projectOutput;

    /**
	 * Overridden createChild method
	 */
	class JavaResourceNode extends ResourceNode {
		/*
		 * @see IStructureCreator#createChild(Object)
		 */
		protected IStructureComparator createChild(IResource child) {
			if (child == null)
				return null;

			// only java files are compared
			if (child.getType() == IResource.FILE) {
				String ext = child.getFileExtension();
				if (ext != null && ext.equalsIgnoreCase("java"))
					return new JavaResourceNode(child);
					
				return null;	// only dive into files of type java
			}
			else if (child.getType() == IResource.FOLDER) {
				// ignore output directory
				if (child.getLocation().equals(mainProjectOutput) || child.getLocation().equals(projectOutput))
					return null;
			}
			
			return new JavaResourceNode(child);
		}

		/**
		 * Creates a resource node for the given resource. 
		 * 
		 * @param resource 
		 */
		public JavaResourceNode(IResource resource) {
			super(resource);
		}
	}

    private IProject project;

    public AnalyzeProjectJob(IProject proj) {
    	super("Analyzing ("  + proj.getName() + ")");
    	project = proj;
    	setPriority(Job.LONG);
    }
    
	protected IStatus run(IProgressMonitor monitor) {
		final Hashtable diffHash = new Hashtable();
        try {
            mainProjectOutput = JavaCore.create(mainProject).getOutputLocation();
            projectOutput = JavaCore.create(project).getOutputLocation();
        } catch (JavaModelException e1) {
            Logger.getDefault().error(null, e1);
        }

        Differencer d = new Differencer() {
			private JavaStructureCreator structCreator = new JavaStructureCreator();

            protected Object visit(Object data, int result, Object ancestor, Object left, Object right) {
				Object res = super.visit(data, result, ancestor, left, right);
				if (res instanceof DiffNode) {
					DiffNode node = (DiffNode)res;
					if (node.getKind() != Differencer.NO_CHANGE) {
					    if (left != null) 
					        diffHash.put(((ResourceNode)left).getResource(), node);
					    else if (right != null && node.getKind() == Differencer.ADDITION)
					        diffHash.put(((ResourceNode)right).getResource(), node);
					}
				}
				return res;				
			}
			
			protected boolean contentsEqual(Object o1, Object o2) {
				try {
					String s1 = structCreator.getContents(o1, true);
					String s2 = structCreator.getContents(o2, true);
					if (s1 != null && s2 != null)
						return s1.equals(s2);
				} catch (Throwable ex) {
					// contents could not be read, treat as different
				}
				return false;
			}
		};			
		
		d.findDifferences(false, monitor, null, null, new JavaResourceNode(project), new JavaResourceNode(mainProject));
		try {
            if (project.exists()) {
                project.setSessionProperty(DiffUtils.MAIN_PROJECT, mainProject);
    		    project.setSessionProperty(DiffUtils.PROJECT_DIFFS, diffHash);
                // Also save all diffs to file, so that they are persisted for subsequent Eclipse sessions
                DiffUtils.saveDiffsToFile(mainProject, project, diffHash);
                DiffUtils.firePropertyChange(project, 1);
            }
		} catch (CoreException ex) {
			Logger.getDefault().error(null, ex);
		}
		return Status.OK_STATUS;
	}

	/*
	 * Overridden to allow the job to be scheduled only if the main project has changed
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.jobs.Job#shouldSchedule()
	 */
	public boolean shouldSchedule() {
	try {
		return !mainProject.equals(project.getSessionProperty(DiffUtils.MAIN_PROJECT));
	} catch (CoreException ex) {
		Logger.getDefault().error(null, ex);
		return false;
	}		
	}

	/**
	 * Tells whether this job needs to run
	 * @return a flag if the job can be run
	 */
	public boolean shouldRun() {
		return shouldSchedule();
	}
	
	/**
	 * Assign the main project to use for the compare in this job
	 * @param mainProj - the main project to run the analysis against
	 */
	public void setMainProject(IProject mainProj) {
		mainProject = mainProj;
	}
}
