/*
 * Sets up the schema editor's source viewer with the JDT color manager, JDT preferences and Java
 * partitioning. Only default-content-type text is highlighted by a SchemaCodeScanner, which is
 * given this configuration.
 */
package com.sap.rnz.payrollconfigurator.editors.schema;

import com.sap.rnz.payrollconfigurator.editors.IEditor;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jdt.ui.text.IJavaPartitions;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;

public class SchemaSourceViewerConfiguration extends
		JavaSourceViewerConfiguration {

	public SchemaSourceViewerConfiguration(SchemaJavaEditor editor) {
		super(JavaPlugin.getDefault().getJavaTextTools().getColorManager(),
				JavaPlugin.getDefault().getPreferenceStore(),
				editor.getTextEditor(),
				IJavaPartitions.JAVA_PARTITIONING);


	}

	/*
	 * @see SourceViewerConfiguration#getPresentationReconciler(ISourceViewer)
	 */
	public IPresentationReconciler getPresentationReconciler(
			ISourceViewer sourceViewer) {
		// Starts from the Java reconciler so that comments and strings keep their Java
		// highlighting; the cast relies on the superclass returning a PresentationReconciler.
		PresentationReconciler reconciler = (PresentationReconciler) super.getPresentationReconciler(sourceViewer);		
		SchemaCodeScanner codeScanner = new SchemaCodeScanner(this);
		
		DefaultDamagerRepairer dr = new DefaultDamagerRepairer(codeScanner);
		// One DefaultDamagerRepairer serves as both damager and repairer, so the region an edit
		// damages is the region the schema scanner rescans.
		reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
		reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);

		return reconciler;
	}
	
	/**
	 * The cast requires that the text editor passed to the constructor implements IEditor.
	 */
	public IEditor getMainEditor() {
		return (IEditor) super.getEditor();
	}
	
	/**
	 * Widens the inherited protected accessor to public.
	 */
	public RuleBasedScanner getCodeScanner(){
		return super.getCodeScanner();
	}
	
	public IColorManager getColorManager(){
		return super.getColorManager();
	}

}
