/*
 * Decorates the labels and icons of the wage type editor's tree with problem markers and with
 * overlays that show how the edited wage type differs from its model wage type. For images,
 * decorateImage first applies the inherited problem decoration, using the first flagged leaf below
 * a node. It then adds a diff overlay computed from the per-leaf DiffFlag values. Each leaf's flag
 * comes from comparing the configuration that owns the leaf against the model's configuration for
 * the same period, with diff lists cached per pair of handles. A DiffUtils property listener
 * clears that cache, and dispose releases the managed images and unregisters the listener.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype;

import com.sap.rnz.payroll.exception.PayrollToolsException;
import com.sap.rnz.payrollconfigurator.PackageNode;
import com.sap.rnz.payrollconfigurator.PayrollTreeNode;
import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.compare.DiffUtils;
import com.sap.rnz.payrollconfigurator.model.DiffDescriptor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.IConfiguration;
import com.sap.rnz.payrollconfigurator.model.IElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaFieldElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaTypeElement;
import com.sap.rnz.payrollconfigurator.model.ILightWeightResourceElement;
import com.sap.rnz.payrollconfigurator.model.IReference;
import com.sap.rnz.payrollconfigurator.model.symbolicaccount.SymbolicAccount;
import com.sap.rnz.payrollconfigurator.model.wagetype.AverageBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.Characteristic;
import com.sap.rnz.payrollconfigurator.model.wagetype.EvaluationClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.FIPosting;
import com.sap.rnz.payrollconfigurator.model.wagetype.Posting;
import com.sap.rnz.payrollconfigurator.model.wagetype.ProcessingClassValue;
import com.sap.rnz.payrollconfigurator.model.wagetype.ValuationBase;
import com.sap.rnz.payrollconfigurator.model.wagetype.WageType;
import com.sap.rnz.payrollconfigurator.model.wagetype.WagetypeValuations;
import com.sap.rnz.util.IPeriod;
import com.sap.rnz.util.Period;
import com.sap.rnz.util.Utilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaElement;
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
import org.eclipse.ui.IPropertyListener;

/**
 * Extends the JDT problems decorator so that tree nodes and lightweight wrappers are unwrapped to
 * the Java elements or resources it understands before marker flags are computed.
 */
public class WageTypeEditorLabelDecorator extends ProblemsLabelDecorator {

    /**
     * Supplies the main wage type; its model, obtained through getModel, is the comparison target
     * for every diff.
     */
    protected WageTypeEditor editor;
    /**
     * Owns the composite images made in diffFlagToDecoratedImage, so they are released together in
     * dispose.
     */
    protected LocalResourceManager manager;
    protected IPropertyListener propertyListener;

    /**
     * Image descriptor that draws the base image and places each overlay in the corner given by
     * its array index; it also serves as an identity for the managed image created from it.
     */
    public class DiffImageDescriptor extends CompositeImageDescriptor {
        private Image baseImage;
        private ImageDescriptor[] overlays;
        private ImageData baseImageData;
        private Point size;

        public DiffImageDescriptor(Image image, ImageDescriptor[] overlays) {
            this.baseImage = image;
            this.overlays = overlays;
            // Size and origin are read once from the base image, so the composite always has
            // exactly the base image's dimensions.
            this.baseImageData = baseImage.getImageData();
            this.size = new Point(baseImageData.width, baseImageData.height);
        }

        protected void drawCompositeImage(int width, int height) {
            drawImage(baseImageData, baseImageData.x, baseImageData.y);
            for (int i = 0; i < overlays.length; i++) {
                ImageDescriptor desc = overlays[i];
                if (desc != null) {
                    ImageData data = desc.getImageData();
                    if (data != null) {
                        // Overlays are placed by array index, so the array must be indexed by the
                        // IDecoration quadrant constants; slots whose index matches none of the
                        // four corners are not drawn.
                        switch (i) {
                        case DiffDecoration.TOP_LEFT:
                            drawImage(data, 0, 0);
                            break;
                        case DiffDecoration.TOP_RIGHT:
                            // Corner offsets use the overlay's own size, for example a 7 by 8
                            // overlay on a 16 by 16 image is drawn at x 9 for the top right
                            // corner.
                            drawImage(data, (width - data.width), 0);
                            break;
                        case DiffDecoration.BOTTOM_LEFT:
                            drawImage(data, 0, height - data.height);
                            break;
                        case DiffDecoration.BOTTOM_RIGHT:
                            drawImage(data, width - data.width,
                                    height - data.height);
                            break;
                        }
                    }
                }
            }
        }

        protected Point getSize() {
            return size;
        }

        /**
         * Built from the same fields that equals compares, so descriptors that are equal always
         * yield equal hash codes.
         */
        public int hashCode() {
            int ret = baseImage.hashCode();
            for (int i = 0; i < overlays.length; i++) {
                ImageDescriptor desc = overlays[i];
                if (desc != null) {
                    ret |= desc.hashCode();
                }
            }
            return ret;
        }

        public boolean equals(Object obj) {
            // Exact class match rather than instanceof, so subclasses never compare equal to this
            // descriptor.
            if ((obj != null) && DiffImageDescriptor.class.equals(obj.getClass())) {
                DiffImageDescriptor that = (DiffImageDescriptor) obj;
                if (this.baseImage.equals(that.baseImage)
                        && Arrays.equals(this.overlays, that.overlays)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }
    
    /**
     * Collects overlay descriptors by quadrant for a single diff overlay; the prefix, suffix,
     * colour and font calls are ignored.
     */
    public class DiffDecoration implements IDecoration {
        /**
         * One slot for each quadrant index from 0 to 4 that addOverlay accepts.
         */
        private static final int DECORATOR_ARRAY_SIZE = 5;

        private ImageDescriptor[] descriptors = new ImageDescriptor[DECORATOR_ARRAY_SIZE];
        private boolean hasDecoration = false;

        public org.eclipse.jface.viewers.IDecorationContext getDecorationContext() {
            return org.eclipse.jface.viewers.DecorationContext.DEFAULT_CONTEXT;
        }

        /**
         * Places the icon that DiffUtils returns for the flag in the top right corner; when
         * DiffUtils has no icon for the flag, nothing is added and the image stays undecorated.
         */
        public void addDiffOverlay(int diffFlag) {
            ImageDescriptor desc = DiffUtils.getDiffImageDescriptor(diffFlag);
            if (desc != null) {
                this.addOverlay(desc, IDecoration.TOP_RIGHT);
            }
        }

        public void addOverlay(ImageDescriptor overlay) {
            this.addOverlay(overlay, IDecoration.BOTTOM_LEFT);
        }

        /**
         * The first overlay given for a quadrant wins and later ones are dropped, but
         * hasDecoration still becomes true for any quadrant in range; indexes out of range are
         * ignored entirely.
         */
        public void addOverlay(ImageDescriptor overlay, int quadrant) {
            if ((quadrant >= 0) && (quadrant < DECORATOR_ARRAY_SIZE)) {
                if (descriptors[quadrant] == null) {
                    descriptors[quadrant] = overlay;
                }
                hasDecoration = true;
            }
        }

        public boolean hasDecoration() {
            return hasDecoration;
        }

        /**
         * Returns the live array rather than a copy, so DiffImageDescriptor sees the same slots
         * that were filled here.
         */
        public ImageDescriptor[] getOverlays() {
            return descriptors;
        }

        @Override
        public void addPrefix(String prefix) {
            // unused
        }

        @Override
        public void addSuffix(String suffix) {
            // unused
        }

        @Override
        public void setForegroundColor(Color color) {
            // unused
        }

        @Override
        public void setBackgroundColor(Color color) {
            // unused
        }

        @Override
        public void setFont(Font font) {
            // unused
        }
    }

    /**
     * Result of comparing one leaf: type 0 means no difference, the values 1, 2 and 3 come from
     * compareTypes or DiffUtils, and desc is set only for type 3 diffs taken from a
     * DiffDescriptor.
     */
    public class DiffFlag {
        public int type;
        public String desc;

        public DiffFlag(int type) {
            this(type, null);
        }
        
        public DiffFlag(int type, String desc) {
            this.type = type;
            this.desc = desc;
        }
    }

    /**
     * When false, both decorateText and decorateImageByDiff return their input unchanged.
     */
    protected boolean showDiff = true;
    /**
     * Maps the key "parentHandle<->modelHandle" to the diff list that compareTypes computed for
     * that pair.
     */
    protected Map cache = new HashMap();

    public WageTypeEditorLabelDecorator(WageTypeEditor editor) {
        this(editor, true);
    }
    
    public WageTypeEditorLabelDecorator(WageTypeEditor editor, boolean showDiff) {
        this.editor = editor;
        this.showDiff = showDiff;
        this.manager = new LocalResourceManager(JFaceResources.getResources());
        this.propertyListener = new IPropertyListener() {
            public void propertyChanged (final Object source, final int propId) {
                PayrollconfiguratorPlugin.executeUI(new Runnable () {
                    public void run() {
                        // Only property id 2 clears the cache; the clearing is passed to
                        // executeUI, so it is not performed inside the listener callback itself.
                        if (propId == 2) {
                            cache.clear();
                        }
                    }
                });
            }
        };
        // Registered for the decorator's whole lifetime and removed again in dispose.
        DiffUtils.addPropertyListener(propertyListener);
    }

    public void dispose() {
        super.dispose();
        if (manager != null) {
            manager.dispose();
        }
        // Undoes the registration made in the constructor; without it the listener would keep
        // clearing this decorator's cache after disposal.
        DiffUtils.removePropertyListener(propertyListener);
    }

    public boolean isShowDiff() {
        return showDiff;
    }

    public void setShowDiff(boolean showDiff) {
        this.showDiff = showDiff;
    }

    /**
     * Left empty, so no decoration happens through IDecoration; labels are changed only by
     * decorateText and decorateImage.
     */
    public void decorate(Object obj, IDecoration decoration) {
    }

    public String decorateText(String text, Object element) {
        if (!showDiff) {
            return text;
        }
        WageType wt = (WageType) editor.getMainElement();
        WageType mWt = (WageType) wt.getModel();
        // With no model, or when the wage type is its own model, there is nothing to compare
        // against.
        if ((mWt == null) || (wt == mWt))
            return text;
        if (element instanceof PayrollTreeNode) {
            PayrollTreeNode currentNode = (PayrollTreeNode) element;
            // Text is replaced only on leaves; inner nodes keep their label, and their combined
            // state is shown only by the image overlay.
            if (!isLeafNode(currentNode)) {
                return text;
            }
            IPeriod period = getPeriod(currentNode);
            if (period == null)
                return text;
            DiffFlag df = getFlagForPayrollTreeNode(currentNode, period);
            // Only a type 3 flag that carries a non-empty description replaces the label; for
            // example, a DiffDescriptor of type 3 with description "old -> new" makes that string
            // the leaf's text.
            if (df.type == 3) {
            	if (df.desc != null && df.desc.length() > 0) {
            		text = df.desc;
            	}
            }
        }
        return text;
    }

    public Image decorateImage(Image image, Object element) {
        // Problem markers are drawn first and the diff overlay is composed on top of the result,
        // so both can appear together.
        Image decoratedImage = this.decorateImageByProblem(image, element);
        try {
            return this.decorateImageByDiff(decoratedImage, element);
        } catch (DeviceResourceException e) {
            // If the diff image cannot be created, the problem-decorated image is still shown.
            return decoratedImage;
        }
    }

    protected Image decorateImageByProblem(Image image, Object element) {
        if (element instanceof PayrollTreeNode) {
            PayrollTreeNode node = (PayrollTreeNode) element;
            // Scans every leaf under the node, so a folder shows the marker of the worst
            // descendant that was found.
            Collection nodes = this.getLeafNodes(node);
            Object problemElement = null;
            for (Iterator it = nodes.iterator(); it.hasNext();) {
                PayrollTreeNode n = (PayrollTreeNode) it.next();
                Object el = getUnderlyingElement(n);
                int flag = computeAdornmentFlags(el);
                if (flag == 0) { // no problem flag
                    continue;
                }
                // A later warning overwrites an earlier one; the scan stops only at flag 64, so
                // the last non-error flag is used when no leaf reports 64.
                problemElement = el;
                if (flag == 64) { // error flag wins, stop searching
                    break;
                }
            }
            if (problemElement != null) {
                return super.decorateImage(image, problemElement);
            }
        }
        // Reached when no leaf has a flag, and also for non-tree elements; the element is
        // unwrapped so that the super class can compute markers for it.
        return super.decorateImage(image, getUnderlyingElement(element));
    }

    protected Image decorateImageByDiff(Image image, Object element)
            throws DeviceResourceException {
        if (!showDiff)
            return image;
        WageType wt = (WageType) editor.getMainElement();
        WageType mWt = (WageType) wt.getModel();
        if ((mWt == null) || (wt == mWt)) {
            return image;
        }
        // Merges the leaf flags: equal non-zero flags keep their value, any two different non-zero
        // flags become 3, and zeros are skipped; for example, leaves [1,1] give 1, [1,2] give 3,
        // and [0,2] give 2.
        int diffType = 0;
        if (element instanceof PayrollTreeNode) {
            PayrollTreeNode currentNode = (PayrollTreeNode) element;
            Collection nodes = this.getLeafNodes(currentNode);
            for (Iterator it = nodes.iterator(); it.hasNext();) {
                PayrollTreeNode targetNode = (PayrollTreeNode) it.next();
                IPeriod period = this.getPeriod(targetNode);
                // Leaves that have no Period ancestor are not compared at all.
                if (period == null)
                    continue;
                DiffFlag df = this.getFlagForPayrollTreeNode(targetNode, period);
                if (df.type == 0) {
                    continue;
                }
                if ((diffType != 0) && (df.type != diffType)) {
                    diffType = 3;
                    break;
                } else {
                    diffType = df.type;
                    if (diffType == 3)
                        break;
                }
            }
        }
        return this.diffFlagToDecoratedImage(image, diffType);
    }

    /**
     * Flag 0 returns the input image itself; any other flag gets a managed composite with the
     * DiffUtils overlay in the top right corner.
     */
    protected Image diffFlagToDecoratedImage(Image image, int diffFlag) {
        if (diffFlag == 0) {
            return image;
        }
        DiffDecoration dDec = new DiffDecoration();
        dDec.addDiffOverlay(diffFlag);
        DiffImageDescriptor desc = new DiffImageDescriptor(image, dDec
                .getOverlays());
        Image decorated = PayrollconfiguratorPlugin
                .createManagedImage(manager, desc, false);
        // Falls back to the undecorated input when the plugin could not create the managed image.
        if (decorated == null) {
            decorated = image;
        }
        return decorated;
    }

    /**
     * Dispatches on the node's value, after resolving a reference, to the field handler, the
     * lightweight element handler, or a plain DiffUtils lookup; any other value yields flag 0.
     */
    protected DiffFlag getFlagForPayrollTreeNode(PayrollTreeNode node,
            IPeriod period) {
        Object element = node.getValue();
        IProject project = node.getProject();
        if (element instanceof IReference) {
            element = ((IReference) element).getReferencedElement();
        }
        // Field elements are tested before the general lightweight type, so a value that is both
        // is handled as a field.
        if (element instanceof ILightWeightJavaFieldElement) {
            return this.getFlagForJavaFieldElement(
                    (ILightWeightJavaFieldElement) element, project, period);
        } else if (element instanceof ILightWeightJavaElement) {
            return this.getFlagForJavaElement((ILightWeightJavaElement) element,
                    project, period);
        } else if (element instanceof IJavaElement) {
            return new DiffFlag(DiffUtils.getDiffType((IJavaElement) element, project));
        }
        return new DiffFlag(0);
    }

    /**
     * Finds the configuration that owns the field and compares it with the model's configuration
     * for the same period, using the field's handle as the child id.
     */
    protected DiffFlag getFlagForJavaFieldElement(
            ILightWeightJavaFieldElement jfe, IProject project, IPeriod period) {
        String id = jfe.getJavaElement().getHandleIdentifier();
        IElement parent = ElementFactory.getElement(jfe
                .getJavaElement().getParent());
        // For a field of a Posting, the comparison is made one level higher, on the FIPosting that
        // contains that posting.
        if (parent instanceof Posting) {
            FIPosting fip = (FIPosting) ElementFactory.getElement(((Posting) parent)
                    .getJavaElement().getParent());
            FIPosting mFip = (FIPosting) this.getModelConfig(
                    FIPosting.CONFIGURATION_TYPE, period.getStartDate(), period
                            .getEndDate());
            return this.compareTypes(fip, mFip, id);
        } else if (parent instanceof Characteristic) {
            Characteristic ch = (Characteristic) parent;
            Characteristic mCh = (Characteristic) this.getModelConfig(
                    Characteristic.CONFIGURATION_TYPE, period.getStartDate(),
                    period.getEndDate());
            return this.compareTypes(ch, mCh, id);
        } else if (parent instanceof ILightWeightJavaTypeElement) {
            parent = ElementFactory
                    .getElement(((ILightWeightJavaTypeElement) parent)
                            .getJavaElement().getParent());
            if (parent instanceof Characteristic) {
                Characteristic ch = (Characteristic) parent;
                Characteristic mCh = (Characteristic) this.getModelConfig(
                        Characteristic.CONFIGURATION_TYPE, period
                                .getStartDate(), period.getEndDate());
                return this.compareTypes(ch, mCh, id);
            }
        }
        // Fields under any other parent use DiffUtils' project-level diff type instead of a
        // configuration comparison.
        return new DiffFlag(DiffUtils.getDiffType(jfe, project));
    }

    protected DiffFlag getFlagForJavaElement(ILightWeightJavaElement je,
            IProject project, IPeriod period) {
        // Symbolic accounts have no handle of their own in the diff list, so the child id is made
        // from the owning posting's handle plus "^ACCOUNT", which compareTypes accepts as a child
        // through the '^' separator.
        if (je instanceof SymbolicAccount) {
            Posting pst = (Posting) ElementFactory
                    .getElement(((IJavaElement) je.getReferencedElement())
                            .getParent());
            FIPosting fip = (FIPosting) ElementFactory.getElement(pst
                    .getJavaElement().getParent());
            FIPosting mFip = (FIPosting) this.getModelConfig(
                    FIPosting.CONFIGURATION_TYPE, period.getStartDate(), period
                            .getEndDate());
            return this.compareTypes(fip, mFip, new StringBuilder()
                    .append(pst.getJavaElement().getHandleIdentifier()).append(
                            "^")
                    .append("ACCOUNT").toString());
        } else if ((je instanceof ValuationBase)
                || (je instanceof AverageBase)) {
            WagetypeValuations wtv = (WagetypeValuations) ElementFactory
                    .getElement(je.getJavaElement().getParent());
            WagetypeValuations mWtv = (WagetypeValuations) this.getModelConfig(
                    WagetypeValuations.CONFIGURATION_TYPE, period
                            .getStartDate(), period.getEndDate());
            return this.compareTypes(wtv, mWtv, je.getJavaElement()
                    .getHandleIdentifier());
        } else if ((je instanceof ProcessingClassValue)
                || (je instanceof EvaluationClassValue)
                || (je instanceof WageType)) {
            // These kinds are located through their referenced element, whose parent must be the
            // WagetypeValuations and whose handle is used as the child id.
            IJavaElement javaElement = (IJavaElement) je
                    .getReferencedElement();
            WagetypeValuations wtv = (WagetypeValuations) ElementFactory
                    .getElement(javaElement.getParent());
            WagetypeValuations mWtv = (WagetypeValuations) this.getModelConfig(
                    WagetypeValuations.CONFIGURATION_TYPE, period
                            .getStartDate(), period.getEndDate());
            return this.compareTypes(wtv, mWtv, javaElement
                    .getHandleIdentifier());
        }
        // Other elements prefer the diff type of their referenced Java element and fall back to
        // the lightweight element itself.
        Object ref = je.getReferencedElement();
        if (ref instanceof IJavaElement) {
            return new DiffFlag(DiffUtils.getDiffType((IJavaElement) ref, project));
        }
        return new DiffFlag(DiffUtils.getDiffType(je, project));
    }

    /**
     * Returns 1 when only the model side exists and 2 when only the edited side exists. When the
     * parent belongs to a project other than the main element's, it returns 1. Otherwise it finds
     * the first diff whose element id is childId or one of its ancestors, with type 1 and type 2
     * diffs reported swapped.
     */
    protected DiffFlag compareTypes(ILightWeightJavaTypeElement parent,
            ILightWeightJavaTypeElement modelParent, String childId) {
        if ((modelParent != null) && (parent == null))
            return new DiffFlag(1);
        if ((modelParent == null) && (parent != null))
            return new DiffFlag(2);
        IProject mainProject = editor.getMainElement().getProject();
        if (!mainProject.equals(parent.getProject())) {
            return new DiffFlag(1);
        }
        try {
            List diffs = null;
            String key = new StringBuilder().append(
                    parent.getJavaElement().getHandleIdentifier())
                    .append("<->").append(
                            modelParent.getJavaElement().getHandleIdentifier())
                    .toString();
            Object cachedDiffs = cache.get(key);
            // Only a cached List counts as a hit; a null result is stored but computed again the
            // next time.
            if (cachedDiffs instanceof List) {
                diffs = (List) cachedDiffs;
            } else {
                diffs = parent.getDiffs(modelParent);
                cache.put(key, diffs);
            }
            if (diffs == null || diffs.size() == 0) {
            	return new DiffFlag(0);
            }
            // Only the part after "/" as returned by Utilities.getAfter is compared, for both the
            // child id and each diff's element id.
            String id = Utilities.getAfter(childId, "/", true);
            if ((id == null) || (id.length() == 0)) {
                return new DiffFlag(0);
            }
            for (Iterator it = diffs.iterator(); it.hasNext();) {
                DiffDescriptor diff = (DiffDescriptor) it.next();
                String prefix = Utilities.getAfter(diff.elementId, "/", true);
                // A diff applies to the child when its id is a prefix of the child id that ends at
                // a '[' or '^' or at the end; for example, prefix "X" matches "X", "X[2]" and
                // "X^ACCOUNT" but not "XY".
                if (!id.startsWith(prefix)) {
                    continue;
                }
                if (id.length() > prefix.length()) { // the character after the prefix must be a separator
                    char separator = id.charAt(prefix.length());
                    if (separator != '['
                            && separator != '^') {
                        // not a child element of the prefix
                        continue;
                    }
                }
                // The first applicable diff decides the result, so the order of the diff list
                // matters when several ancestors differ.
                switch (diff.type) {
                case 1:
                    return new DiffFlag(2);
                case 2:
                    return new DiffFlag(1);
                case 3:
                    return new DiffFlag(diff.type, diff.description);
                default:
                    return new DiffFlag(diff.type);
                }
            }
        } catch (PayrollToolsException e) {
        }
        return new DiffFlag(0);
    }

    /**
     * Looks up the model wage type's configuration of the given type for the period's dates; it
     * may return null, which compareTypes treats as a one-sided difference.
     */
    protected IConfiguration getModelConfig(String configurationType,
            Date startDate, Date endDate) {
        WageType wt = (WageType) editor.getMainElement();
        WageType mWt = (WageType) wt.getModel();
        return mWt.getConfiguration(configurationType, startDate, endDate);
    }

    /**
     * Strips tree node, reference and lightweight wrappers; a lightweight element without a
     * referenced Java element is replaced by its resource, and a PackageNode is replaced by its
     * Java element.
     */
    protected Object getUnderlyingElement(Object node) {
        Object element = node;
        if (node instanceof PayrollTreeNode) {
            element = ((PayrollTreeNode) node).getValue();
        }
        if (element instanceof IReference) {
            element = ((IReference) element).getReferencedElement();
        }
        if (element instanceof ILightWeightJavaElement) {
            IJavaElement je = (IJavaElement) ((ILightWeightJavaElement) element)
                    .getReferencedElement();
            if (je == null) {
                element = ((ILightWeightJavaElement) element).getResource();
            } else {
                element = je;
            }
        } else if (element instanceof PackageNode) {
            element = ((PackageNode) element).getJavaElement();
        }
        return element;
    }

    /**
     * Depth-first list of the nodes without children; a childless node is its own only leaf, and
     * children that are not PayrollTreeNode are skipped, so such a node can yield an empty
     * collection.
     */
    protected Collection<PayrollTreeNode> getLeafNodes(PayrollTreeNode node) {
        Collection<PayrollTreeNode> ret = new ArrayList<PayrollTreeNode>();
        Object[] children = node.getChildren();
        if ((children == null) || (children.length == 0)) {
            ret.add(node);
            return ret;
        }
        for (int i = 0; i < children.length; i++) {
            Object child = children[i];
            if (child instanceof PayrollTreeNode) {
                Collection<PayrollTreeNode> found = getLeafNodes((PayrollTreeNode) child);
                ret.addAll(found);
            }
        }
        return ret;
    }

    protected boolean isLeafNode(PayrollTreeNode node) {
        if ((node.getChildren() == null) || (node.getChildren().length == 0)) {
            return true;
        }
        return false;
    }

    /**
     * Walks up through the parents until a node's underlying element is a Period and returns that
     * period, or returns null once there is no parent left.
     */
    protected IPeriod getPeriod(PayrollTreeNode node) {
        if (node == null)
            return null;
        Object element = getUnderlyingElement(node);
        if (element instanceof Period) {
            return (IPeriod) element;
        }
        return this.getPeriod(node.getParent());
    }

    /**
     * Unwraps the tree node and any resource element first, so the super class judges the label
     * properties of the underlying resource.
     */
    public boolean isLabelProperty(Object element, String property) {
        if (element instanceof PayrollTreeNode) {
            PayrollTreeNode node = (PayrollTreeNode) element;
            element = node.getValue();
        }
        if (element instanceof ILightWeightResourceElement) {
            return super.isLabelProperty(((ILightWeightResourceElement) element)
                    .getResource(), property);
        }
        return super.isLabelProperty(element, property);
    }
}
