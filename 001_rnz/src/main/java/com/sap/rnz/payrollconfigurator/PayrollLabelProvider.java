/*
 * Gives text and icons for the payroll trees. Both getText and getImage first unwrap a tree node
 * to its value and a reference to its target. They then test the value against a fixed order of
 * types: group folder strings, packages, payroll elements, diff descriptors, periods, Java
 * elements and workspace resources. Java elements and resources are handed to JDT and workbench
 * label providers, which are created on first use and disposed with this provider. Icons by
 * resource type come from a static table of plug-in image paths.
 */
package com.sap.rnz.payrollconfigurator;

import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.IPayrollElement;
import com.sap.rnz.payrollconfigurator.model.IReference;
import com.sap.rnz.util.IPeriod;

import org.eclipse.core.resources.IResource;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.ui.ISharedImages;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.model.WorkbenchLabelProvider;

/**
 * Labels of the payroll trees: tree nodes show their value, payroll elements their
 * name and the icon of their resource type, group folders a folder icon.
 */
public class PayrollLabelProvider extends LabelProvider {

	/**
	 * Icons by resource type (ResourceEnvironment.WAGETYPE ... SYMBOLICACCOUNT), 16x16.
	 */
	private static final String[] RESOURCE_TYPE_ICONS = {
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/wagetype_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/rule_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/schema_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/processingclass_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/evaluationclass_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/infotype_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/constant_obj.gif",
		PayrollconfiguratorPlugin.ICONS_PATH + "obj16/symbolicaccount_obj.gif"
	};

	/**
	 * Created lazily by getJavaLabelProvider, and disposed in dispose only if it was created.
	 */
	private JavaElementLabelProvider javaLabelProvider;

	private WorkbenchLabelProvider resourceLabelProvider;

	/**
	 * Indexes RESOURCE_TYPE_ICONS by resource type. For example, 2 gives obj16/schema_obj.gif
	 * under ICONS_PATH. Any value below 0 or from 8 up gives null, so callers fall through to
	 * another icon.
	 */
	public static ImageDescriptor getImageDescriptorByResourceType(int resourceType) {
		if (resourceType < 0 || resourceType >= RESOURCE_TYPE_ICONS.length) {
			return null;
		}
		return PayrollconfiguratorPlugin.getImageDescriptor(RESOURCE_TYPE_ICONS[resourceType]);
	}

	public static Image getImageByResourceType(int resourceType) {
		ImageDescriptor desc = getImageDescriptorByResourceType(resourceType);
		return (desc != null) ? PayrollconfiguratorPlugin.getImage(desc) : null;
	}

	/**
	 * A String is returned unchanged as the group folder name. A payroll element falls back to its
	 * id when its name is null, and a diff descriptor shows its description. A Java element uses
	 * the JDT provider, and a resource uses its file name. Anything else gets the superclass text.
	 */
	public String getText(Object element) {
		Object value = getValue(element);
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof IElement) {
			IElement el = (IElement) value;
			String name = el.getName();
			return (name != null) ? name : el.getId();
		}
		if (value instanceof DiffDescriptor) {
			return ((DiffDescriptor) value).description;
		}
		if (value instanceof IJavaElement) {
			return getJavaLabelProvider().getText(value);
		}
		if (value instanceof IResource) {
			return ((IResource) value).getName();
		}
		return super.getText(value);
	}

	/**
	 * The order of checks matters. A group string gets the folder icon and a PackageNode the
	 * package icon, both before the light-weight Java element test.
	 */
	public Image getImage(Object element) {
		Object value = getValue(element);
		if (value instanceof String) {
			return PlatformUI.getWorkbench().getSharedImages().getImage(org.eclipse.ui.ISharedImages.IMG_OBJ_FOLDER);
		}
		if (value instanceof PackageNode) {
			return JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_PACKAGE);
		}
		// A payroll element gets its resource type icon only when it has a resource and the type
		// is in the table. Otherwise it falls through to the Java element icons.
		if (value instanceof IPayrollElement && ((IPayrollElement) value).getResource() != null) {
			Image img = getImageByResourceType(((IPayrollElement) value).getResourceType());
			if (img != null) {
				return img;
			}
		}
		if (value instanceof ILightWeightJavaElement) {
			IJavaElement je = ((ILightWeightJavaElement) value).getJavaElement();
			if (je != null) {
				return getJavaLabelProvider().getImage(je);
			}
			// A light-weight element without a Java element gets the generic class icon.
			return JavaUI.getSharedImages().getImage(ISharedImages.IMG_OBJS_CLASS);
		}
		// A diff descriptor shows the image DiffUtils gives for its type.
		if (value instanceof DiffDescriptor) {
			return DiffUtils.getDiffImage(((DiffDescriptor) value).type);
		}
		if (value instanceof IPeriod) {
			return PayrollconfiguratorPlugin.getImage(PayrollconfiguratorPlugin.DATES_ICON);
		}
		if (value instanceof IJavaElement) {
			return getJavaLabelProvider().getImage(value);
		}
		if (value instanceof IResource) {
			return getResourceLabelProvider().getImage(value);
		}
		return super.getImage(value);
	}

	/**
	 * Tree nodes show their value, references the element they point to.
	 */
	private static Object getValue(Object element) {
		// A reference is replaced only when its target is not null, so a dangling reference is
		// labelled as the reference itself.
		Object value = element;
		if (value instanceof PayrollTreeNode) {
			value = ((PayrollTreeNode) value).getValue();
		}
		if (value instanceof IReference && ((IReference) value).getTarget() != null) {
			value = ((IReference) value).getTarget();
		}
		return value;
	}

	/**
	 * Created on first use, so trees that never show Java elements never create this provider.
	 */
	private JavaElementLabelProvider getJavaLabelProvider() {
		if (javaLabelProvider == null) {
			javaLabelProvider = new JavaElementLabelProvider();
		}
		return javaLabelProvider;
	}

	private WorkbenchLabelProvider getResourceLabelProvider() {
		if (resourceLabelProvider == null) {
			resourceLabelProvider = new WorkbenchLabelProvider();
		}
		return resourceLabelProvider;
	}

	/**
	 * Disposes only the providers that were created, then the superclass.
	 */
	public void dispose() {
		if (javaLabelProvider != null) {
			javaLabelProvider.dispose();
		}
		if (resourceLabelProvider != null) {
			resourceLabelProvider.dispose();
		}
		super.dispose();
	}
}
