/*
 * Decorates the payroll tree images with problem markers and a diff overlay. A tree node is
 * unwrapped to its value, and its project is kept. The value then stands for its Java element or
 * file when problem markers are computed. The diff type is looked up in DiffUtils only when a
 * project is known, and its descriptor is laid over the top right corner of the image.
 */
package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.IReference;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.ProblemsLabelDecorator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.DecorationOverlayIcon;
import org.eclipse.jface.viewers.IDecoration;
import org.eclipse.swt.graphics.Image;

/**
 * Decorates the payroll trees: the problem ticks of the Java element or file
 * behind a node and, top right, whether it was added, deleted or changed
 * against the main project (DiffUtils) in the project of the node.
 */
public class PayrollLabelDecorator extends ProblemsLabelDecorator {

	/**
	 * A null image stays null. If the superclass returns no image, the undecorated one is used as
	 * the base for the overlay.
	 */
	public Image decorateImage(Image image, Object element) {
		if (image == null) {
			return null;
		}
		Object value = element;
		IProject project = null;
		if (element instanceof PayrollTreeNode) {
			value = ((PayrollTreeNode) element).getValue();
			project = ((PayrollTreeNode) element).getProject();
		}
		// A reference is decorated as the element it points to.
		if (value instanceof IReference) {
			value = ((IReference) value).getTarget();
		}
		Image result = super.decorateImage(image, getUnderlyingElement(value));
		if (result == null) {
			result = image;
		}
		// When DiffUtils gives no descriptor for the type, the image with problem markers is
		// returned as is.
		ImageDescriptor overlay = DiffUtils.getDiffImageDescriptor(getDiffType(value, project));
		if (overlay != null) {
			Image decorated = PayrollconfiguratorPlugin.getImage(new DecorationOverlayIcon(result, overlay, IDecoration.TOP_RIGHT));
			if (decorated != null) {
				result = decorated;
			}
		}
		return result;
	}

	/**
	 * A null result from the superclass falls back to the undecorated text.
	 */
	public String decorateText(String text, Object element) {
		String result = super.decorateText(text, element);
		return (result != null) ? result : text;
	}

	/**
	 * The Java element or file whose problems the node shows.
	 */
	private static Object getUnderlyingElement(Object value) {
		// A light-weight element shows the problems of its Java element, or of its resource when
		// it has no Java element.
		if (value instanceof ILightWeightJavaElement) {
			ILightWeightJavaElement el = (ILightWeightJavaElement) value;
			IJavaElement je = el.getJavaElement();
			return (je != null) ? (Object) je : el.getResource();
		}
		return value;
	}

	/**
	 * The project comes only from a tree node, so a bare element gets type 0. The light-weight
	 * check runs first because such an element may also be a Java element or a resource.
	 */
	private static int getDiffType(Object value, IProject project) {
		if (project == null) {
			return 0;
		}
		if (value instanceof ILightWeightJavaElement) {
			return DiffUtils.getDiffType((ILightWeightJavaElement) value, project);
		}
		if (value instanceof IJavaElement) {
			return DiffUtils.getDiffType((IJavaElement) value, project);
		}
		if (value instanceof IResource) {
			return DiffUtils.getDiffType((IResource) value, project);
		}
		return 0;
	}
}
