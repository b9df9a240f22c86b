/*
 * Supplies a two-column comparison table from an IRangeDiffNode: getElements flattens its range
 * differences into rows, and the label and color methods render each cell. Each row is a
 * two-element IRangeDiffInfo array holding the left and right line at the same position. Where one
 * side of a difference is shorter, blank RangeDiffInfo objects fill the gap; their getData is
 * null, so they show as the DELETED marker on a gray background. getElements also keeps its last
 * input in diffNode.
 */
package com.sap.rnz.payrollconfigurator.compare;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;

import java.util.ArrayList;

import org.eclipse.compare.rangedifferencer.RangeDifference;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;

public class RangeDiffContentAndLabelProvider extends LabelProvider 
	implements IColorProvider, ITableColorProvider, ITableLabelProvider, IStructuredContentProvider {

	/**
	 * Set by each getElements call to its input node; null until getElements first receives an
	 * IRangeDiffNode.
	 */
	protected IRangeDiffNode diffNode;
		
	public static final String DELETED = "-- deleted --";

	public static final RGB DELETED_BGCOLOR = new RGB(210, 210, 210);
	public static final RGB CHANGED_BGCOLOR = new RGB(255, 128, 128);
	public static final RGB INSERTED_BGCOLOR = new RGB(166, 202, 240);
	public static final RGB UNCHANGED_BGCOLOR = new RGB(255, 255, 255);

	public Color getForeground(Object element, int columnIndex) {
		return null;
	}

	public Color getForeground(Object element) {
		return null;
	}

	/**
	 * A null cell or an info with no data reads as DELETED; anything else falls back to the
	 * inherited LabelProvider text, which is the element's toString.
	 */
	public String getText(Object element){
		if(element == null){
			return DELETED;
		} else if ( element instanceof IRangeDiffInfo ) {
			IRangeDiffInfo diffInfo = (IRangeDiffInfo)element;
			if ( diffInfo.getData() == null ) {
				return DELETED;
			} 
		}
		
		return super.getText(element);
	}
		
	public Color getBackground(Object element) {
		if(element == null){			
			return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(DELETED_BGCOLOR);
		} else if ( element instanceof IRangeDiffInfo ) {
			IRangeDiffInfo diffInfo = (IRangeDiffInfo)element;
			if ( diffInfo.getData() == null ) {
				return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(DELETED_BGCOLOR);
			} 
			
			
			// Cells that have data are colored by change type: red for CHANGED, blue for ADDED,
			// white for anything else.
			if(diffInfo.getChangeType() == IRangeDiffInfo.CHANGED)
				return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(CHANGED_BGCOLOR);
			else if(diffInfo.getChangeType() == IRangeDiffInfo.ADDED)
				return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(INSERTED_BGCOLOR);
			else
				return PayrollconfiguratorPlugin.getDefault().getColorManager().getColor(UNCHANGED_BGCOLOR);
		}
		// Elements that are not IRangeDiffInfo get null, which leaves the viewer's default
		// background.
		return null;
	}

	public Color getBackground(Object element, int columnIndex) {
		// Rows built by getElements are arrays, so the column index picks the left cell (0) or the
		// right cell (1).
		if(element instanceof Object[]){
			Object [] cols = (Object[])element;
			return getBackground(cols[columnIndex]);
		}
		return null;
	}

	public Image getColumnImage(Object element, int columnIndex) {
		return super.getImage(element);
	}

	public String getColumnText(Object element, int columnIndex){
		if(element instanceof Object[]){
			Object [] cols = (Object[])element;
			return getText(cols[columnIndex]);
		}
		return getText(element);
	}

	public Object[] getElements(Object inputElement) {
		if(inputElement instanceof IRangeDiffNode){
			diffNode = (IRangeDiffNode)inputElement;
			ArrayList res = new ArrayList();
			
			RangeDifference ranges[] = diffNode.getRanges();
			for(int i = 0; i < ranges.length; i++){
				RangeDifference diff = ranges[i];
				
				// Equal-length differences pair lines one to one; otherwise the common prefix is
				// paired and each excess line of the longer side gets a blank partner.
				if(diff.leftLength() == diff.rightLength()){
					for(int j = 0; j < diff.leftLength(); j++)
						res.add(new IRangeDiffInfo[]{diffNode.getLeftInfo(diff.leftStart() + j), diffNode.getRightInfo(diff.rightStart() + j)});
				}else{
					// Example: leftLength 3 and rightLength 1 yield one paired row, then two rows
					// whose right cell is a blank RangeDiffInfo.
					if(diff.leftLength() > diff.rightLength()){
						for(int j = 0; j < diff.rightLength(); j++)
							res.add(new IRangeDiffInfo[]{diffNode.getLeftInfo(diff.leftStart() + j), diffNode.getRightInfo(diff.rightStart() + j)});
						for(int j = diff.rightLength(); j < diff.leftLength(); j++)
							res.add(new IRangeDiffInfo[]{diffNode.getLeftInfo(diff.leftStart() + j), new RangeDiffInfo()});
					}else if(diff.rightLength() > diff.leftLength()){
						for(int j = 0; j < diff.leftLength(); j++)
							res.add(new IRangeDiffInfo[]{diffNode.getLeftInfo(diff.leftStart() + j), diffNode.getRightInfo(diff.rightStart() + j)});
						for(int j = diff.leftLength(); j < diff.rightLength(); j++)
							res.add(new IRangeDiffInfo[]{new RangeDiffInfo(), diffNode.getRightInfo(diff.rightStart() + j)});
					}				
				}
			}
			return res.toArray();
		}
		// Any input that is not an IRangeDiffNode gives an empty table and leaves diffNode
		// unchanged.
		return new Object[0];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.IContentProvider#inputChanged(org.eclipse.jface.viewers.Viewer,
	 *      java.lang.Object, java.lang.Object)
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}
