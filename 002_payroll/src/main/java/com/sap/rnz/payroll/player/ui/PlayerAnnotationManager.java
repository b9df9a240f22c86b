/*
 * Keeps track of the instruction-pointer annotations that the player draws in text editors,
 * through one lazily created shared instance. addAnnotations walks from an element up through its
 * parents. For each level whose resource element maps to the editor's input, it adds a
 * current-position marker for the element itself or a call-stack marker for an ancestor. Each
 * added annotation is recorded twice: in a list keyed by the editor input stored on the resource
 * element's annotation property, and in a map from the annotation to the model it went into. The
 * removal methods and reset use that second map to take annotations back out of their models.
 */
package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.IElement;
import com.sap.rnz.payroll.log.model.java.JavaMapper;
import com.sap.rnz.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.Position;
import org.eclipse.jface.text.source.Annotation;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.texteditor.IDocumentProvider;
import org.eclipse.ui.texteditor.ITextEditor;

public class PlayerAnnotationManager {

        private static PlayerAnnotationManager instance;

        /**
         * Synchronized so that concurrent first calls create only one instance; every later call
         * returns that same object.
         */
        public static synchronized PlayerAnnotationManager getInstance() {
                if (instance == null)
                        instance = new PlayerAnnotationManager();
                return instance;
        }

        /**
         * Annotations cache
         */
        protected Map<IEditorInput, List<Annotation>> annotationsReferences = new HashMap<IEditorInput, List<Annotation>>();
        /**
         * {@link Annotation} to {@link IAnnotationModel} map
         */
        protected Map<Annotation, IAnnotationModel> modelReferences = new HashMap<Annotation, IAnnotationModel>();

        /**
         * Annotation types for the current execution stack.
         */
        static public interface AnnotationType {
                /**
                 * Passed as annotationType to addAnnotations, where getAnnotationId combines it
                 * with the current flag to choose an id.
                 */
                public static final String Default = "default";
                public static final String Left = "left";
                public static final String Right = "right";
        }

        /**
         * Annotation ids
         */
        static public interface AnnotationId {
                /**
                 * Each id pairs one annotation type with either the current position or the call
                 * stack; getAnnotationText maps each id to the matching AnnotationText entry.
                 */
                public static final String IP_Current = "com.sap.rnz.payroll.player.ip_current";
                public static final String IP_Stack = "com.sap.rnz.payroll.player.ip_stack";

                public static final String IP_CurrentLeft = "com.sap.rnz.payroll.player.ip_current.left";
                public static final String IP_StackLeft = "com.sap.rnz.payroll.player.ip_stack.left";

                public static final String IP_CurrentRight = "com.sap.rnz.payroll.player.ip_current.right";
                public static final String IP_StackRight = "com.sap.rnz.payroll.player.ip_stack.right";
        }

        /**
         * Annotation texts
         */
        static public interface AnnotationText {
                public static final String IP_Current = "Current Instruction Pointer";
                public static final String IP_Stack = "Call Stack";

                public static final String IP_CurrentLeft = "Left Current Instruction Pointer";
                public static final String IP_StackLeft = "Left Call Stack";

                public static final String IP_CurrentRight = "Right Current Instruction Pointer";
                public static final String IP_StackRight = "Right Call Stack";
        }

        /**
         * Annotation element properties
         */
        static public interface Property {
                /**
                 * Key under which a resource element holds the IEditorInput of the editor it was
                 * last shown in; SourceLookupService.addAnnotations sets it and
                 * getEditorInputForElement reads it back.
                 */
                public static final String Annotation = "runtime.annotation";
        }

        /**
         * Picks the id from the type and from whether the marker is for the current element or a
         * caller; for example, type "left" with current false gives IP_StackLeft. Any other type,
         * including null, yields null.
         */
        protected static String getAnnotationId(String type, boolean current) {
                if (AnnotationType.Default.equals(type))
                        return current ? AnnotationId.IP_Current : AnnotationId.IP_Stack;
                if (AnnotationType.Left.equals(type))
                        return current ? AnnotationId.IP_CurrentLeft : AnnotationId.IP_StackLeft;
                if (AnnotationType.Right.equals(type))
                        return current ? AnnotationId.IP_CurrentRight : AnnotationId.IP_StackRight;
                return null;
        }

        /**
         * Reverse lookup from an annotation id to its display text, compared with equals so that
         * null or unknown ids fall through to null.
         */
        protected static String getAnnotationText(String annotationId) {
                if (AnnotationId.IP_Current.equals(annotationId)) {
                        return AnnotationText.IP_Current;
                } else if (AnnotationId.IP_Stack.equals(annotationId)) {
                        return AnnotationText.IP_Stack;
                } else if (AnnotationId.IP_CurrentLeft.equals(annotationId)) {
                        return AnnotationText.IP_CurrentLeft;
                } else if (AnnotationId.IP_StackLeft.equals(annotationId)) {
                        return AnnotationText.IP_StackLeft;
                } else if (AnnotationId.IP_CurrentRight.equals(annotationId)) {
                        return AnnotationText.IP_CurrentRight;
                } else if (AnnotationId.IP_StackRight.equals(annotationId)) {
                        return AnnotationText.IP_StackRight;
                }
                return null;
        }

        /**
         * Resolves the nearest enclosing element that has a resource type and returns the editor
         * input stored on it. Returns null when there is no such element or nothing has been
         * stored on it yet; the cast expects the property to hold an IEditorInput.
         */
        protected static IEditorInput getEditorInputForElement(IElement element) {
                // get the resource element associated with the element
                IElement rElement = SourceLookupService.getElementWithResourceEnvironment(element);
                if (rElement == null)
                        return null;
                // get the runtime input associated with the element
                return (IEditorInput) rElement.getProperty(PlayerAnnotationManager.Property.Annotation);
        }

        /**
         * Private so that instances come only from getInstance.
         */
        private PlayerAnnotationManager() {
        }

        /**
         * Returns the cached list for the element's editor input, creating and registering an
         * empty one on first use, so callers can always add to the result. When no input resolves,
         * the list is kept under the null key, which HashMap allows.
         */
        protected List<Annotation> getAnnotationsListForElement(IElement element) {
                IEditorInput input = PlayerAnnotationManager.getEditorInputForElement(element);
                List<Annotation> annotations = annotationsReferences.get(input);
                if (annotations == null) {
                        annotations = new ArrayList<Annotation>();
                        annotationsReferences.put(input, annotations);
                }
                return annotations;
        }

        /**
         * Adds a zero-length annotation at the start of the element's mapped source region and
         * records it in both maps. Returns without doing anything when the editor has no document
         * provider, the provider has no model for the input, or the element carries no region. The
         * label is the id's text followed by the given text in parentheses, such as "Call Stack
         * (name)".
         */
        public void addAnnotation(ITextEditor textEditor, IElement element, String id, String text) {
                IDocumentProvider provider = textEditor.getDocumentProvider();
                if (provider == null)
                        return;
                IEditorInput input = textEditor.getEditorInput();
                IAnnotationModel model = provider.getAnnotationModel(input);
                if (model == null)
                        return;
                // get the location of the element in the editor
                JavaMapper.Region region = (JavaMapper.Region) element.getProperty("runtime.mapper.region");
                if (region == null)
                        return;
                // create and add the annotation
                Annotation annotation = new PlayerAnnotation(element, id, false, PlayerAnnotationManager.getAnnotationText(id) + " (" + text + ")");
                model.addAnnotation(annotation, new Position(region.start, 0));
                // Remembered so that removeAnnotation can later find the model without needing the
                // editor.
                modelReferences.put(annotation, model);
                // add the annotation to the cache
                getAnnotationsListForElement(element).add(annotation);
        }

        /**
         * Walks from element up through its parents and annotates each level whose resource
         * element was last shown in this editor's input; levels shown in other editors are
         * skipped.
         */
        public void addAnnotations(ITextEditor textEditor, IElement element, String annotationType) {
                // get the model of the editor
                IEditorInput input = textEditor.getEditorInput();
                if (input == null)
                        return;
                for (IElement e = element; e != null; e = e.getParent()) {
                        IElement rElement = SourceLookupService.getElementWithResourceEnvironment(e);
                        if (rElement == null)
                                continue;
                        IEditorInput editorInput = getEditorInputForElement(rElement);
                        if (!input.equals(editorInput))
                                continue;
                        // Only the starting element is marked as the current position; every
                        // qualifying ancestor gets a call-stack marker instead.
                        boolean current = e == element;
                        // An ancestor that is itself a resource element gets no stack marker, so
                        // an enclosing element of a resource type is not marked separately.
                        if (!current && rElement == e)
                                continue;
                        String id = PlayerAnnotationManager.getAnnotationId(annotationType, current);
                        // Goes through the shared instance, which is this same object because the
                        // constructor is private.
                        PlayerAnnotationManager.getInstance().addAnnotation(textEditor, e, id, e.getName());
                }
        }

        /**
         * Disposes the given {@link Annotation}.
         * 
         * @param annotation
         *            the annotation to remove
         */
        public void removeAnnotation(Annotation annotation) {
                // Failures from the model are logged as warnings rather than thrown, and the
                // mapping is dropped in every case, so an annotation with no known model is simply
                // forgotten.
                IAnnotationModel model = modelReferences.get(annotation);
                if (model != null) {
                        try {
                                model.removeAnnotation(annotation);
                        } catch (Exception e) {
                                Logger.getDefault().warning(e.getMessage(), e);
                        }
                }
                modelReferences.remove(annotation);
        }

        /**
         * Removes from their models all annotations cached for the input and empties its list.
         * With clear, the list itself leaves the cache; otherwise an empty list stays registered.
         * An input with no list is ignored.
         */
        public void removeAnnotations(IEditorInput input, boolean clear) {
                List<Annotation> list = annotationsReferences.get(input);
                if (list == null)
                        return;
                Iterator<Annotation> iterator = list.iterator();
                while (iterator.hasNext())
                        removeAnnotation(iterator.next());
                list.clear();
                if (clear)
                        annotationsReferences.remove(input);
        }

        /**
         * Removes only the annotations that were added to exactly this model, compared by
         * identity, and leaves the others alone. Neither the given list nor the per-input cache is
         * changed.
         */
        public void removeAnnotations(List<Annotation> annotations, IAnnotationModel model) {
                Iterator<Annotation> iterator = annotations.iterator();
                while (iterator.hasNext()) {
                        Annotation annotation = iterator.next();
                        if (modelReferences.get(annotation) != model)
                                continue;
                        removeAnnotation(annotation);
                }
        }

        public void reset() {
                // Keys are copied first because removeAnnotation deletes from modelReferences, and
                // removing entries while iterating the live key set would throw a
                // ConcurrentModificationException.
                Object[] annotations = modelReferences.keySet().toArray();
                for (Object annotation : annotations)
                        removeAnnotation((Annotation) annotation);
                // Once every annotation is out of its model, the per-input lists are discarded as
                // well.
                annotationsReferences.clear();
        }
}
