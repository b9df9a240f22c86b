/*
 * Supplies cell text, background colors and an italic font for the rows of a TabTable's DiffTable.
 * Each column id or index is mapped back to its default position, which indexes the row's values.
 * Default positions are the DiffTable's column ids, and each gets a width of 90. Backgrounds mark
 * header lines and added, deleted or changed rows, and changed cells get CHANGED_CELL_BGCOLOR.
 */
package com.sap.rnz.payroll.player.ui.tables;

import com.sap.rnz.payroll.log.diff.DiffRow;
import com.sap.rnz.payroll.log.diff.DiffRow.DiffType;
import com.sap.rnz.payroll.log.diff.DiffTable;
import com.sap.rnz.payroll.player.PlayerPlugin;
import com.sap.rnz.payroll.table.TableUtil;
import com.sap.rnz.rcp.ctable.providers.PersistentColumnProvider;

import java.util.Arrays;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class TabTableColumnProvider extends PersistentColumnProvider
		implements ITableColorProvider, IFontProvider {

	public static final RGB HEADERLINE_BGCOLOR = new RGB(255, 255, 128);
	public static final RGB ADDED_ROW_BGCOLOR = new RGB(166, 202, 240);
	public static final RGB DELETED_ROW_BGCOLOR = new RGB(210, 210, 210);
	public static final RGB CHANGED_ROW_BGCOLOR = new RGB(200, 200, 255);
	public static final RGB CHANGED_CELL_BGCOLOR = new RGB(255, 128, 128);

	private TabTable tTable;

	public TabTableColumnProvider(TabTable aTable) {
		super(aTable);
		tTable = aTable;
	}

	/**
	 * With no DiffTable yet there are no default columns, so the default widths array is empty as
	 * well.
	 */
	protected String[] initDefaultPositions() {
		DiffTable dTable = tTable.getDiffTable();
		if (dTable == null) {
			return new String[0];
		}
		return dTable.getColumnIds();
	}

	/**
	 * One width per default position, so three column ids give {90, 90, 90}.
	 */
	protected int[] initDefaultWidths() {
		int count = getDefaultPositions().length;
		int[] widths = new int[count];
		Arrays.fill(widths, 90);
		return widths;
	}

	protected boolean[] initDefaultVisibilities() {
		return null;
	}

	public Image getColumnImage(Object element, String columnId) {
		return null;
	}
	
	public String getColumnText(Object element, String columnId) {
		if (!(element instanceof DiffRow)) {
			return null;
		}
		DiffRow dRow = (DiffRow) element;
		// A position of -1 means the id is not among the default positions, so the cell stays
		// empty.
		int position = columnIdToDefaultPosition(columnId);
		if (position == -1) {
			return null;
		}
		return dRow.getValue(position);
	}

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	// Background depends on header line, diff type and changed cells
	public Color getBackground(Object element, int columnIndex) {
		if (!(element instanceof DiffRow)) {
			return null;
		}

		DiffRow dRow = (DiffRow) element;
		int position = columnIndexToDefaultPosition(columnIndex);
		if (position == -1) {
			return null;
		}

		// Header lines are colored even when the table reports no diff, and a header cell with
		// changes takes the changed-cell color instead.
		if (dRow.isHeaderLine()) {
			if (dRow.hasChanges(position)) {
				return PlayerPlugin.getColorManager().getColor(CHANGED_CELL_BGCOLOR);
			}
			return PlayerPlugin.getColorManager().getColor(HEADERLINE_BGCOLOR);
		}

		// Rows that are not header lines are only colored when the DiffTable exists and reports
		// differences.
		DiffTable dTable = tTable.getDiffTable();
		if (dTable == null || !dTable.isHasDiff()) {
			return null;
		}

		DiffType diffType = dRow.getDiffType();
		switch (diffType) {
		case Added:
			return PlayerPlugin.getColorManager().getColor(ADDED_ROW_BGCOLOR);
		case Deleted:
			return PlayerPlugin.getColorManager().getColor(DELETED_ROW_BGCOLOR);
		// In a changed row, only positions with changes get the cell color, and the rest get the
		// lighter row color.
		case Changed:
			if (dRow.hasChanges(position)) {
				return PlayerPlugin.getColorManager().getColor(CHANGED_CELL_BGCOLOR);
			}
			return PlayerPlugin.getColorManager().getColor(CHANGED_ROW_BGCOLOR);
		default:
			return null;
		}
	}

	// Header line is shown in italics
	public Font getFont(Object element) {
		if (!(element instanceof DiffRow)) {
			return null;
		}

		DiffRow dRow = (DiffRow) element;
		if (dRow.isHeaderLine()) {
			return JFaceResources.getFontRegistry().getItalic(""); // Default font
		}

		return null;
	}
	
	/**
	 * The header label comes from TableUtil, combining this table's id with the column id, while
	 * the tooltip shows the raw id.
	 */
	public String getHeaderText(String id) {
		return TableUtil.getColumnFullName(tTable.getId(), id);
	}

	public String getHeaderTooltip(String id) {
		return id;
	}

}
