/*
 * Looks up the implementation key (default "CVS") in a classpath properties resource to get a
 * TaskFactory class name, builds that factory on every call, and runs the Task it creates for the
 * request's command after passing this driver to the task. One entry point takes a VCRequest
 * directly. The other turns a DOM document into a VCRequest, runs the same dispatch, and writes
 * the VCResponse back as a versioncontrol document holding either a single error element or one
 * file element per descriptor.
 */
package com.sap.rnz.versioncontrol;

import com.sap.rnz.util.Logger;
import com.sap.rnz.util.XmlUtilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Properties;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
This class manages the different tasks to execute based on a version control
Extensible Markup Language (VCXML).

**/

public class VersionControlDriver {

  /**
   * Key into the drivers properties; the value stored under it is the TaskFactory class name.
   */
  private String impl = "CVS";
  private String workdir = ".";
  private String conn=null;
  /**
   * Null when loading raised an IOException; both execute methods then answer with an "Unable to
   * initialize" error response.
   */
  private Properties drivers;

  private final String propfile = "com/sap/rnz/versioncontrol/drivers.properties";

  // Tags and attributes
  private final String VCP_ROOT = "versioncontrol";
  private final String VCP_COMMAND = "command";
  private final String VCP_ID = "id";
  private final String VCP_VERSION = "version";
  private final String VCP_NAME = "name";
  private final String VCP_ERROR = "error";
  private final String VCP_FILE = "file";


  public VersionControlDriver() {
    loadProps();                
  }

  public VersionControlDriver(String vcimpl) {
    impl = vcimpl;
    loadProps();
  }

  private void loadProps(){
    try {
      drivers = new Properties();

      // Load the driver mapping.
      InputStream is = getClass().getClassLoader().getResourceAsStream(propfile);
      drivers.load(is);
    } // try 
    catch (IOException e) {
      drivers = null;
    } // catch:IOException 
  }

  public String getWorkDir() { return workdir; }

  /**
   * Null means "."; a separator is appended when missing, so " src " becomes "src/" on a system
   * whose separator is '/'.
   */
  public void setWorkDir(String dir){
    if (dir==null) dir = ".";

    String tdir = dir.trim();
    if (tdir.charAt(tdir.length()-1)!=File.separatorChar) workdir = tdir + File.separatorChar;
    else workdir = tdir;
  }

  public void setConnectionString(String cs){
      conn = cs;
  }
  
  public String getConnectionString(){
      return conn;
  }
  
  /**
   * Any exception while building the factory, such as no property for impl, is logged and turned
   * into an error response instead of being thrown.
   */
  public VCResponse execute(VCRequest req) throws VersionControlException {
    VCResponse rsp = null;
    TaskFactory tf = null;
    try {
      if (drivers!=null) tf = instantiateProvider(drivers.getProperty(impl));
    } catch(Exception e) {
      Logger.getDefault().error(null, e);
    }
    
    if (tf == null) {
      rsp = new VCResponse();
      rsp.error = "Unable to initialize version control driver (" + impl + ").";
    } else {
      // A null task means the factory does not support this command.
      Task task = tf.create(req.command);
      if (task != null) {
    	task.setDriver(this);
        rsp = task.execute(req);
      }
      else  {
        rsp = new VCResponse();
        rsp.error = "Invalid command '" + req.command + "' for current version control driver (" + impl + ").";
      }
    }
    return rsp;
  } 

  public org.w3c.dom.Document execute(org.w3c.dom.Document command) throws VersionControlException {
    VCRequest req = new VCRequest();
    VCResponse rsp = null;
      
    //
    // Parsing the request
    //
    
    Node it = command.getDocumentElement();
    // A non-element root is rejected, so the code below can read attributes safely.
    Element el = (it instanceof Element) ? (Element)it : null;

    if (el == null) throw new com.sap.rnz.versioncontrol.VersionControlException("Invalid XML");
    // DOM getAttribute returns an empty string for a missing attribute, so command and id are
    // never null here.
    req.command = el.getAttribute("command").trim();
    req.id = el.getAttribute("id").trim();
    NodeList list = it.getChildNodes();
    for(int i=0; i<list.getLength(); i++) {
      Node itel = list.item(i);
      Element elel = (itel instanceof Element) ? (Element)itel : null;

      // Every child element becomes a file descriptor, whatever its tag name.
      if (elel != null) {
        VCFileDescriptor vcfd = new VCFileDescriptor();
        vcfd.filename = elel.getAttribute("name");
        vcfd.version = elel.getAttribute("version");

        NodeList list1 = itel.getChildNodes();
        // Takes only the first Text child; CDATASection is a Text subtype, so CDATA content
        // matches as well.
        for(int j=0; j<list1.getLength(); j++) {
          Node ittext = list1.item(j);
          Text text = (ittext instanceof org.w3c.dom.Text) ? (org.w3c.dom.Text)ittext : null;
          if (text != null) {
            vcfd.data = text.getData();
            break;
          } // if:text            
        } // for:list1
        req.filelist.add(vcfd);        
      } // if:elel

    }  
  
    //
    // Processing
    //    
    
    TaskFactory tf = null;
    try {
      if (drivers!=null) tf = instantiateProvider(drivers.getProperty(impl));
    } catch(Exception e) {
      Logger.getDefault().error(null, e);
    }
    
    if (tf == null) {
      rsp = new VCResponse();
      rsp.error = "Unable to initialize version control driver (" + impl + ").";
    } else {
      Task task = tf.create(req.command);
      if (task != null) {
    	task.setDriver(this);
        rsp = task.execute(req);
      }
      else  {
        rsp = new VCResponse();
        rsp.error = "Invalid command '" + req.command + "' for current version control driver (" + impl + ").";
      }                    
    }

    //
    // Building response
    // 

    Document response = null;
    try {
      response = XmlUtilities.createDocument();                
      Element globalroot = response.createElement(VCP_ROOT);
      globalroot.setAttribute(VCP_COMMAND, req.command);
      // The id is echoed only when it is not blank.
      if (req.id != null && req.id.trim().length() > 0) globalroot.setAttribute(VCP_ID, req.id);
      response.appendChild(globalroot);
                 
      // When there is an error, only the error element is written and the file list is skipped.
      if (rsp.error != null) {
        Element f = response.createElement(VCP_ERROR);
        Text tn = f.getOwnerDocument().createTextNode(rsp.error);
        f.appendChild(tn);
        globalroot.appendChild(f);        

        return response;
      } // if:rsp.error

      for (int i=0; i<rsp.filelist.size(); i++) {
        VCFileDescriptor od = (VCFileDescriptor)rsp.filelist.elementAt(i);
        Element f = response.createElement(VCP_FILE);
        f.setAttribute(VCP_NAME, od.filename);
        if (od.version != null) f.setAttribute(VCP_VERSION, od.version);
        
        // File data goes into a CDATA section, so markup characters in the content need no
        // escaping.
        if (od.data != null) {
          CDATASection tn = f.getOwnerDocument().createCDATASection(od.data);
          f.appendChild(tn);
        } // if:od.data

        globalroot.appendChild(f);        
      } // for: rsp.filelist

    } // try
    catch (Exception e) {
      // A failure while building the response is logged, and the caller gets null, not an
      // exception.
      Logger.getDefault().error(null, e);
      return null;      
    }
         
    return response;
  }
      
  /**
   * Needs a no-argument constructor; a class that is not a TaskFactory fails at the cast, and a
   * null class name fails in Class.forName.
   */
  private TaskFactory instantiateProvider(String etClass) throws Exception {

    Class targetClass = Class.forName(etClass); 
    Constructor constr = targetClass.getDeclaredConstructor(); 
    TaskFactory task = (TaskFactory)constr.newInstance();       
      
    return task;
  }

}
