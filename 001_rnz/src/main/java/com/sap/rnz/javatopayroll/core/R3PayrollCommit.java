/*
 * Commits an Eclipse payroll project's pending schema, rule, wage type and processing class edits
 * to the remote system reached through R3Functions. commit resolves the project environment and
 * one shared R3Functions from the project folder, then checks authority for every pending item. It
 * then asks the user for a transport target and sends the deletions, then the creations and
 * updates. Each kind gets its own fresh generator per phase, and all of them share the same
 * environment, connection and CHECK_MODE.
 */
package com.sap.rnz.javatopayroll.core;

import com.sap.rnz.javatopayroll.interfaces.IPayrollCommit;
import com.sap.rnz.javatopayroll.interfaces.IPayrollCommitResources;
import com.sap.rnz.payroll.NameProvider;
import com.sap.rnz.payroll.access.R3Functions;
import com.sap.rnz.payroll.env.ClientEnvironment;
import com.sap.rnz.payroll.env.PayrollEnvironment;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.util.Logger;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.ListDialog;

/**
 * Stateless holder of static helpers; the only state is CHECK_MODE, which is read but never
 * changed here.
 */
public class R3PayrollCommit {
    // static flag, indicating whether we only want to commit changes to the customizing 
    // (default is false => update all values)
    private static boolean CHECK_MODE = false; 

    /**
     * Commit changes to R/3 system
     * @param project the eclipse package to be commited
     * @param data the interface populated by the commit class
     */
    public static void commit(IProject project, IPayrollCommit data) {
    	// Both start as null so they are in scope after the try block; any setup failure throws,
    	// so past the catch they are always set.
    	ProjectEnvironment projectEnvironment = null;
    	R3Functions r3func = null; 
        String language;
        
        try {
            // Locates the project's "src.config" folder only to derive the project root directory
            // from its file-system path.
            IFolder fld = project.getProject().getFolder("src.config");
            String  pathToFolder = fld.getLocation().toOSString();
            // Runs exactly once, stripping the last path segment: "/ws/proj/src.config" becomes
            // "/ws/proj", the directory handed to getProjectEnvironment.
            for (int i = 0; i < 1; i++) {
            	pathToFolder = pathToFolder.substring(0, pathToFolder.lastIndexOf(java.io.File.separator));
            }    
            projectEnvironment = PayrollEnvironment.getProjectEnvironment(pathToFolder);
            language = projectEnvironment.getClientEnvironment().getLanguage();
            r3func = new R3Functions(projectEnvironment.getClientEnvironment().getR3Connection(), language);
        } catch (Throwable ex) {
            throw new RuntimeException("Unable to setup environment", ex);
        }

        ClientEnvironment cle = projectEnvironment.getClientEnvironment();
        // Client-level check with the same activity code 2 used for the per-object checks below.
        cle.checkAuthority(2);

        // make sure that the user is authorised to perform the selected actions
        // on the selected objects
        checkAuthority(data.getSchemas() , new R3SchemaGenerator(projectEnvironment, r3func, CHECK_MODE), NameProvider.SCHEMA.getHrCode());
        checkAuthority(data.getRules() , new R3RuleGenerator(projectEnvironment, r3func, CHECK_MODE), NameProvider.RULE.getHrCode());
        checkAuthority(data.getWageTypes() , new R3WageTypeGenerator(projectEnvironment, r3func, CHECK_MODE), NameProvider.WAGETYPE.getHrCode());
        checkAuthority(data.getProcessingClasses() , new R3WageTypeAttributesGenerator(projectEnvironment, r3func, CHECK_MODE, NameProvider.PCLASS, NameProvider.PCLASSVALUE), NameProvider.PCLASS.getHrCode());
        
        try {
            // The target chosen here is stored on the shared r3func, so every generator built
            // below uses it.
            List choices = r3func.getTargetSystems();
            
            if (choices == null || choices.isEmpty()) {
                // With no target systems there is nothing to choose, and an empty target is set
                // without showing a dialog.
                r3func.setTargetTransportSystem("");
            } else {
                ListDialog dialog = new ListDialog(new Shell());
                dialog.setBlockOnOpen(true);
                dialog.setMessage("Select a transport target system");
                dialog.setContentProvider(new ArrayContentProvider());
                dialog.setLabelProvider(new LabelProvider());
                // Adds "LOCAL" to the very list returned by getTargetSystems, so it must be
                // modifiable.
                choices.add("LOCAL");
                dialog.setInput(choices);
                dialog.setTitle("R3 transport setup");
                // 1 is the dialog's cancel code; without a selection the commit goes on
                if (dialog.open() != 1) {
                    Object[] results = dialog.getResult();
                    if (results != null && results.length != 0) {
                        String result = (String) results[0];
                        // "LOCAL" is only a display choice and is stored as the empty target, the
                        // same value used when no systems exist.
                        if (result.equals("LOCAL")) {
                            result = "";
                        }
                        r3func.setTargetTransportSystem(result);
                    }
                }
            }
        } catch (PayrollToolsException e) {
            Logger.getDefault().error(null, e);
        }        
        
        // Deletions go from schemas down to processing classes, and creations and updates run in
        // the opposite order, from processing classes up to schemas.
        performDelete(new R3SchemaGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getSchemas().getDeletions());
        performDelete(new R3RuleGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getRules().getDeletions());
        performDelete(new R3WageTypeGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getWageTypes().getDeletions());           
        performDelete(new R3WageTypeAttributesGenerator(projectEnvironment, r3func, CHECK_MODE, NameProvider.PCLASS, NameProvider.PCLASSVALUE), 
                        data.getProcessingClasses().getDeletions());
        
        // For each kind, additions are committed before changes.
        performCreate(new R3WageTypeAttributesGenerator(projectEnvironment, r3func, CHECK_MODE, NameProvider.PCLASS, NameProvider.PCLASSVALUE), 
                        data.getProcessingClasses().getAdditions());
        performUpdate(new R3WageTypeAttributesGenerator(projectEnvironment, r3func, CHECK_MODE, NameProvider.PCLASS, NameProvider.PCLASSVALUE), 
                        data.getProcessingClasses().getChanges());

        performCreate(new R3WageTypeGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getWageTypes().getAdditions());
        performUpdate(new R3WageTypeGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getWageTypes().getChanges());
        
        performCreate(new R3RuleGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getRules().getAdditions());
        performUpdate(new R3RuleGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getRules().getChanges());

        performCreate(new R3SchemaGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getSchemas().getAdditions());
        performUpdate(new R3SchemaGenerator(projectEnvironment, r3func, CHECK_MODE), 
                        data.getSchemas().getChanges());
    }
    
    /**
     * Null collections are skipped. Each deleted name, added unit and changed unit is passed
     * unchanged to the generator's own check.
     */
    private static void checkAuthority(IPayrollCommitResources resources, R3CodeGenerator generator, String objectType) {
        
        // deletions, additions and changes all require activity 2
        Collection items = resources.getDeletions();
        if (items != null) {
            for (final Iterator it = items.iterator(); it.hasNext(); ) { 
                generator.checkAuthority(it.next(), 2);
            }
        }
        items = resources.getAdditions();
        if (items != null) {
            for (final Iterator it = items.iterator(); it.hasNext(); ) { 
                generator.checkAuthority(it.next(), 2);
            }
        }
        
        items = resources.getChanges();
        if (items != null) {
            for (final Iterator it = items.iterator(); it.hasNext(); ) { 
                generator.checkAuthority(it.next(), 2);
            }
        }
    }

    /**
     * Deletions are String names. The first item the generator refuses stops the whole commit with
     * its warnings. Items already deleted before that failure are not undone here.
     */
    private static void performDelete(R3CodeGenerator generator, Collection resources) {
        if (resources != null && ! resources.isEmpty()) {           
            for (final Iterator it = resources.iterator(); it.hasNext(); ) { 
                if (! generator.commitDelete((String) it.next())) {
                    throw new RuntimeException("Failed to commit:" +
                                    generator.getWarnings());                   
                }
            }
        }
    }

    /**
     * Additions must be ICompilationUnit objects; any other element fails the cast. As with
     * deletions, the first refused item aborts the remaining work.
     */
    private static void performCreate(R3CodeGenerator generator, Collection resources) {
        if (resources != null && ! resources.isEmpty()) {
            for (final Iterator it = resources.iterator(); it.hasNext(); ) {
                if (! generator.commitCreate((ICompilationUnit) it.next())) {
                    throw new RuntimeException("Failed to commit:" +
                                    generator.getWarnings());                   
                }
            }
            
        }
    }

    /**
     * Same pattern as performCreate but calls commitUpdate. Null or empty collections do nothing.
     */
    private static void performUpdate(R3CodeGenerator generator, Collection resources) {
        if (resources != null && ! resources.isEmpty()) {
            for (final Iterator it = resources.iterator(); it.hasNext(); ) {
                if (! generator.commitUpdate((ICompilationUnit) it.next())) {
                    throw new RuntimeException("Failed to commit:" +
                                    generator.getWarnings());                   
                }
            }
            
        }
    }

}
