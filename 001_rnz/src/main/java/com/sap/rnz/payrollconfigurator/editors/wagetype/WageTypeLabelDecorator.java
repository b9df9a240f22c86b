/*
 * Decorates labels and icons in the payroll configuration tree. It extends the JDT problems
 * decorator so that problem markers of the underlying Java elements show up, and it adds top-right
 * diff overlays that compare elements against their wage type's model configuration. decorateImage
 * first applies the problem adornment, then gathers diff overlays into a private DiffDecoration by
 * running decorate on a node's children or on the element itself. It then composes them onto the
 * icon through DiffImageDescriptor. Composed images come from the shared LocalResourceManager,
 * which dispose releases.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.PackageNode;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.symbolicaccount.SymbolicAccount;
import com.sap.rnz.payrollconfigurator.model.wagetype.AverageBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClass;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.Posting;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClass;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;

import java.util.Arrays;
import java.util.LinkedList;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IField;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.DeviceResourceException;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;

public class WageTypeLabelDecorator extends ProblemsLabelDecorator {

	/**
	 * Owns the composed images made in getImageByDiffDecoration, so they stay valid only until
	 * dispose runs.
	 */
	private LocalResourceManager manager = new LocalResourceManager(JFaceResources.getResources());
	
	/**
	 * Paints a base image and then up to four overlays; each overlay's array index picks its
	 * corner, and any entry from index 4 upward is never drawn.
	 */
	private class DiffImageDescriptor extends CompositeImageDescriptor {
		private Image baseImage;
		private ImageDescriptor[] overlays;
		private ImageData baseImageData;
		private Point size;
		
		public DiffImageDescriptor(Image image, ImageDescriptor[] overlays) {
			baseImage = image;
			this.overlays = overlays;
			baseImageData = baseImage.getImageData();
			// The canvas takes the base image's size, so overlays are placed inside the original
			// icon's bounds rather than enlarging it.
			size = new Point(baseImageData.width, baseImageData.height);
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.resource.CompositeImageDescriptor#drawCompositeImage(int, int)
		 */
		protected void drawCompositeImage(int width, int height) {
			// The base image is drawn first so that the overlays paint over it.
			drawImage(baseImageData, baseImageData.x, baseImageData.y);
			for (int i = 0; i < overlays.length; i++) {
				ImageDescriptor desc = overlays[i];
				if (desc != null) {
    				ImageData data = desc.getImageData();
    				if (data == null) continue;
    				switch (i) {
    					case 0:
    						drawImage(data, 0, 0);
    						break;
    					case 1:
    						// Right-aligns the overlay; for example, a 16-pixel-wide canvas and a
    						// 7-pixel overlay give x = 9.
    						drawImage(data, width - data.width, 0);
    						break;
    					case 2:
    						drawImage(data, 0, height - data.height);
    						break;
    					case 3:
    						drawImage(data, width - data.width, height - data.height);
    						break;
    					default:
							break;
    				}
				}
			}
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.resource.CompositeImageDescriptor#getSize()
		 */
		protected Point getSize() {
			return size;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			// ORs the hashes of the base and the non-null overlays, so two descriptors that pass
			// equals (same base, Arrays.equals overlays) always produce the same hash.
			int ret = baseImage.hashCode();
			for (int i = 0; i < overlays.length; i++) {
				ImageDescriptor desc = overlays[i];
				if (desc != null) ret |= desc.hashCode();
			}
			return ret;
		}
		
		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			// Requires the exact class, so a subclass instance never compares equal.
			if (obj != null && DiffImageDescriptor.class.equals(obj.getClass())) {
				DiffImageDescriptor that = (DiffImageDescriptor) obj;
				if (this.baseImage.equals(that.baseImage) && Arrays.equals(this.overlays, that.overlays)) {
					return true;
				} else return false;
			} else return false;
		}
	}
	
	/**
	 * Collects only image overlays, one slot per quadrant constant; the prefix, suffix, color and
	 * font calls are ignored, so only icon changes survive.
	 */
	private class DiffDecoration implements IDecoration {
		private static final int DECORATOR_ARRAY_SIZE = 5;

		private ImageDescriptor[] descriptors = new ImageDescriptor[DECORATOR_ARRAY_SIZE];
		private boolean hasDecoration = false;
		
		DiffDecoration() {
			super();
		}

		public org.eclipse.jface.viewers.IDecorationContext getDecorationContext() {
			return org.eclipse.jface.viewers.DecorationContext.DEFAULT_CONTEXT;
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IDecoration#addSuffix(java.lang.String)
		 */
		public void addSuffix(String suffix) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IDecoration#addPrefix(java.lang.String)
		 */
		public void addPrefix(String prefix) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IDecoration#setForegroundColor(org.eclipse.swt.graphics.Color)
		 */
		public void setForegroundColor(Color color) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IDecoration#setBackgroundColor(org.eclipse.swt.graphics.Color)
		 */
		public void setBackgroundColor(Color color) {
		}

		/* (non-Javadoc)
		 * @see org.eclipse.jface.viewers.IDecoration#setFont(org.eclipse.swt.graphics.Font)
		 */
		public void setFont(Font font) {
		}

		public void addOverlay(ImageDescriptor overlay) {
			// An overlay given without a quadrant goes to the bottom-left slot.
			addOverlay(overlay, IDecoration.BOTTOM_LEFT);
		}

		public void addOverlay(ImageDescriptor overlay, int quadrant) {
			// An out-of-range quadrant is dropped without marking the decoration as present.
			if (quadrant < 0 || quadrant >= DECORATOR_ARRAY_SIZE) return;
			// The first overlay in a slot wins, so when children are scanned in order, the
			// earliest child with a diff decides the top-right icon; later calls still set
			// hasDecoration.
			if (descriptors[quadrant] == null) descriptors[quadrant] = overlay;
			hasDecoration = true;
		}
		
		public boolean hasDecoration() {
			return hasDecoration;
		}
		
		public ImageDescriptor[] getOverlays() {
			// Returns the live slot array, which DiffImageDescriptor then indexes by corner.
			return descriptors;
		}
	}

	/**
	 * Unwraps a tree node to its value. A lightweight Java element becomes its referenced Java
	 * element, or its resource when there is no reference, and a package node becomes its Java
	 * element; anything else passes through unchanged. The result is what the JDT superclass
	 * inspects.
	 */
	public Object getUnderlyingElement(Object node) {
		Object element = node;
		if (node instanceof PayrollTreeNode) element = ((PayrollTreeNode) node).getValue();
		if (element instanceof ILightWeightJavaElement) {
			IJavaElement je = (IJavaElement) ((ILightWeightJavaElement) element).getReferencedElement();
			if (je == null) element = ((ILightWeightJavaElement) element).getResource(); 
			else element = je;
		} else if (element instanceof PackageNode) {
			element = ((PackageNode) element).getJavaElement();
		}
		return element;
	}
	/**
	 * Resolves the wage type from the great-grandparent of javaElement and the posting from its
	 * parent, then looks the posting up by name in the FI posting configuration. Nothing happens
	 * when that configuration is absent. A missing posting gets diff image 2, and a non-empty
	 * getDiffs result gets image 3; a PayrollToolsException leaves the element without an overlay.
	 */
	public void internalSymbolicAccountDecorate(ILightWeightJavaElement ie, IDecoration decoration, IJavaElement javaElement) {
		WageType wt = (WageType) ElementFactory.getElement(javaElement.getParent().getParent().getParent());
		FIPosting modelCfg = (FIPosting) wt.getModelConfig(FIPosting.CONFIGURATION_TYPE);
		if (modelCfg != null) {
			Posting pst = (Posting) ElementFactory.getElement(javaElement.getParent());
			Posting je = modelCfg.getPostings().get(pst.getName());
			if (je == null) {
				decoration.addOverlay(DiffUtils.getDiffImageDescriptor(2), IDecoration.TOP_RIGHT);
			} else {
				try {
					LinkedList diffs = pst.getDiffs(je);
					if (diffs != null && diffs.size() > 0) decoration.addOverlay(DiffUtils.getDiffImageDescriptor(3), IDecoration.TOP_RIGHT);
				} catch (PayrollToolsException e) {}
			}
		}
	}
	
	/**
	 * Resolves the wage type from the grandparent and chooses the configuration map by element
	 * kind. Processing and evaluation classes are keyed by the primary type's fully qualified
	 * name, cumulation wage types by the referenced field's name, and average and valuation bases
	 * by the Java type's simple name. Any other kind returns with no overlay.
	 */
	public void internalValuationClassDecorate(ILightWeightJavaElement ie, IDecoration decoration, IJavaElement javaElement) {
		WageType wt = (WageType) ElementFactory.getElement(javaElement.getParent().getParent());
		WagetypeValuations modelCfg = (WagetypeValuations) wt.getModelConfig(WagetypeValuations.CONFIGURATION_TYPE);
		if (modelCfg != null) {
			IPayrollElement je = null;
			if (ie instanceof ProcessingClass || ie instanceof ProcessingClassValue) {
				je = (IPayrollElement) modelCfg.getProcessingClassValues().get(((IPayrollElement)ie).getPrimaryType().getFullyQualifiedName());
			} else if (ie instanceof EvaluationClass || ie instanceof EvaluationClassValue) {
				je = (IPayrollElement) modelCfg.getEvaluationClassValues().get(((IPayrollElement)ie).getPrimaryType().getFullyQualifiedName());
			} else if (ie instanceof WageType) {
				je = (IPayrollElement) modelCfg.getCumulationWageTypes().get(((IField)((IPayrollElement)ie).getReferencedElement()).getElementName());
			} else if (ie instanceof AverageBase) {
				je = (IPayrollElement) modelCfg.getAverageBases().get(((IType)((IPayrollElement)ie).getJavaElement()).getElementName());
			} else if (ie instanceof ValuationBase) {
				je = (IPayrollElement) modelCfg.getValuationBases().get(((IType)((IPayrollElement)ie).getJavaElement()).getElementName());
			} else {
				return;
			}
			if (je == null) {
				decoration.addOverlay(DiffUtils.getDiffImageDescriptor(2), IDecoration.TOP_RIGHT);
			} else {
				IElement pcv = ElementFactory.getElement(javaElement);
				IElement pcv1 = ElementFactory.getElement(je);
				// Difference is decided by equals on the two elements that ElementFactory builds,
				// one from the tree element and one from the configured entry.
				if (!pcv.equals(pcv1)) {
					decoration.addOverlay(DiffUtils.getDiffImageDescriptor(3), IDecoration.TOP_RIGHT);
				} 
			}
		}
	}
	
	/**
	 * Adds diff overlays and then the JDT problem decoration. Average and valuation bases, and
	 * elements with a referenced element, return early, so they never reach super.decorate. Other
	 * lightweight elements get a DiffUtils-computed overlay only when showDiffs is set, and
	 * configurations always get one.
	 */
	public void internalDecorate(final Object element, IDecoration decoration, final IProject project, boolean showDiffs) {
		if (element instanceof ILightWeightJavaElement) {
			final ILightWeightJavaElement ie = (ILightWeightJavaElement) element;
			// These kinds are checked before getReferencedElement, so they always go through the
			// valuation comparison against their own Java element.
			if (ie instanceof AverageBase || ie instanceof ValuationBase) { // TODO Find the correct super type
				if (ie.getJavaElement() != null) internalValuationClassDecorate(ie, decoration, ie.getJavaElement());
				return;
			}
			if (ie.getReferencedElement() != null) {
				if (ie instanceof ProcessingClass || ie instanceof ProcessingClassValue || 
						ie instanceof EvaluationClass || ie instanceof EvaluationClassValue || 
						ie instanceof WageType) {
					internalValuationClassDecorate(ie, decoration, (IJavaElement) ie.getReferencedElement());
				} else if (ie instanceof SymbolicAccount) {
					internalSymbolicAccountDecorate(ie, decoration, (IJavaElement) ie.getReferencedElement());
				}
				// Referenced elements of any other kind return here with no overlay and no problem
				// decoration.
				return;
			}
			if (showDiffs) {
				int diffType = DiffUtils.getDiffType((ILightWeightJavaElement) element, project);
				decoration.addOverlay(DiffUtils.getDiffImageDescriptor(diffType), IDecoration.TOP_RIGHT);
			}
		} else if (element instanceof IConfiguration){
			int diffType = DiffUtils.getDiffType(((IConfiguration) element).getJavaType(), project);
			decoration.addOverlay(DiffUtils.getDiffImageDescriptor(diffType), IDecoration.TOP_RIGHT);
		}
		super.decorate(getUnderlyingElement(element), decoration);
	}
	
	/**
	 * Takes the project from a tree node; for any other object the project stays null. Diffs are
	 * always requested on this path.
	 */
	public void decorate(Object obj, IDecoration decoration) {
		Object element = obj;
		IProject project = null;
		if (element instanceof PayrollTreeNode) {
			PayrollTreeNode node = (PayrollTreeNode) element;
			element = node.getValue();
			project = node.getProject();
		}
		internalDecorate(element, decoration, project, true);
	}

	/**
	 * For a tree node, the adornment comes from its children: the first child whose flags equal
	 * ERROR stops the scan, otherwise the last child with any non-zero flag is used. A node with
	 * no flagged children falls back to its own underlying element.
	 */
	private Image decorateImageByProblem(Image image, Object element) {
		if (element instanceof PayrollTreeNode) {
			PayrollTreeNode node = (PayrollTreeNode) element;
			Object[] children = node.getChildren();
			if (children != null) {
				Object relevantElement = null;
				for (int i = 0; i < children.length; i++) {
					Object el = getUnderlyingElement(children[i]);
					int flag = computeAdornmentFlags(el);
					if (flag != 0) {
						relevantElement = el;
						if (flag == org.eclipse.jdt.ui.JavaElementImageDescriptor.ERROR) break;
					}
				}
				if (relevantElement != null) {
					return super.decorateImage(image, relevantElement);
				}
			}
		} 
		return super.decorateImage(image, getUnderlyingElement(element));
	}
	
	/**
	 * If any child of a tree node yields an overlay, the icon is composed from the children alone
	 * and the node itself is not consulted. Otherwise the element's own decoration is tried, and
	 * the image is returned unchanged when nothing was added.
	 */
	private Image decorateImageByDiff(Image image, Object element) throws DeviceResourceException {
		DiffDecoration decoration = new DiffDecoration();
		if (element instanceof PayrollTreeNode) {
			PayrollTreeNode node = (PayrollTreeNode) element;
			Object[] children = node.getChildren();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					decorate(children[i], decoration);
				}
				if (decoration.hasDecoration()) return getImageByDiffDecoration(image, decoration);
			}
		} 
		decorate(element, decoration);
		if (decoration.hasDecoration()) return getImageByDiffDecoration(image, decoration);
		return image;
	}

	/**
	 * Falls back to the undecorated input when the plugin helper returns no managed image.
	 */
	private Image getImageByDiffDecoration(Image image, DiffDecoration decoration) {
		DiffImageDescriptor desc = new DiffImageDescriptor(image, decoration.getOverlays());
		Image ret = PayrollconfiguratorPlugin.createManagedImage(manager, desc, false);
		if (ret == null) ret = image;
		return ret;
	}
	
	/**
	 * Problem adornment is applied first, so the diff overlays are composed on top of it. A
	 * DeviceResourceException drops only the diff layer.
	 */
	public Image decorateImage(Image image, Object element) {
		Image decoratedImage = decorateImageByProblem(image, element);
		try {
			return decorateImageByDiff(decoratedImage, element);
		} catch (DeviceResourceException e) {
			return decoratedImage;
		}
	}

	/**
	 * Unwraps a tree node so the superclass receives the model value.
	 */
	public String decorateText(String text, Object element) {
		if (element instanceof PayrollTreeNode) {
			PayrollTreeNode node = (PayrollTreeNode) element;
			element = node.getValue();
		}
		return super.decorateText(text, element);
	}

	public boolean isLabelProperty(Object element, String property) {
		if (element instanceof PayrollTreeNode) {
			PayrollTreeNode node = (PayrollTreeNode) element;
			element = node.getValue();
		}
		// Resource-backed elements are checked through their resource, so label refreshes follow
		// resource changes.
		if (element instanceof ILightWeightResourceElement) return super.isLabelProperty(((ILightWeightResourceElement)element).getResource(), property);

		return super.isLabelProperty(element, property); 
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.jface.viewers.LabelProvider#dispose()
	 */
	public void dispose() {
		// The manager is released after the superclass, which invalidates every composed image it
		// handed out.
		super.dispose();
		if (manager != null) {
			manager.dispose();
		}
	}

}
