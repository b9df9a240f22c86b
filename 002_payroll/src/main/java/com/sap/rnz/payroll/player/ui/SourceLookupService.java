/*
 * Opens and tracks the editors that show where a play run currently is, and asks
 * PlayerAnnotationManager to mark that position. Static helpers map an element's type (Schema,
 * Rule, WageType) to a resource type code and an editor id, climb from an element to its nearest
 * resource element, look up its resource environment, build an editor input and select the mapped
 * source region. An instance keeps the project environment, an editor stack, the workbench page
 * and the editors it opened. display chains the helpers together and reuses one of its own editors
 * when it can, while editor closing and annotation work run on the SWT display thread.
 */
package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.IElement;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.env.ResourceEnvironment;
import com.sap.rnz.payroll.log.model.java.JavaMapper;
import com.sap.rnz.payrollconfigurator.editors.IEditor;
import com.sap.rnz.payrollconfigurator.model.ElementFactory;
import com.sap.rnz.payrollconfigurator.model.ILightWeightJavaElement;
import com.sap.rnz.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.dom.AST;
import org.eclipse.jdt.core.dom.ASTNode;
import org.eclipse.jdt.core.dom.ASTParser;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IReusableEditor;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.internal.EditorAreaHelper;
import org.eclipse.ui.internal.EditorPane;
import org.eclipse.ui.internal.EditorSashContainer;
import org.eclipse.ui.internal.EditorStack;
import org.eclipse.ui.internal.LayoutPart;
import org.eclipse.ui.internal.WorkbenchPage;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class SourceLookupService {

        /**
         * Maps an element type name to a resource type code: Schema gives 2, Rule 1, WageType 0,
         * and anything else, including null, gives -1, which marks elements that carry no
         * resource.
         */
        public static int convertToResourceType(String elementType) {
                if ("Schema".equals(elementType))
                        return 2;
                if ("Rule".equals(elementType))
                        return 1;
                if ("WageType".equals(elementType))
                        return 0;
                return -1;
        }

        /**
         * Turns a code from convertToResourceType into the editor id for that kind of resource, or
         * null for -1 or any other code.
         */
        public static String getElementEditorID(int resourceType) {
                if (resourceType == 2)
                        return "com.sap.rnz.payrollconfigurator.editors.schema.SchemaEditor";
                if (resourceType == 1)
                        return "com.sap.rnz.payrollconfigurator.editors.rule.RuleEditor";
                if (resourceType == 0)
                        return "com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor";
                return null;
        }

        /**
         * Gives the same ids as the code-based overload but works directly from the element's type
         * name.
         */
        public static String getElementEditorID(IElement element) {
                String type = element.getType();
                if ("Schema".equals(type))
                        return "com.sap.rnz.payrollconfigurator.editors.schema.SchemaEditor";
                if ("Rule".equals(type))
                        return "com.sap.rnz.payrollconfigurator.editors.rule.RuleEditor";
                if ("WageType".equals(type))
                        return "com.sap.rnz.payrollconfigurator.editors.wagetype.WageTypeEditor";
                return null;
        }

        /**
         * Returns the element itself or the nearest parent whose type has a resource type code;
         * returns null when no level qualifies or element is null.
         */
        public static IElement getElementWithResourceEnvironment(IElement element) {
                for (IElement e = element; e != null; e = e.getParent()) {
                        int type = SourceLookupService.convertToResourceType(e.getType());
                        if (type != -1)
                                return e;
                }
                return null;
        }

        /**
         * Looks up the environment by the element's type code and name, so pe must not be null; an
         * element of a non-resource type is passed on with code -1.
         */
        public static ResourceEnvironment getResourceEnvironment(ProjectEnvironment pe, IElement element) {
                return pe.getResourceEnvironment(SourceLookupService.convertToResourceType(element.getType()), element.getName());
        }

        /**
         * Opens the editor through IDE.openEditor; any failure is logged as an error and null is
         * returned instead.
         */
        public static IEditorPart openEditor(IWorkbenchPage activePage, String editorID, IEditorInput input) {
                IEditorPart editorPart = null;
                try {
                        editorPart = IDE.openEditor(activePage, input, editorID);
                } catch (Exception e) {
                        Logger.getDefault().error(e.getMessage(), e);
                }
                return editorPart;
        }

        /**
         * Moves the caret to the start of the element's source region with an empty selection. The
         * region comes from the element's stored mapping, or, when that is missing and the editor
         * is an IEditor, it is computed from the editor's compilation unit. A non-text editor, a
         * missing compilation unit or an unmapped element leaves the editor untouched.
         */
        public static void select(IEditorPart editor, IElement element, ResourceEnvironment re) {
                if (!(editor instanceof ITextEditor))
                        return;
                JavaMapper.Region region = (JavaMapper.Region) element.getProperty("runtime.mapper.region");
                if (region == null && editor instanceof IEditor) {
                        // handle programmatically
                        ICompilationUnit cu = ((IEditor) editor).getCompilationUnit();
                        if (cu == null)
                                return;
                        // Bindings are not resolved; the bare syntax tree is handed to JavaMapper
                        // together with the resource environment.
                        ASTParser parser = ASTParser.newParser(AST.JLS3);
                        parser.setSource(cu);
                        parser.setResolveBindings(false);
                        ASTNode ast = parser.createAST(null);
                        JavaMapper mapper = new JavaMapper(re, cu);
                        region = mapper.map(ast, element);
                }
                if (region != null)
                        ((ITextEditor) editor).selectAndReveal(region.start, 0);
        }

        /**
         * Builds a file editor input from whatever ElementFactory returns: the file behind a
         * lightweight Java element's compilation unit, or the file itself. Any other result gives
         * null.
         */
        public static IEditorInput getEditorInput(ResourceEnvironment re) {
                Object e = ElementFactory.getElement(re);
                if (e instanceof ILightWeightJavaElement)
                        return new FileEditorInput((IFile) ((ILightWeightJavaElement) e).getCompilationUnit().getResource());
                if (e instanceof IFile)
                        return new FileEditorInput((IFile) e);
                return null;
        }

        /**
         * Adds a new editor stack next to relative, or next to the active workbook when relative
         * is null, using the given relationship and ratio. It works through workbench internals
         * and returns null when the page is not a WorkbenchPage or the editor area is not an
         * EditorSashContainer.
         */
        public static EditorStack createEditorContainer(IWorkbenchPage page, int relationship, float ratio, LayoutPart relative) {
                if (!(page instanceof WorkbenchPage))
                        return null;
                WorkbenchPage workbenchPage = (WorkbenchPage) page;
                EditorAreaHelper editorPresentation = workbenchPage.getEditorPresentation();
                LayoutPart part = editorPresentation.getLayoutPart();
                if (!(part instanceof EditorSashContainer))
                        return null;
                EditorSashContainer container = (EditorSashContainer) part;
                EditorStack newWorkBook = EditorStack.newEditorWorkbook(container, workbenchPage);
                if (relative == null)
                        relative = editorPresentation.getActiveWorkbook();
                container.add(newWorkBook, relationship, ratio, relative);
                return newWorkBook;
        }

        /**
         * Merges the editor area into one stack: the first workbook becomes the target, and the
         * editors of every later EditorStack are stacked into it. Returns the target, or null when
         * the page is not a WorkbenchPage or there are no workbooks.
         */
        static public EditorStack resetEditorsArea(IWorkbenchPage page) {
                if (!(page instanceof WorkbenchPage))
                        return null;
                WorkbenchPage workbenchPage = (WorkbenchPage) page;
                EditorAreaHelper editorPresentation = workbenchPage.getEditorPresentation();
                EditorStack folder = null;
                List workbooks = editorPresentation.getWorkbooks();
                for (int i = 0; i < workbooks.size(); i++)
                        if (folder == null) {
                                LayoutPart part = (LayoutPart) workbooks.get(0);
                                if (!(part instanceof EditorStack))
                                        continue;
                                folder = (EditorStack) part;
                        } else {
                                LayoutPart part = (LayoutPart) workbooks.get(i);
                                if (!(part instanceof EditorStack))
                                        continue;
                                EditorPane panes[] = ((EditorStack) part).getEditors();
                                for (int j = 0; j < panes.length; j++)
                                        folder.getEditorArea().stack(panes[j], folder);
                        }
                return folder;
        }

        /**
         * The editor stack to display the editor
         */
        EditorStack container;
        /**
         * The list of editors we generated so far.
         */
        List<IEditorPart> editors;
        /**
         * The workbench page where the editor container is located
         */
        WorkbenchPage page;
        /**
         * The resource context for the running launch.
         */
        ProjectEnvironment pe;

        /**
         * Starts with no environment, container, page or editors; pe must be assigned before
         * display can resolve any resource.
         */
        public SourceLookupService() {
        }

        /**
         * Never returns null: until the first editor is added, an immutable empty list is
         * returned.
         */
        public List<IEditorPart> getEditors() {
                if (editors == null)
                        return Collections.emptyList();
                return editors;
        }

        /**
         * Displays a resource element in terms of a text editor and returns the
         * editor part.
         * 
         * @param element
         * @return The editor part, if any.
         */
        public IEditorPart display(IElement element, String annotationType) {
                // Finds the resource element, clears old annotations when a type is given, then
                // resolves the environment, input and editor id. It reuses or opens an editor,
                // activates it, selects the element and queues new annotations. Each missing piece
                // returns null; exceptions are logged, and whatever editor was reached so far is
                // returned.
                IEditorPart editor = null;
                try {
                        IElement rElement = SourceLookupService.getElementWithResourceEnvironment(element);
                        if (rElement == null)
                                return null;

                        // Old markers are removed before the editors list changes below, because
                        // removal finds them through the inputs of the tracked editors.
                        if (annotationType != null)
                                removeAnnotations();

                        // get resource environment for the source element
                        ResourceEnvironment re = SourceLookupService.getResourceEnvironment(pe, rElement);
                        if (re == null)
                                return null;

                        // get editor input instance
                        IEditorInput input = SourceLookupService.getEditorInput(re);
                        if (input == null)
                                return null;

                        // get the id of the appropriate editor for the
                        // resource
                        // element
                        String editorID = SourceLookupService.getElementEditorID(rElement);
                        if (editorID == null)
                                return null;

                        // check if there is a generated editor for the current
                        // line
                        Iterator<IEditorPart> iterator = getEditors().iterator();
                        // Only an editor this service opened, with the same editor id and able to
                        // take a new input, is reused; the first match wins.
                        while (iterator.hasNext()) {
                                IEditorPart e = iterator.next();
                                String id = e.getEditorSite().getId();
                                if (editorID.equals(id) && e instanceof IReusableEditor) {
                                        editor = e;
                                        break;
                                }
                        }

                        // try to reuse the existing editor
                        if (editor != null)
                                try {
                                        ((IReusableEditor) editor).setInput(input);
                                } catch (Exception e) {
                                        // If the editor rejects the new input, it is closed and
                                        // dropped so that a fresh one is opened below.
                                        removeEditor(editor, true);
                                        editor = null;
                                        Logger.getDefault().warning(e.getMessage(), e);
                                }

                        // The new editor is opened first, then every tracked editor is closed, and
                        // only then is the new one added, which leaves exactly one tracked editor;
                        // adding it first would close it as well.
                        if (editor == null) {
                                // grab the focus from the player view
                                if (this.container != null)
                                        this.container.setFocus();
                                // open editor and update the list of our
                                // editors
                                editor = getWorkbenchPage().openEditor(input, editorID, true, 0);
                                // remove any previous editor
                                removeEditors(true);
                                // add the current one to the editors list
                                addEditor(editor);
                        }

                        if (editor == null)
                                return null;

                        IWorkbenchPage activePage = getWorkbenchPage();
                        activePage.activate(editor);
                        // Select and reveal the correct line
                        SourceLookupService.select(editor, element, re);

                        // The markers themselves are added later on the display thread, after this
                        // method has returned.
                        if (annotationType != null)
                                addAnnotations(editor, element, rElement, annotationType);
                } catch (Exception e) {
                        Logger.getDefault().error(e.getMessage(), e);
                }
                return editor;
        }

        /**
         * False when no stack has been created or selected, or when it has been disposed.
         */
        public boolean isValidContainer() {
                if (container == null || container.isDisposed())
                        return false;
                return true;
        }

        /**
         * Prefers the stored page; otherwise falls back to the active page of the active window,
         * or null when there is no active window. The cast assumes the workbench's own page class.
         */
        public WorkbenchPage getWorkbenchPage() {
                if (page != null)
                        return page;
                IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
                if (activeWorkbenchWindow == null)
                        return null;
                WorkbenchPage activePage = (WorkbenchPage) activeWorkbenchWindow.getActivePage();
                return activePage;
        }

        /**
         * Replaces the current container, which stays null when createEditorContainer cannot build
         * one.
         */
        public EditorStack createContainer(int relationship, float ratio, LayoutPart relative) {
                container = SourceLookupService.createEditorContainer(getWorkbenchPage(), relationship, ratio, relative);
                return container;
        }

        /**
         * Clears the container first, so an index past the end of the workbook list leaves it
         * null.
         */
        public EditorStack selectContainer(int index) {
                container = null;
                ArrayList containers = getWorkbenchPage().getEditorPresentation().getWorkbooks();
                if (index < containers.size())
                        container = (EditorStack) containers.get(index);
                return container;
        }

        /**
         * Collapses the editor area into one stack and makes that stack the container.
         */
        public EditorStack resetContainer() {
                container = SourceLookupService.resetEditorsArea(getWorkbenchPage());
                return container;
        }

        /**
         * Annotations are removed first because removeAnnotations finds them through the tracked
         * editors, which removeEditors then closes and forgets; the stored page, container and
         * environment are cleared last.
         */
        public void reset() {
                // remove all our annotations
                removeAnnotations();
                removeEditors(true);
                page = null;
                container = null;
                pe = null;
        }

        /**
         * Creates the list on first use, which is why getEditors has to cope with null.
         */
        protected void addEditor(IEditorPart part) {
                if (editors == null)
                        editors = new ArrayList<IEditorPart>();
                editors.add(part);
        }

        protected void removeEditors(boolean close) {
                // Copies the list to an array first because removeEditor takes each editor out of
                // the list being walked.
                Object editors[] = getEditors().toArray();
                for (int i = 0; i < editors.length; i++)
                        removeEditor((IEditorPart) editors[i], close);
        }

        /**
         * With close, the editor is closed without saving on the display thread, and the call
         * blocks until that finishes. In either case the editor is then dropped from the tracked
         * list.
         */
        protected void removeEditor(final IEditorPart editor, boolean close) {
                if (close)
                        Display.getDefault().syncExec(new Runnable() {
                                public void run() {
                                        IWorkbenchPage page = getWorkbenchPage();
                                        if (page != null)
                                                page.closeEditor(editor, false);
                                }
                        });
                if (editors == null)
                        return;
                editors.remove(editor);
        }

        public void addAnnotations(final IEditorPart editor, final IElement element, IElement rElement, final String annotationType) {
                // Stores the editor input on the resource element, because PlayerAnnotationManager
                // matches editors against this property; it must be set before the queued task
                // runs.
                rElement.setProperty(PlayerAnnotationManager.Property.Annotation, editor.getEditorInput());
                final Runnable runnable = new Runnable() {
                        public void run() {
                                // Runs later on the display thread and annotates every tracked
                                // editor, unwrapping an IEditor to its inner text editor first.
                                // Editors showing other inputs get no markers, because the manager
                                // compares inputs.
                                Iterator<IEditorPart> iterator = getEditors().iterator();
                                while (iterator.hasNext()) {
                                        Object e = iterator.next();
                                        if (e instanceof IEditor)
                                                e = ((IEditor) e).getTextEditor();
                                        // add the annotations
                                        PlayerAnnotationManager.getInstance().addAnnotations((ITextEditor) e, element, annotationType);
                                }
                        }
                };
                // queue the task
                Display.getDefault().asyncExec(runnable);
        }

        public void removeAnnotations() {
                // Blocks until done, so the old markers are gone before display goes on to queue
                // new ones. The input of each tracked editor loses both its annotations and its
                // cache entry.
                Display.getDefault().syncExec(new Runnable() {
                        public void run() {
                                Iterator<IEditorPart> iterator = getEditors().iterator();
                                while (iterator.hasNext()) {
                                        IEditorPart editor = iterator.next();
                                        PlayerAnnotationManager.getInstance().removeAnnotations(editor.getEditorInput(), true);
                                }
                        }
                });
        }

}
