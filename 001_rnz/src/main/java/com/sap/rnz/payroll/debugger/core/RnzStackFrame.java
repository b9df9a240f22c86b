/*
 * Represents one frame of a debugged schema log as an Eclipse stack frame built from a DOM node:
 * the node's name attribute gives the frame name, and the current child node supplies the line
 * number through its rnz.ln attribute. Variables are tables parsed from the current node's input
 * and output child elements. In stack mode each frame owns a local collection, seeded from its
 * parent on reset and merged back into the parent on close(true); otherwise every frame writes
 * into the debug target's shared collection. Step, resume and terminate requests go to the owning
 * thread after checks against the thread's computed frame list.
 */
package com.sap.rnz.payroll.debugger.core;

import com.sap.rnz.payroll.debugger.core.variables.ObjectValue;
import com.sap.rnz.payroll.debugger.core.variables.TableValue;
import com.sap.rnz.payroll.debugger.core.variables.Value;
import com.sap.rnz.payroll.debugger.core.variables.Variable;
import com.sap.rnz.payroll.debugger.plugin.DebuggerPlugin;
import com.sap.rnz.payroll.log.LogTable.MetaInfo;
import com.sap.rnz.util.Utilities;

import java.util.List;

import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.model.IRegisterGroup;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.debug.core.model.IThread;
import org.eclipse.debug.core.model.IVariable;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RnzStackFrame extends RNZDebugElement implements IStackFrame {

  protected String									fName;
  protected Node										fNode;
  protected Node										fDataNode;
  protected Node										fCurrNode;
  protected int										fDepth;
  protected SchemaLogThread						fThread;
  protected Value										fVariables;
  protected String									fSourceName;
  protected String									fSourcePath;
  protected RnzStackFrame	m_parent;

  /**
   * Repeats spacer depth times; depth 2 with a two-space spacer gives four spaces, and zero or
   * negative depth gives an empty buffer.
   */
  public static String indent(int depth, String spacer) {
    StringBuffer buffer = new StringBuffer();
    for (int i = 0; i < depth; i++) {
      buffer.append(spacer);
    }
    return buffer.toString();
  }

  public RnzStackFrame(SchemaLogThread thread, int depth, Node node, RnzStackFrame parent) {
    super(thread.getDebugTarget());

    // The collection must exist before reset runs, because reset clears and seeds it in stack
    // mode.
    if (DebuggerPlugin.isStackMode())
      fVariables = new ObjectValue("collection", "local.variables", null);
    else
      fVariables = fDebugTarget.getVariablesValue();

    setDepth(depth);
    setThread(thread);
    // The parent is assigned before reset, which copies the parent's variables into this frame in
    // stack mode.
    m_parent = parent;
    reset(node);
  }

  public void reset(Node node) {
    
    if (DebuggerPlugin.isStackMode()) {
      // Clearing first makes a reused frame drop the variables of its previous node before the
      // parent's are copied in.
      fVariables.clear();
      if (m_parent != null)
        fVariables.addVariables(m_parent.fVariables.getVariables(), true);
    }

    setNode(node);
  }

  /**
   * Parent variables are updated only in stack mode and only when bUpdate is true; a frame with no
   * parent keeps its variables to itself.
   */
  public void close(boolean bUpdate) {
    if (DebuggerPlugin.isStackMode() && bUpdate) {
      if (m_parent != null)
        m_parent.fVariables.addVariables(fVariables.getVariables(), false);
    }
  }

  protected void setDepth(int depth) {
    fDepth = depth;
    clearCachedData();
  }

  protected int getDepth() {
    return fDepth;
  }

  public IThread getThread() {
    return fThread;
  }

  public boolean canResume() {
    return getThread().canResume();
  }

  public boolean canSuspend() {
    return getThread().canSuspend();
  }

  public boolean canStepInto() {
    try {
      // Step into is offered only on the top frame, while step over and step return also accept
      // lower frames.
      if (!exists() || !isTopStackFrame() || isObsolete())
        return false;
      if (getThread().canStepInto())
        return true;
    } catch (DebugException de) {
      logError(de);
    }
    return false;
  }

  public boolean canStepOver() {
    try {
      if (!exists() || isObsolete())
        return false;
      if (getThread().canStepOver())
        return true;
    } catch (DebugException de) {
      logError(de);
    }
    return false;
  }

  public boolean canStepReturn() {
    try {
      if (!exists() || isObsolete())
        return false;
      if (getThread().canStepReturn()) {
        List frames = ((SchemaLogThread) getThread()).computeStackFrames();
        if (frames == null || frames.isEmpty())
          return false;
        // With three frames, the third is refused as the bottom frame, and the second is refused
        // if the third reports itself obsolete.
        boolean bottomFrame = equals(frames.get(frames.size() - 1));
        boolean aboveObsoleteFrame = false;
        if (!bottomFrame) {
          int index = frames.indexOf(this);
          if (index < (frames.size() - 1))
            aboveObsoleteFrame = ((RnzStackFrame) frames.get(index + 1)).isObsolete(); 
        }
        if (bottomFrame || aboveObsoleteFrame)
          return false;
        return true;
      }
    } catch (DebugException de) {
      logError(de);
    }
    return false;
  }
   
  public IVariable[] getVariables() throws DebugException {
    return fVariables.getVariables();
  }

  public boolean hasVariables() throws DebugException {
    return fVariables.hasVariables();
  }

  public IVariable getVariable(String name) {
    return fVariables.getVariable(name);
  }

  /**
   * The rnz.ln value is parsed as a decimal number; with no current node or no such attribute the
   * result is -1, and a non-numeric value throws NumberFormatException.
   */
  public int getLineNumber() throws DebugException {
    if (fCurrNode == null)
      return -1;
    Node node = fCurrNode.getAttributes().getNamedItem("rnz.ln");
    if (node != null) {
      return Integer.parseInt(node.getNodeValue(), 10);
    }
    return -1;
  }

  public int getCharEnd() {
    return -1;
  }

  public int getCharStart() {
    return -1;
  }

  public String getName() throws DebugException {
    return fName;
  }

  public IRegisterGroup[] getRegisterGroups() throws DebugException {
    return null;
  }

  public boolean hasRegisterGroups() throws DebugException {
    return false;
  }

  public boolean isStepping() {
    return getThread().isStepping();
  }

  public void stepInto() throws DebugException {
    if (!canStepInto())
      return;
    getThread().stepInto();
  }

  public void stepOver() throws DebugException {
    if (!canStepOver())
      return;
    // Only the top frame forwards the step, so on a lower frame the call does nothing even after
    // canStepOver passed.
    if (isTopStackFrame()) {
      getThread().stepOver();
    } 
  }

  public void stepReturn() throws DebugException {
    if (!canStepReturn())
      return;
    if (isTopStackFrame()) {
      getThread().stepReturn();
    } 
  }

  public boolean isSuspended() {
    return getThread().isSuspended();
  }

  public void resume() throws DebugException {
    getThread().resume();
  }

  public void suspend() throws DebugException {
    getThread().suspend();
  }

  public boolean canTerminate() {
    boolean exists = false;
    try {
      exists = exists();
    } catch (DebugException de) {
      logError(de);
    }
    // Because && binds tighter than ||, terminate is allowed when the frame exists and its thread
    // can terminate, or whenever the debug target can terminate.
    if (exists && getThread().canTerminate()
      || getDebugTarget().canTerminate()) {
      return true;
    }
    return false;
  }

  public boolean isTerminated() {
    return getThread().isTerminated();
  }

  public void terminate() throws DebugException {
    // When the thread cannot terminate, the whole debug target is terminated instead.
    if (getThread().canTerminate()) {
      getThread().terminate();
    } else {
      getDebugTarget().terminate();
    }
  }

  protected void setThread(SchemaLogThread thread) {
    fThread = thread;
  }

  //a frame exists as long as it is part of the thread's current stack frames list
  protected boolean exists() throws DebugException {
    // Each call recomputes the thread's frames, so every can-step check pays for
    // computeStackFrames.
    if (((SchemaLogThread) getThread()).computeStackFrames().indexOf(this) != -1)
      return true;
    return false;
  }

  //subclasses may override this to mark the frame as obsolete
  public boolean isObsolete() throws DebugException {
    return false;
  }

  protected boolean isTopStackFrame() {
    IStackFrame tos = null;
    try {
      tos = getThread().getTopStackFrame();    
    } catch (DebugException de) {
      de.printStackTrace();
    }
    if (tos != null && tos.equals(this))
      return true;
    return false;
  }

  //this version of isTopStackFrame checks fThread.fStackFrames list (internal data structures of thread)
  protected boolean isTopStackFrameInternal() {
    IStackFrame tos = null;
    // Reads the thread's cached list directly instead of asking the thread for its top frame;
    // index 0 is the top.
    if (fThread.fStackFrames.size() != 0)
      tos = (IStackFrame)fThread.fStackFrames.get(0);
    if (tos != null && tos.equals(this))
      return true;
    return false;
  }

  private void clearCachedData() {
    // Only the source name is cleared; fSourcePath keeps its value across depth changes.
    fSourceName = null;
  }

  void setNode(Node node) {
    // Resetting the name first means a node without a name attribute leaves the frame unnamed
    // instead of keeping the previous name; node itself must not be null.
    fName = null;
    fNode = node;
    setDataNode(node);
    Node attrName = node.getAttributes().getNamedItem("name");
    if (attrName != null) {
      fName = attrName.getNodeValue();
    }
  }

  Node getDataNode() {
    return fDataNode;
  }

  protected void setDataNode(Node n) {
    fDataNode = n;
  }

  public Node getNode() {
    return fNode;
  }

  public String getSourceName() {
    return fSourceName;
  }

  public String getSourcePath() {
    return fSourcePath;
  }

  synchronized void setCurrNode(Node currNode) {
    // Outputs of the node being left are added before inputs of the new one, so a step shows its
    // inputs once it becomes current and its outputs after it is left; passing null only adds the
    // outputs.
    if (fCurrNode != null)
      addTablesFromNode("output", fCurrNode);
    
    fCurrNode = currNode;
    
    if (fCurrNode != null)
      addTablesFromNode("input", fCurrNode);    
  }

  void addTablesFromNode(String kind, Node node) {
    // Only direct children of fCurrNode are scanned; each element whose tag equals kind becomes a
    // variable named by its type attribute.
    NodeList nodes = fCurrNode.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      Node item = nodes.item(i);
      if (item instanceof Element) {
        String tag = ((Element) item).getTagName();
        String name = ((Element) item).getAttribute("type");
        if (kind.equals(tag)) {
          Variable variable = new Variable(name, createTableValue((Element)item));
          fVariables.addVariable(variable, false);
          if (DebuggerPlugin.isStackMode()) {
            //in stack mode when we add local variable, we must also add it to the thread variables
            //in order to display all currently created local variables. 
            //But we apply that only for top stack frame of the stack
            if (fDebugTarget != null && isTopStackFrameInternal())
              fDebugTarget.getVariablesValue().addVariable(variable, true);
          }
        }
      }
    }    
  }
  
  public Node getCurrNode() {
    return fCurrNode;
  }

  protected TableValue createTableValue(Element enode) {
    String type = enode.getAttribute("type");
    if (type == null) {
      return null;
    }
    // Columns come from a header child's text split on |, otherwise from the document's MetaInfo
    // for this type; with neither, no table is built.
    Element header = (Element)Utilities.getNode((Node)enode, "header", "name", null);
    List columns = null;
    if (header != null) {
      // The header element must have a first child, or this throws NullPointerException.
      String text = header.getFirstChild().getNodeValue();
      columns = Utilities.getListOfSegments(text, "|");
    } else {
      columns = MetaInfo.getInstance(enode.getOwnerDocument()).getColumns(type);
    }
    if (columns == null) {
      return null;
    }
    TableValue tableValue = new TableValue(type, "|", fDebugTarget);
    tableValue.setColumns(columns);
    // An optional header.line child supplies the table's header line text as is.
    Element header_line = (Element)Utilities.getNode((Node)enode, "header.line", "name", null);
    if (header_line != null) {
      String text = header_line.getFirstChild().getNodeValue();
      tableValue.setHeaderLine(text);
    }
    // getElementsByTagName searches all descendants, not only direct children, and lines without a
    // first child or with a null node value are skipped.
    NodeList lines = enode.getElementsByTagName("line");
    if (lines != null) {
      for (int i = 0; i < lines.getLength(); i++) {
        Node line = lines.item(i);
        Node first = line.getFirstChild();
        String row = (first != null) ? first.getNodeValue() : null;
        if (row != null)
          tableValue.addRow(row);
      }
    }
    return tableValue;
	}
}
