package com.sap.rnz.javatopayroll.actions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.Differencer;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.graphics.Image;

/**
 * Compare input of two (or three) text files, e.g. the R/3 representation of a rule
 * against the local one. The files are read when the input is prepared, so they may
 * be deleted once the compare is shown.
 */
public class R3RepresentationEditorInput extends CompareEditorInput {

	/** One side of the compare: the contents of a file, read once */
	private static class FileElement implements ITypedElement, IStreamContentAccessor {
		private final String name;
		private final String type;
		private final byte[] contents;

		FileElement(String name, String type, byte[] contents) {
			this.name = name;
			this.type = type;
			this.contents = contents;
		}

		public String getName() {
			return name;
		}

		public Image getImage() {
			return null;
		}

		public String getType() {
			return type;
		}

		public InputStream getContents() {
			return new ByteArrayInputStream(contents);
		}
	}

	private final String type;
	private final String leftFile;
	private final String leftLabel;
	private final String rightFile;
	private final String rightLabel;
	private final String ancestorFile;
	private final String ancestorLabel;

	/**
	 * @param title title of the compare
	 * @param editable whether the sides may be edited
	 * @param type file type of the contents (e.g. "txt"), which picks the content viewer
	 * @param leftFile path of the left file, leftLabel its label
	 * @param rightFile path of the right file, rightLabel its label
	 * @param ancestorFile path of the common ancestor for a three-way compare or null, ancestorLabel its label
	 */
	public R3RepresentationEditorInput(String title, boolean editable, String type, String leftFile, String leftLabel, String rightFile,
			String rightLabel, String ancestorFile, String ancestorLabel) {
		super(new CompareConfiguration());
		this.type = type;
		this.leftFile = leftFile;
		this.leftLabel = leftLabel;
		this.rightFile = rightFile;
		this.rightLabel = rightLabel;
		this.ancestorFile = ancestorFile;
		this.ancestorLabel = ancestorLabel;
		setTitle(title);
		CompareConfiguration configuration = getCompareConfiguration();
		configuration.setLeftLabel(leftLabel);
		configuration.setRightLabel(rightLabel);
		configuration.setLeftEditable(editable);
		configuration.setRightEditable(editable);
		if (ancestorLabel != null) {
			configuration.setAncestorLabel(ancestorLabel);
		}
	}

	/**
	 * Finds the differences of the files
	 * @return the differences, or null when the files are equal
	 */
	protected Object prepareInput(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
		try {
			FileElement left = new FileElement(leftLabel, type, read(leftFile));
			FileElement right = new FileElement(rightLabel, type, read(rightFile));
			FileElement ancestor = ancestorFile == null ? null : new FileElement(ancestorLabel, type, read(ancestorFile));
			Object result = new Differencer().findDifferences(ancestor != null, monitor, null, ancestor, left, right);
			if (result == null) {
				setMessage("There are no differences between " + leftLabel + " and " + rightLabel);
			}
			return result;
		} catch (IOException e) {
			throw new InvocationTargetException(e);
		}
	}

	private static byte[] read(String path) throws IOException {
		InputStream in = new FileInputStream(new File(path));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}
}
