/*
 * Configures the rule source editor on top of JDT's Java source viewer configuration. Syntax
 * coloring for the default content type goes through RuleCodeScanner, and text hovers are wrapped
 * in RuleHover. Other partitions keep JDT's damagers and repairers, because the reconciler built
 * by the superclass is reused.
 */
package com.sap.rnz.payrollconfigurator.editors.rule;

import com.sap.rnz.payrollconfigurator.editors.IEditor;

import org.eclipse.jdt.internal.ui.JavaPlugin;
import org.eclipse.jdt.ui.text.IColorManager;
import org.eclipse.jdt.ui.text.JavaSourceViewerConfiguration;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.source.ISourceViewer;

class RuleSourceViewerConfiguration extends JavaSourceViewerConfiguration {

	/**
	 * Returned unchanged by both getTextHover methods when set; while it is null, each call builds
	 * a new RuleHover.
	 */
	RuleHover ruleHover = null;
	
	public IEditor getMainEditor() {
		return (IEditor)super.getEditor();
	}
	
	public RuleSourceViewerConfiguration(RuleJavaEditor editor) {
		// Takes JDT's shared color manager and preference store, together with a partitioning
		// name.
		super(JavaPlugin.getDefault().getJavaTextTools().getColorManager(), 
				JavaPlugin.getDefault().getPreferenceStore(),
				editor,
				"___java_partitioning");
	}
	
	@Override
	public IPresentationReconciler getPresentationReconciler(
			ISourceViewer sourceViewer) {
		PresentationReconciler reconciler = (PresentationReconciler)super.getPresentationReconciler(sourceViewer);
		// Replaces only the default content type's damager and repairer; the scanner receives this
		// configuration.
		RuleCodeScanner codeScanner = new RuleCodeScanner(this);
		DefaultDamagerRepairer dr =new DefaultDamagerRepairer(codeScanner);
        reconciler.setDamager(dr, IDocument.DEFAULT_CONTENT_TYPE);
        reconciler.setRepairer(dr, IDocument.DEFAULT_CONTENT_TYPE);
		return reconciler;
	}

	/**
	 * Makes the inherited scanner and color manager reachable from outside the subclass.
	 */
	public RuleBasedScanner getCodeScanner() {
		return super.getCodeScanner();
	}
	
	public IColorManager getColorManager() {
		return super.getColorManager();
	}
	
	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType, int stateMask) {
		if(ruleHover != null)
			return ruleHover;
		// The JDT hover for this content type and state mask is passed into a new RuleHover along
		// with the editor.
		return new RuleHover(super.getTextHover(sourceViewer, contentType, stateMask), getEditor());
	}
	
	@Override
	public ITextHover getTextHover(ISourceViewer sourceViewer, String contentType) {
		if(ruleHover != null)
			return ruleHover;
		return new RuleHover(super.getTextHover(sourceViewer, contentType), getEditor());
	}
}
