/*
 * Runs a side-by-side comparison of two payroll player runs within one launch. A background
 * CompareJob reads the current period of the left player (launch.play.player) and the right player
 * (launch.compare.player), and diffs their log elements with the Eclipse range differencer. It
 * publishes a per-element info map and a list of jump targets as launch properties. The view takes
 * the target list from onLaunchPropertyChanged, and Go To Next Difference runs the job, waits for
 * it, then moves the left player to the first target past its current element; explorer navigation
 * moves the right player to the recorded counterpart.
 */
package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.Elements;
import com.sap.rnz.model.IElement;
import com.sap.rnz.model.Position;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.log.model.LogRangeComparator;
import com.sap.rnz.payroll.player.Player;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.rcp.util.ActionUtil;
import com.sap.rnz.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.compare.rangedifferencer.RangeDifferencer;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

@SuppressWarnings("rawtypes")
public class CompareMainView extends com.sap.rnz.payroll.player.ui.CompareExplorerView implements IAdaptable {
	static public final String ID = "com.sap.rnz.payroll.player.ui.CompareMainView"; //$NON-NLS-1$

	@Override
	protected void setLaunch(PlayLaunch launch) {
		super.setLaunch(launch);
		// A null launch clears the project environment and player instead of failing.
		ProjectEnvironment pg = (ProjectEnvironment) (launch==null?null:launch.getProperty("launch.play.pe"));
		editorContext.pe = pg;
		
		Player player = (Player) (launch==null ? null : launch.getProperty("launch.play.player"));
		setPlayer(player);
	}

	protected void setActionsState(boolean state)
	{
		super.setActionsState(state);
		
		// The superclass actions are toggled first, and the four toolbar actions here follow the
		// same state.
		aPlay.setEnabled(state);
		aStop.setEnabled(state);
		aStepInto.setEnabled(state);
		aStepOver.setEnabled(state);
	}
	
	@Override
	protected void createActions(Composite parent) {
		aPlay = ActionUtil.setupAction(new Action("Go To Next Difference"){
			public void run() {
				// join blocks the calling thread until the compare job finishes; a failure while
				// waiting is only logged, and the lookup below still runs.
				compareJob.schedule();
				try {
					compareJob.join();
				} catch (Exception ex) {
					Logger.getDefault().warning(ex.getMessage(), ex);
				}
				// Nothing happens when no recorded target lies past the player's current element.
				IElement element = getNextElement(player.getCurrent().getElement());
				if( element==null) {
					return;
				}
				player.navigate(new Position(element));
			}
		}, m_imageRegistry, "Play", "Disabled.Play", null); //$NON-NLS-1$ //$NON-NLS-2$
		aStop = ActionUtil.setupAction(new Action("Stop") {
			public void run() {
				
				try {
					launch.terminate();
				} catch (DebugException ex) {
					Logger.getDefault().warning(ex.getMessage(), ex);
				}
				finally {
					// removeLaunch sits in finally so the launch leaves the launch manager even
					// when terminate throws.
					DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
				}
				
			}
		}, m_imageRegistry, "Stop", "Disabled.Stop", null); //$NON-NLS-1$ //$NON-NLS-2$
		aStepInto = ActionUtil.setupAction(new Action("Step Into") {
			public void run() {
				player.stepInto();
			}
		}, m_imageRegistry, "Step.Into", "Disabled.Step.Into", null); //$NON-NLS-1$ //$NON-NLS-2$
		aStepOver = ActionUtil.setupAction(new Action("Step Over") {
			public void run() {
				player.stepOver();
			}
		}, m_imageRegistry, "Step.Over", "Disabled.Step.Over", null); //$NON-NLS-1$ //$NON-NLS-2$
		// All actions start disabled until setActionsState is called with true.
		setActionsState(false);
	}

	@Override
	protected void createToolBar(IToolBarManager manager) {
		manager.add(aPlay);
		manager.add(aStop);
		manager.add(new Separator());
		manager.add(aStepInto);
		manager.add(aStepOver);
	}

	@Override
	protected void createMenu(IMenuManager manager) {
	}

	@Override
	public void navigateExplorer(IElement element) {
		super.navigateExplorer(element);
		ElementInfo ei = getElementInfo(element);
		if(ei==null ) {
			return;
		}
		
		// Explorer navigation drives the right-hand compare player, while the toolbar actions act
		// on the player set in setLaunch.
		Player player = (Player) launch.getProperty("launch.compare.player");
		if(player==null) {
			return;
		}
		
		// When the compare player already sits on the counterpart, compared by reference, only the
		// launch position is updated instead of navigating again.
		if(player.getCurrent()!=null && ei.reference==player.getCurrent().getElement()){
			setLaunchPosition(element, ei.reference);
		}
		else {
			player.navigate(new Position(ei.reference));
		}
		
	}
	
	public class CompareJob extends Job {

		public CompareJob() {
			super("Payroll Compare Runs");
			// LONG priority lets shorter jobs run ahead of this potentially lengthy diff.
			setPriority(Job.LONG);
		}

		/**
		 * nextInfo and elementsInfo hold results only during a run; run hands them to the launch
		 * and then nulls them, while the two period fields keep the last compared pair between
		 * runs.
		 */
		protected List<IElement> nextInfo;
		private HashMap<IElement, ElementInfo> elementsInfo;
		IElement l_current_period, r_current_period;
		protected IStatus run(IProgressMonitor monitor) {
			
			IStatus status = Status.OK_STATUS;
			try {
				monitor.beginTask("PP.Compare", IProgressMonitor.UNKNOWN);
				Player l_player = (Player) launch.getProperty("launch.play.player");
				Player r_player = (Player) launch.getProperty("launch.compare.player");
				
				IElement l_period = getCurrentPeriod(l_player);
				IElement r_period = getCurrentPeriod(r_player);
				// A missing period on either side ends the run with an ERROR status that carries
				// this message.
				if(l_period==null || r_period==null) {
					throw new RuntimeException("Payroll period(s) is not selected");
				}
				
				// Periods are compared by reference, so the diff is recomputed only when either
				// current period object changes; a rerun on the same pair returns OK without
				// touching the launch properties.
				if(l_current_period!= l_period || r_current_period!=r_period) {
					initialize();
					compare(l_period, r_period, monitor);
					launch.setProperty("launch.compare.result.next", nextInfo);
					nextInfo=null;
					launch.setProperty("launch.compare.result", elementsInfo);
					elementsInfo = null;
					l_current_period = l_period;
					r_current_period = r_period;
				}

				monitor.done();
			} catch (Exception ex) {
				status = new Status(Status.ERROR, "com.sap.rnz.payroll.player", 0,
						ex.getMessage() != null ? ex.getMessage() : "Error launching! Stop existing session and try again.", ex);
			}
			return status;
		}
		
		void initialize() {
			if(launch==null) {
				throw new RuntimeException("not valid launch");
			}
			
			nextInfo = new ArrayList<IElement>();
			elementsInfo = new HashMap<IElement, ElementInfo>();
		}
	
		@SuppressWarnings({ "unchecked" })
		void compare(IElement l_period, IElement r_period, IProgressMonitor monitor) {
			if(monitor.isCanceled()) {
				return;
			}
			monitor.subTask("Calculating difference");
			LogRangeComparator left = new LogRangeComparator(l_period);
			LogRangeComparator right = new LogRangeComparator(r_period);
			// findRanges also returns unchanged ranges, so the ranges cover both element lists in
			// order.
			RangeDifference range[] = RangeDifferencer.findRanges(monitor, null, left, right);
			if (range != null)
				process_ranges(monitor, range, left, right);
		}
	
		void process_ranges(IProgressMonitor monitor, RangeDifference[] range, LogRangeComparator left, LogRangeComparator right) {
			// Two passes are used: the first maps every element to its counterpart, and the second
			// adds state to those same ElementInfo objects, creating entries only where none
			// exist, such as for parents.
			for(int i=0;i<range.length;++i) {
				if(monitor.isCanceled()) {
					return;
				}
				monitor.subTask("Pre processing range " + i + " of " + range.length);
				pre_process_range(range[i], left, right);
			}
			for(int i=0;i<range.length;++i) {
				if(monitor.isCanceled()) {
					return;
				}
				monitor.subTask("Post processing range " + i + " of " + range.length);
				post_process_range(range[i], left, right);
			}
		}
	
		void pre_process_range(RangeDifference range, LogRangeComparator left, LogRangeComparator right) {
	
			// A start element is null when its range begins past the end of that list, as with a
			// pure insertion at the end.
			IElement l_element_start = range.leftStart() < left.getElements().size() ? left.getElements().get(range.leftStart()) : null;
			IElement r_element_start = range.rightStart() < right.getElements().size() ? right.getElements().get(range.rightStart()) : null;
			IElement l_element, r_element;
			int length = range.maxLength();
			for(int i=0;i<length;++i) {
				l_element = i<range.leftLength() ? left.getElements().get(range.leftStart() + i) : null;
				r_element = i<range.rightLength() ? right.getElements().get(range.rightStart() + i) : null;
				if(l_element!=null) {
					// Example: an unchanged range with both starts at 0 and length 3 pairs L0-R0,
					// L1-R1 and L2-R2. A changed range with leftStart 3, leftLength 1, rightStart
					// 3 and rightLength 2 has maxLength 2: L3 maps to R3, and both R3 and R4 map
					// to L3, the left start.
					elementsInfo.put(l_element, new ElementInfo(range.kind()==RangeDifference.NOCHANGE ? r_element : r_element_start));
				}
				if(r_element!=null) {
					elementsInfo.put(r_element, new ElementInfo(range.kind()==RangeDifference.NOCHANGE ? l_element : l_element_start));
				}
			}
		}
		
		void post_process_range(RangeDifference range, LogRangeComparator left, LogRangeComparator right) {
			// Changed elements are marked local, with difference type 2 on the left and 1 on the
			// right; null slots past the shorter side are ignored by post_process_element.
			if(range.kind()!=RangeDifference.NOCHANGE) {
				IElement l_element, r_element;
				int length = range.maxLength();
				for(int i=0;i<length;++i) {
					l_element = i<range.leftLength() ? left.getElements().get(range.leftStart() + i) : null;
					r_element = i<range.rightLength() ? right.getElements().get(range.rightStart() + i) : null;
					post_process_element(l_element, "local", 2);
					post_process_element(r_element, "local", 1);
				}
				return;
			}
			
			// The last left element of each unchanged range becomes a jump target, so the targets
			// mark the end of each matching stretch, in range order.
			IElement l_element_end = left.getElements().get(range.leftStart() + range.leftLength() - 1);
			nextInfo.add(l_element_end);
		}
	
		void post_process_element(IElement element, String state_type, int difference_type) {
			
			if(element==null) {
				return;
			}
			ElementInfo info = elementsInfo.get(element);
			if(info == null) {
				info = new ElementInfo(null);
				elementsInfo.put(element, info);
			}
			info.setState(state_type, difference_type);
			
			// Recurses up the parent chain and marks each ancestor global with the same difference
			// type until an element has no parent.
			element = element.getParent();
			if(element==null) {
				return;
			}
			post_process_element(element, "global", difference_type);
		}
		
	}
	
	/**
	 * There is one job per view, so its cached periods persist between Go To Next Difference
	 * clicks.
	 */
	CompareJob compareJob = new CompareJob();
	
	IElement getNextElement(IElement element) {
		if(element==null) {
			return null;
		}
		
		if(compareNextInfo==null) {
			return null;
		}
		
		// Returns the first entry in list order whose compare_path against the current element is
		// positive; null if the list is unset, the element is null, or no entry qualifies.
		for(IElement e:compareNextInfo)	{
			if(Elements.ElementPathComparator.compare_path(e, element) > 0) {
				return e;
			}
		}
		
		return null;
	}
	
	Action aPlay, aStop, aStepInto, aStepOver;

	public void navigateEditor(IElement element) {
		if(!editorContext.isValidContainer()) {
			// Selects the first container before delegating when no valid one is set.
			editorContext.selectContainer(0);
		}
		
		super.navigateEditor(element);
	}

	@Override
	protected String getEditorAnnotationType() {
		return "left";
	}

	@Override
	protected ILaunchConfiguration getLaunchConfiguration() {
		return (ILaunchConfiguration) (launch==null?null:launch.getProperty("launch.compare.cfg_l"));
	}
	
	@Override
	public void onLaunchPropertyChanged(String id, Object newval,
			Object oldval) {
		super.onLaunchPropertyChanged(id, newval, oldval);
		if(id.equals("launch.compare.result.next")) {
			setNextInfo((List)newval);
		}		
	}
	
	protected void setNextInfo(List<IElement> info) {
		// A reference check skips the refresh when the same list is published again.
		if(compareNextInfo == info) {
			return;
		}
		compareNextInfo = info;
		refresh(true);
	}
	
	List<IElement> compareNextInfo;
}
