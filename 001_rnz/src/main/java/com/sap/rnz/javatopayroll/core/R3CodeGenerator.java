package com.sap.rnz.javatopayroll.core;

import com.sap.rnz.javatopayroll.JavaToPayrollPlugin;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.util.Logger;

import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IBuffer;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.jdt.core.dom.CompilationUnit;
import org.eclipse.jdt.core.dom.Javadoc;
import org.eclipse.jdt.core.dom.LineComment;
import org.eclipse.jdt.core.dom.TypeDeclaration;

/**
 * Handles some common code generation functionalities. 
 * Specific implementation require derivatives from this class
 *
 */
public abstract class R3CodeGenerator {
    List m_comments = null;
    LineComment m_last_scanned_position = null;
    Iterator m_last_position = null;
    IBuffer buffer = null;
    IProject project = null;
    ASTParser parser = null;
    private CompilationUnit m_unit; // current compilation unit
    private List<String> m_warnings = new Vector();
    private boolean m_check = false; // customizing only checks are commited
    private R3Functions m_r3func = null;  // link to BAPI access class - keep here to save getting it
    // various times.
    private final ProjectEnvironment m_project_env;

    /**
     * Constructor
     * @param project 
     */
    public R3CodeGenerator(IProject project) {
        m_r3func = null;
        m_check = false;
        IFolder fld = project.getProject().getFolder("src.config");
        String pathToFolder = fld.getLocation().toOSString();
        // Runs once, cutting the last path segment, so the environment is looked up for the folder
        // holding src.config, for example "/ws/proj/src.config" becomes "/ws/proj".
        for (int i = 0; i < 1; i++) {
            pathToFolder = pathToFolder
                    .substring(
                            0,
                            pathToFolder
                                    .lastIndexOf(java.io.File.separator));
        }
        m_project_env = PayrollEnvironment
                .getProjectEnvironment(pathToFolder);
    }

    /**
     * Constructor
     * @param prjenv
     * @param r3Func
     * @param checkMode
     */
    public R3CodeGenerator(ProjectEnvironment prjenv, R3Functions r3Func,
                    boolean checkMode) {
        m_r3func = r3Func;
        m_project_env = prjenv;
        m_check = checkMode;
    }

    /**
     * Return class unit - to support class service method
     * @return unit for current class
     */
    protected CompilationUnit getCompilationUnit() {
        return m_unit;
    }

    /**
     * Return the project environment
     * @return project environment
     */
    public ProjectEnvironment getProjectEnvironment() {
        return m_project_env;
    }

    /**
     * Return the R3 connection
     * @return R3 connection
     */
    protected R3Functions getR3Functions() {
        String language;

        // Created on first use and kept for later calls; any failure, including errors, surfaces
        // as an unchecked exception.
        if (m_r3func == null) {
            language = getProjectEnvironment().getClientEnvironment()
                            .getLanguage();
            try {
                m_r3func = new R3Functions(getProjectEnvironment()
                                .getClientEnvironment().getR3Connection(),
                                language);
            } catch (Throwable e) {
                throw new RuntimeException("Unable to get environment", e);
            }
        }
        return m_r3func;
    }

    /**
     * Check whether check mode is set
     * @return true if check mode is set
     */
    public boolean isCheckMode() {
        return m_check;
    }

    /**
     * Get warnings 
     * @return string representation of warnings if there are any
     */
    public String getWarnings() {
        // Null, not an empty string, signals no warnings; otherwise entries are joined with
        // newlines and no trailing newline.
        if (m_warnings.isEmpty()) {
            return null;
        }
        StringBuffer warning = new StringBuffer();
        Iterator it = m_warnings.iterator();
        while (true) {
            warning.append(it.next());
            if (it.hasNext()) {
                warning.append("\n");
            } else {
                break;
            }
        }
        return warning.toString();
    }

    /**
     * Return the Abap name of the called object
     * @param onj java object
     * @return the HCM notation of that object
     */
    public abstract String getAbapName(Object onj);

    /**
     * Start the generation 
     * @param source the resource to generate
     */
    public void generate(ICompilationUnit source) {
        // Warnings cover only the latest generate call.
        m_warnings.clear();
        try {
            buffer = (source).getBuffer();
        } catch (JavaModelException e) {
            Logger.getDefault().warning(null, e);
            throw new RuntimeException("Unable to get data", e);
        }
        // The parser is fetched once and reused for later sources.
        if (parser == null) {
            parser = JavaToPayrollPlugin.getDefault().getJavaParser();
        }

        // Subclass setup runs before parsing, so init cannot rely on the new unit.
        init();
        parser.setSource(source);
        m_unit = (CompilationUnit) (parser.createAST(null));

        // Scan state is reset because the earlier positions belong to the previous unit's
        // comments.
        m_comments = m_unit.getCommentList();
        m_last_scanned_position = null;
        m_last_position = null;

        // Only the first top-level type is processed; a source without types fails here.
        parse((TypeDeclaration) m_unit.types().get(0));
    }

    /**
     * Determine if there is a line comment shortly after the position in the buffer
     * @param start the buffer position to search from
     * @return null if no immediate comment, otherwise the comment text
     */
    String getFollowingComment(int start) {
        String comment = null;
        LineComment lc;
        Object oc = null;
        int sp;
        int offset;

        // Resumes the scan from the last comment seen only when that comment starts before start,
        // so callers asking with increasing positions walk the comment list once; a smaller or
        // equal start restarts from the first comment.
        if (m_last_scanned_position != null
                        && m_last_scanned_position.getStartPosition() < start) {
            oc = m_last_scanned_position;
        } else {
            // reset the scan 
            m_last_position = m_comments.iterator();
            if (m_comments.isEmpty()) {
                return null;
            }
            oc = m_comments.get(0);
        }
        do {
            if (oc instanceof LineComment) {
                lc = (LineComment) oc;
                m_last_scanned_position = lc;

                // check if comment is immediately following comment section
                sp = m_last_scanned_position.getStartPosition();
                offset = sp - start; // offset is distance
                // Accepts a comment starting 1 to 10 characters after start. For start 100, a
                // comment at 105 is checked and one at 111 ends the search.
                if (offset > 0 && offset <= 10) {
                    // found the next one in sequence
                    comment = buffer.getText(sp + 2, m_last_scanned_position
                                    .getLength() - 2);

                    // found next one but it is not on immediately following
                    // line!
                    if (buffer.getText(start, offset).indexOf("\n") >= 0) {
                        // Whitespace or code may separate them, but a line break means the comment
                        // belongs to the next line and is not reported.
                        comment = null;
                    }
                    break;
                } else {
                    // are we still inside the range - if not just exit
                    // here with null value
                    if (offset > 10) {
                        break;
                    }
                }
            }
            if (m_last_position.hasNext()) {
                oc = m_last_position.next();
            } else {
                break;
            }
        } while (true);
        return comment;
    }

    /**
     * Adds warning
     * @param warning string
     */
    protected void addWarning(String className, String warning) {
        // For class "X" and text y this gives X: "y".
        m_warnings.add(className + ": \"" + warning + "\"");
    }

    /**
     * Adds warning
     * @param warning
     */
    protected void addWarning(String warning) {
        m_warnings.add(warning);
    }

    /**
     * Initialize the class
     */
    protected abstract void init();

    /**
     * Parse the current class i.e. artifact
     * @param t 
     */
    protected void parse(TypeDeclaration t) {
        Javadoc jd;

        jd = t.getJavadoc();
        // A deprecated class is still processed but gets a warning.
        if (jd != null && jd.getComment() != null
                        && jd.getComment().indexOf("@deprecated") > -1) {
            addWarning("Uncomittable", "class is deprecated");
        }
    }

    /**
     * Verify that the user has authority
     * @param obj object to be generated
     * @param actvity activity 
     */
    public void checkAuthority(Object obj, int actvity) {
        // Both the HR type and the ABAP name come from the subclass.
        getProjectEnvironment().getClientEnvironment().checkAuthority(
                        getHrType(), getAbapName(obj), actvity);
    }

    /**
     * Perform an update
     * @param unit the callable unit
     * @return true on success
     */
    public abstract boolean commitUpdate(ICompilationUnit unit);

    /**
     * Perform a create
     * @param unit the callable unit
     * @return true on successful creation
     */
    public abstract boolean commitCreate(ICompilationUnit unit);

    /**
     * Get the hr model 
     * @return string of model
     */
    public abstract String getHrType();

    /**
     * Perform a delete
     * @param hrname the H/R name of object to delete
     * @return true on successful deletion
     */
    public abstract boolean commitDelete(String hrname);
}
