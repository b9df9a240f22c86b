/*
 * Replays one recorded period of an XML log as a debug thread that can be stepped. A current
 * position walks the DOM tree of the period and stops at plain statement nodes. A list of frames,
 * one per enclosing Schema or Rule element with the innermost at index 0, tracks where the walk
 * is. The stepping calls go through doStep or resume into doInternalStep, which moves the position
 * depth-first, pushes frames when it enters Schema or Rule elements and pops them when a branch
 * runs out. Each new frame is passed to fillDebugInfo, which parses the matching Java source and
 * writes rnz.* attributes onto the log node. The constructor must finish initialize, which checks
 * the root element and takes the first step.
 */
package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.payroll.debugger.XmlUtil;
import com.sap.rnz.payroll.debugger.log.LogData;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.DebugEvent;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IDebugTarget;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.ui.ISourcePresentation;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.MethodDeclaration;
import org.eclipse.jdt.core.dom.TypeDeclaration;
import org.eclipse.jdt.internal.debug.core.breakpoints.JavaLineBreakpoint;
import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.internal.ui.javaeditor.ICompilationUnitDocumentProvider;
import org.eclipse.jdt.ui.IWorkingCopyManager;
import org.eclipse.ui.IEditorInput;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SchemaLogThread extends RNZDebugElement implements IThread
{
	/**
	 * The period being replayed: its root node is where the walk starts, and its parent's
	 * description goes into the thread name.
	 */
	private LogData.Period	fPeriod;
	
	private	String			fName;

	/**
	 * The node the walk stands on. It becomes null once the walk has left the tree.
	 */
	private Node			fCurrPosition;

	/**
	 * A stop marker: doInternalStep ends its walk when the position reaches this node.
	 */
	private Node			fEndPosition;

	/**
	 * Innermost frame first, so pushes and pops happen at index 0. Step over and step return
	 * compare its size before and after stepping.
	 */
	protected List		fStackFrames;

	private boolean		fTerminated;

	private boolean		fSuspended;

	protected IBreakpoint[] fBreakpoints = new IBreakpoint[0];

	public SchemaLogThread(IDebugTarget target, LogData.Period period) throws DebugException
	{
		super(target);
		setPeriod(period);
		setTerminated(false);
		// The suspended state is copied from the target, which matters because doStep fires resume
		// and suspend events only while the thread is suspended.
		setSuspended(getDebugTarget().isSuspended());

		// Must come after setPeriod, because initialize reads the period's root node.
		initialize();
	}

	protected synchronized void initialize() throws DebugException
	{
		setCurrPosition(getRootNode());
		// The root must be a Period element, compared ignoring case, or the thread can't be built.
		if (0 != "Period".compareToIgnoreCase(getCurrPosition().getNodeName()))
			throw new DebugException(
					new Status(IStatus.ERROR, DebuggerPlugin.getUniqueIdentifier(),
							IStatus.ERROR,
							"\"<log>\" element not found in payroll log.",
							null));

		Element rootElement = (Element)getRootNode();
		// Example: a description attribute "P1" with a parent description "Run A" gives the name
		// "Period: P1 for Run A".
		fName = new StringBuilder("Period: ").append(rootElement.getAttribute("description")).append(
				" for ").append(fPeriod.getParent().getDescription()).toString();

		fStackFrames = new ArrayList(10);
		setTerminated(false);

		// The first step into moves the position off the Period root onto the first statement, so
		// a new thread already stands on a statement.
		doStep(DebugEvent.STEP_INTO);
	}

	/**
	 * Annotates a Schema or Rule log node with where its entry method lies in Java source, then
	 * hands the first child and the method body to PayrollLog so nested statements get annotated
	 * too. It returns without writing anything when a lookup step fails: no source locator, no
	 * source element, a locator that is not an ISourcePresentation, no working copy, or no
	 * doSchema or doRule method.
	 */
	public static void fillDebugInfo(IDebugTarget target, Node dataNode)
	{
		// nothing to do if the node already carries the rnz.source attribute
		if (XmlUtil.checkNodeName(dataNode, null, "rnz.source", (String) null))
			return;

		SchemaLogSourceLookupDirector locator = (SchemaLogSourceLookupDirector)target.getLaunch().getSourceLocator();
		if (locator == null)
			return;
		
		String nodeType = dataNode.getNodeName();
		String nodeName = ((Element)dataNode).getAttribute("name");
		// The source element is looked up by element name (for example "Schema" or "Rule")
		// together with its name attribute.
		Object sourceElement = ((SchemaLogDebugTarget)target).getSourceElement(nodeType, nodeName);
		if (sourceElement == null)
			return;

		if (!(locator instanceof ISourcePresentation))
			return;
		ISourcePresentation presentation = (ISourcePresentation)locator;
		IEditorInput editorInput = presentation.getEditorInput(sourceElement);

		IWorkingCopyManager manager = JavaPlugin.getDefault().getWorkingCopyManager();
		ICompilationUnit iunit = manager.getWorkingCopy(editorInput);

		// If no editor already holds a working copy, connecting the document provider creates one.
		// A CoreException just leaves iunit null.
		if (iunit == null)
		{
			try
			{
				ICompilationUnitDocumentProvider provider = JavaPlugin.getDefault().getCompilationUnitDocumentProvider();
				provider.connect(editorInput);
				iunit = provider.getWorkingCopy(editorInput);
			}
			catch (CoreException e1)
			{
				e1.printStackTrace();
				iunit = null;
			}
		}
		if (iunit == null)
			return;

		// Locking on the compilation unit keeps parsing of the same source from overlapping.
		synchronized (iunit)
		{
			MethodDeclaration mainMethod = null;

			CompilationUnit unit = null;

			if (iunit instanceof CompilationUnit)
			{
				unit = (CompilationUnit)iunit;
			}

			// The parse uses the JLS2 level without bindings. An IllegalStateException leaves unit
			// null, so no attributes are written.
			if (unit == null)
			{
				try
				{
					ASTParser parser = ASTParser.newParser(AST.JLS2);
					parser.setSource(iunit);
					parser.setResolveBindings(false);
					unit = (CompilationUnit)parser.createAST(null);
				}
				catch (java.lang.IllegalStateException e)
				{
					unit = null;
				}
			}

			TypeDeclaration type = null;
	
			if (unit != null)
			{
				// Every top-level type is scanned, and a later match replaces a mainMethod found
				// in an earlier type.
				Iterator typesit = (unit.types()).iterator();
				while (typesit.hasNext())
				{
					type = (TypeDeclaration)typesit.next();
					// The superclass name is compared as it is written in the source, so only the
					// qualified names payroll.schemas.Schema and payroll.rules.Rule match.
					if (type != null && "payroll.schemas.Schema".equals(type.getSuperclass().getFullyQualifiedName()))
					{
						MethodDeclaration[] methods = type.getMethods();
						for (int i = 0; i < methods.length; i++)
						{
							if (methods[i].getName() != null && "doSchema".equals(methods[i].getName().getFullyQualifiedName()))
							{
								mainMethod = methods[i];
								break;
							}
						}
					}
					else
					if (type != null && "payroll.rules.Rule".equals(type.getSuperclass().getFullyQualifiedName()))
					{
						MethodDeclaration[] methods = type.getMethods();
						for (int i = 0; i < methods.length; i++)
						{
							if (methods[i].getName() != null && "doRule".equals(methods[i].getName().getFullyQualifiedName()))
							{
								mainMethod = methods[i];
								break;
							}
						}
					}
				}
			}	
			
			if (mainMethod != null)
			{
				// rnz.source is written only for workspace files. The check at the top of this
				// method treats that attribute as the marker that the node was already filled.
				if (sourceElement instanceof IFile)
				{
					XmlUtil.setAttribute(dataNode, "rnz.source", ((IFile)sourceElement).getFullPath()
							.toString());
				}
				// Both rnz.startP and rnz.endP receive the method's start offset.
				XmlUtil.setAttribute(dataNode, "rnz.startP", mainMethod.getStartPosition());
				XmlUtil.setAttribute(dataNode, "rnz.endP", mainMethod.getStartPosition());
				if (nodeType.equals("Schema"))
				{
					PayrollLog.fillSchemaDebugInfo(XmlUtil.getFirstChild(dataNode),mainMethod.getBody());
				}
				else if(nodeType.equals("Rule"))
				{
					// Rules need more context than schemas: the project, the wage type taken from
					// the parent node, and a source name derived from the rule name.
					IJavaProject project = ((SchemaLogDebugTarget)target).getProject();
					String wageType     = RuleLogStackFrame.getWageType(dataNode.getParentNode());
					String sourceName   = RuleLogStackFrame.getSourceName(nodeName); 
					PayrollLog plog = new PayrollLog(target);
					plog.fillRuleDebugInfo(XmlUtil.getFirstChild(dataNode),project,iunit,type,wageType,sourceName);
				}
			}
		}
	}

	public static void fillDebugInfo(RnzStackFrame sf)
	{
		// A null frame does nothing.
		if (sf == null)
			return;
		fillDebugInfo(sf.getDebugTarget(), sf.getDataNode());
	}

	/**
	 * Pushes a frame for a Schema or Rule node, linked to the previous top frame, and returns the
	 * node the walk should stand on. A WageType node is replaced by its first child, so when that
	 * child is a Rule the frame is made for it and the returned position moves into it. The frame
	 * index is the size before the push, so the outermost frame gets 0.
	 */
	private Node enterStackFrame(Node n)
	{
		if ("Schema".equals(n.getNodeName()))
		{
			RnzStackFrame s = null;
			if (fStackFrames.size() > 0)
				s = (RnzStackFrame)fStackFrames.get(0);
			RnzStackFrame sf = new SchemaLogStackFrame(this, fStackFrames.size(), n, s);
			fStackFrames.add(0, sf);

			SchemaLogThread.fillDebugInfo(sf);
		}
		else

		if ("WageType".equals(n.getNodeName()))
		{
			Node wt = XmlUtil.getFirstChild(n);
			if (wt != null)
				n = wt;
		}

		if ("Rule".equals(n.getNodeName()))
		{
			RnzStackFrame s = null;
			if (fStackFrames.size() > 0)
				s = (RnzStackFrame)fStackFrames.get(0);
			RnzStackFrame sf = new RuleLogStackFrame(this, fStackFrames.size(), n, s);
			fStackFrames.add(0, sf);

			SchemaLogThread.fillDebugInfo(sf);
		}

		return n;
	}

	/**
	 * Pops and closes the top frame and returns its node. doInternalStep then sets dont_go_down to
	 * 1, so the walk continues at that node's next sibling. An empty list returns null, which ends
	 * the walk.
	 */
	private Node leaveStackFrame()
	{
		if (fStackFrames.size() > 0)
		{
			RnzStackFrame n = (RnzStackFrame)fStackFrames.get(0);
			fStackFrames.remove(0);
			n.close(true);
			return n.getNode();
		}
		return null;
	}

	public IStackFrame[] getStackFrames() throws DebugException
	{
		List list = computeStackFrames();
		return (IStackFrame[])list.toArray(new IStackFrame[list.size()]);
	}

	protected synchronized List computeStackFrames()
	{
		return computeStackFrames(getCurrPosition());
	}

	/**
	 * Brings the frame list into line with the ancestors of n. It counts the Schema and Rule
	 * elements from n up to the root, then drops frames from the top or creates the missing ones.
	 * Example: n inside a Rule inside a Schema needs 2 frames; if 3 are held, the top one is
	 * closed and removed. A running thread gets an empty list.
	 */
	protected synchronized List computeStackFrames(Node n)
	{

		if (isSuspended())
		{
			if (isTerminated())
			{
				// A terminated thread reports no frames.
				fStackFrames = Collections.EMPTY_LIST;
				return fStackFrames;
			}
			// first compute the number of frames the current position needs
			int newStackLen = 0;
			Node node;
			for (node = n; node != null; node = node.getParentNode())
			{
				if ("Schema".equals(node.getNodeName()) || "Rule".equals(node.getNodeName()))
					newStackLen++;
			}

			// remove frames left over from the previous step
			if (newStackLen <= fStackFrames.size())
			{
				int removed = fStackFrames.size() - newStackLen;
				for (int i = 0; i < removed; i++)
				{

					RnzStackFrame s = (RnzStackFrame)fStackFrames.get(0);
					fStackFrames.remove(0);
					s.close(true);

				}
			}
			else
			{
				// The loop walks upward from n and inserts at increasing positions, so the
				// innermost element found lands at index 0. It stops once the list is long enough,
				// so only the innermost missing frames are added.
				node = n;
				int pos = 0;
				for (; node != null && newStackLen > fStackFrames.size(); node = node.getParentNode())
				{
					if ("Schema".equals(node.getNodeName()))
					{
						RnzStackFrame s = null;
						if (fStackFrames.size() > 0)
							s = (RnzStackFrame)fStackFrames.get(0);
						RnzStackFrame sf = new SchemaLogStackFrame(this, fStackFrames.size(), node, s);
						fStackFrames.add(pos++, sf);
						SchemaLogThread.fillDebugInfo(sf);
					}
					else
					if ("Rule".equals(node.getNodeName()))
					{
						RnzStackFrame s = null;
						if (fStackFrames.size() > 0)
							s = (RnzStackFrame)fStackFrames.get(0);
						RnzStackFrame sf = new RuleLogStackFrame(this, fStackFrames.size(), node, s);
						fStackFrames.add(pos++, sf);
						SchemaLogThread.fillDebugInfo(sf);
					}
				}
			}
		}
		else
		{
			return Collections.EMPTY_LIST;
		}
		return fStackFrames;
	}

	public boolean hasStackFrames() throws DebugException
	{
		// Frames are recomputed here, so the result is false while running or after termination.
		if (computeStackFrames().size() > 0)
			return true;
		return false;
	}

	public int getPriority() throws DebugException
	{
		return 0;
	}

	public IStackFrame getTopStackFrame()
	{
		List c = computeStackFrames();
		if (c.isEmpty())
			return null;
		return (IStackFrame)c.get(0);
	}

	public String getName() throws DebugException
	{
		return fName;
	}

	public IBreakpoint[] getBreakpoints()
	{
		return fBreakpoints;
	}

	public boolean canResume()
	{
		if (isSuspended() && !isTerminated())
			return true;
		return false;
	}

	public boolean canSuspend()
	{
		if (!isSuspended() && !isTerminated())
			return true;
		return false;
	}

	public boolean isSuspended()
	{
		return fSuspended;
	}

	private void setSuspended(boolean suspend)
	{
		fSuspended = suspend;
	}

	/**
	 * Runs doInternalStep until it returns something other than STEP_END, which is a breakpoint,
	 * or until the thread is terminated. A suspend event is fired only for the breakpoint, but the
	 * thread ends up marked suspended either way.
	 */
	public void resume() throws DebugException
	{

		if (!canResume())
			return;

		setSuspended(false);
		fireResumeEvent(DebugEvent.RESUME);

		int eventType;
		while (!isTerminated())
		{
			if ((eventType = doInternalStep()) != DebugEvent.STEP_END)
			{
				setSuspended(true);
				fireSuspendEvent(eventType);
				break;
			}
		}
		setSuspended(true);
	}

	public void suspend() throws DebugException
	{
		// Only sets the flag, without firing an event.
		setSuspended(true);
	}

	public boolean canStepInto()
	{
		return canStep();
	}

	public boolean canStepOver()
	{
		return canStep();
	}

	public boolean canStepReturn()
	{
		return canStep();
	}

	protected boolean canStep()
	{
		if (isSuspended() && !isTerminated())
			return true;
		return false;
	}

	public boolean isStepping()
	{
		// Steps run to completion on the calling thread.
		return false;
	}

	public void stepInto() throws DebugException
	{
		if (!canStepInto())
			return;

		doStep(DebugEvent.STEP_INTO);
		return;
	}

	public void stepOver() throws DebugException
	{
		if (!canStepOver())
			return;

		doStep(DebugEvent.STEP_OVER);

		return;
	}

	public void stepReturn() throws DebugException
	{
		if (!canStepReturn())
			return;

		doStep(DebugEvent.STEP_RETURN);
		return;
	}

	/**
	 * Moves the position depth-first until it reaches a plain statement node. It returns
	 * BREAKPOINT when an enabled breakpoint matches that node and STEP_END otherwise. When the
	 * walk runs out, it terminates the thread and the target.
	 */
	private synchronized int doInternalStep() throws DebugException
	{
		// > 0: move to the next sibling instead of descending into children
		int dont_go_down = 0;

		// log an error recorded under the current statement node
		if ( !"Period".equals(getCurrPosition().getNodeName())
			&& !"Schema".equals(getCurrPosition().getNodeName())
			&& !"Rule".equals(getCurrPosition().getNodeName())
			&& !"WageType".equals(getCurrPosition().getNodeName()) )
		{
			
			// Only statement nodes are checked. The error node's description attribute is logged,
			// and stepping goes on.
			Node errorNode = XmlUtil.isNodeExists(getCurrPosition(),"error");
			if (errorNode != null){
				 Logger.getDefault().error(((Attr)errorNode.getAttributes().getNamedItem("description")).getValue(),null);
			}
		}
		
		while (getCurrPosition() != null && fEndPosition != getCurrPosition())
		{
			Node oldPos = getCurrPosition();

			if (dont_go_down > 0)
			{
				setCurrPosition(XmlUtil.getNextSibling(getCurrPosition()));
			}
			else
			{
				// Try the first child, and when there is none, the next sibling of the old node.
				setCurrPosition(XmlUtil.getFirstChild(getCurrPosition()));
				if (getCurrPosition() == null)
				{
					setCurrPosition(XmlUtil.getNextSibling(oldPos));
				}
			}

			if (getCurrPosition() == null)
			{
				// At the end of a loop, processing, WageType or Rule block the walk goes back to
				// the parent and then to the parent's next sibling. At the end of any other block
				// it leaves the frame.
				if (XmlUtil.checkNodeName(oldPos, "loop", null, (String) null)
						|| XmlUtil.checkNodeName(oldPos, "processing", null, (String) null)
						|| XmlUtil.checkNodeName(oldPos, "WageType", null,
								(String) null)
						|| XmlUtil.checkNodeName(oldPos, "Rule", null, (String) null))
				{
					// go back to the enclosing level
					setCurrPosition(oldPos.getParentNode());
				}
				else if (XmlUtil.checkNodeName(oldPos.getParentNode(), "loop", null, (String) null))
					// the last node inside a loop returns to the loop node
					setCurrPosition(oldPos.getParentNode());
				else
				{
					setCurrPosition(leaveStackFrame());
				}
				dont_go_down = 1;
				if (getCurrPosition() != null && fEndPosition == getCurrPosition())
				{
				}
			}
			else
			{
				dont_go_down--;
				if (XmlUtil.checkNodeName(getCurrPosition(), null, "rnz.skip", (String) null))
				{
					// we have to skip this branch, find next
					dont_go_down = 2;
				}
				else if ("processing".equals(getCurrPosition().getNodeName()))
				{
					if (getCurrPosition().getFirstChild() != null
							&& "WageType".equals(getCurrPosition().getFirstChild().getNodeName()))
					{
					}
				}
				else if ("loop".equals(getCurrPosition().getNodeName()))
				{
					// loop nodes are walked through like plain blocks
				}
				else if (!"Schema".equals(getCurrPosition().getNodeName())
						&& !"Rule".equals(getCurrPosition().getNodeName())
						&& !"WageType".equals(getCurrPosition().getNodeName()))
				{
					// a plain statement node: update the current frame and stop here
					RnzStackFrame s = (RnzStackFrame)fStackFrames.get(0);
					if (s != null)
					{
						s.setCurrNode(getCurrPosition());

						// let's check if we have to stop on some breakpoint
						Iterator breakpoints = ((SchemaLogDebugTarget)getDebugTarget()).getBreakpoints().iterator(); 
						while (breakpoints.hasNext()){
							JavaLineBreakpoint bp = (JavaLineBreakpoint)breakpoints.next();
							try{
								// the breakpoint must not be skipped and must be enabled
								if ( (bp.shouldSkipBreakpoint() == false) && bp.isEnabled())
								{
									String resName = bp.getMarker().getResource().getName();
									if (resName.equalsIgnoreCase(s.getSourceName()) && 
											XmlUtil.checkNodeName(getCurrPosition(), null,"rnz.ln", Integer.toString(bp.getLineNumber()))){
										return DebugEvent.BREAKPOINT;
									}
								}
							} catch(CoreException e){
								// A breakpoint whose marker can't be read is skipped.
								e.printStackTrace();
							}
						} 
						return DebugEvent.STEP_END;
					}
					else
					{
						return DebugEvent.STEP_END;
					}
				}
				else
				{
					// enter the schema or rule unless a skipped branch is being left
					if (dont_go_down <= 0)
					{	
						// enterStackFrame may return a child (a WageType becomes its first child),
						// and the walk continues from that node.
						setCurrPosition(enterStackFrame(getCurrPosition()));
					}
				}
			}
		}
		// Reached only when the position is null or has reached the stop marker.
		setTerminated(true);
		getDebugTarget().terminate();
		return DebugEvent.STEP_END;
	}

	/**
	 * Step into takes one internal step. Step over repeats until the stack is no deeper than at
	 * the start, and step return until it is shallower. Example: with 2 frames, stepping over into
	 * a rule makes 3, and stepping goes on until the size is 2 or less. A breakpoint ends either
	 * loop early.
	 */
	private void doStep(int requestType) throws DebugException
	{
		if (isSuspended())
		{
			fireResumeEvent(requestType);
		}
		int eventType;

		// The depth is captured before stepping, so it is the reference for the over and return
		// comparisons.
		int stack_size = fStackFrames.size();
		switch (requestType)
		{
			case DebugEvent.STEP_INTO:
				eventType = doInternalStep();
				break;

				// repeat until we have reached same level with stack
			case DebugEvent.STEP_OVER:
				while (((eventType = doInternalStep()) != DebugEvent.BREAKPOINT)
						&& (fStackFrames.size() > stack_size))
					;
				break;
			case DebugEvent.STEP_RETURN:
				while (((eventType = doInternalStep()) != DebugEvent.BREAKPOINT)
						&& (fStackFrames.size() >= stack_size))
					;
				break;
			default:
				throw new DebugException(
						new Status(IStatus.ERROR, DebuggerPlugin.getUniqueIdentifier(),
								IStatus.ERROR, "Unknown step type.", null));
		}

		if (isSuspended())
		{
			fireSuspendEvent(eventType);
		}
		return;
	}

	public boolean canTerminate()
	{
		if (!isTerminated() && getDebugTarget().canTerminate())
			return true;
		return false;
	}

	public boolean isTerminated()
	{
		return fTerminated;
	}

	/**
	 * The terminate event comes before the target is terminated.
	 */
	public void terminate() throws DebugException
	{
		setTerminated(true);
		fireTerminateEvent();
		getDebugTarget().terminate();
	}

	void setTerminated(boolean terminated)
	{
		fTerminated = terminated;
	}

	private void setPeriod(LogData.Period period)
	{
		fPeriod = period;
	}

	public LogData.Period getPeriod()
	{
		return fPeriod;
	}

	private Node getRootNode()
	{
		// Used by initialize, both to position the walk and to check the element name.
		return fPeriod.getRoot();
	}

	private void setCurrPosition(Node currPosition)
	{
		fCurrPosition = currPosition;
	}

	private Node getCurrPosition()
	{
		return fCurrPosition;
	}

}
