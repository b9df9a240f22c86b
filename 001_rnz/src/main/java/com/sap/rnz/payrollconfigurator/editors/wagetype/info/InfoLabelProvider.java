/*
 * Supplies the icon, text and colour for each row of a one-message-per-row table of InfoItem
 * entries. Column 0 picks an icon by item type, and the three link types (VAL_LINK, CHAR_LINK,
 * FICO_LINK) also get a shortcut overlay and the display's hyperlink colour. isLink decides the
 * link case for both the image and the colour, so the two always agree. Each icon is wrapped in an
 * InfoItemImageDescriptor composite, created once per base image and link flag, cached, and owned
 * by a LocalResourceManager that dispose releases.
 */
package com.sap.rnz.payrollconfigurator.editors.wagetype.info;

import com.sap.rnz.payrollconfigurator.PayrollconfiguratorPlugin;
import com.sap.rnz.payrollconfigurator.editors.wagetype.info.InfoItem.InfoItemType;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.jface.resource.JFaceColors;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class InfoLabelProvider extends LabelProvider implements ITableLabelProvider, ITableColorProvider {

	/**
	 * Builds one icon by drawing a base image and, for link rows, the outer shortcutImage beside
	 * it. Its image data is read in the constructor, so it must only be created after the
	 * provider's constructor has loaded shortcutImage.
	 */
	private class InfoItemImageDescriptor extends CompositeImageDescriptor {
		private Point size;
		private ImageData bData;
		private ImageData sData;
		private boolean isLink;

		public InfoItemImageDescriptor(Image baseImage, boolean isLink) {
			this.isLink = isLink;
			bData = baseImage.getImageData();
			sData = shortcutImage.getImageData();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.resource.CompositeImageDescriptor#drawCompositeImage(int,
		 * int)
		 */
		protected void drawCompositeImage(int width, int height) {
			RGB black = new RGB(0, 0, 0);
			RGB[] rgbs = new RGB[256];
			rgbs[0] = black;
			rgbs[1] = black;
			PaletteData dataPalette = new PaletteData(rgbs);
			ImageData background = new ImageData(width, height, 8, dataPalette);
			// Pixel value 0 is transparent and the new ImageData is all zeros, so this first layer
			// only fixes the canvas size and adds no visible pixels.
			background.transparentPixel = 0;
			drawImage(background, 0, 0);
			drawImage(bData, 0, 0);
			if (isLink) {
				// The overlay sits just right of the base image and is aligned to the bottom; for
				// example, a height of 16 and a shortcut 8 high place it at y = 8.
				drawImage(sData, bData.width, height - sData.height);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see org.eclipse.jface.resource.CompositeImageDescriptor#getSize()
		 */
		protected Point getSize() {
			if (size == null) {
				// Width always includes room for the shortcut, even without a link, so linked and
				// plain icons have the same size and stay aligned; a 16-wide base and a 7-wide
				// shortcut give max(23, 20) = 23. The size is computed once and kept.
				int width = Math.max(bData.width + sData.width, 20);
				int height = Math.max(bData.height, sData.height);
				size = new Point(width, height);
			}
			return size;
		}

	}

	private Image emptyImage;
	private Image addImage;
	private Image delImage;
	private Image changeImage;

	private Image warningImage;
	private Image errorImage;
	private Image infoImage;
	private Image taskImage;

	private Image shortcutImage;
	private Color linkColor;
	/**
	 * Both maps go from a base image to its composite. They are kept apart because CHANGE and the
	 * link types share changeImage but need different composites.
	 */
	private Map nCache;
	private Map lCache;
	/**
	 * Owns every image created through it, including the composites; the workbench shared images
	 * are not created here and are not released by it.
	 */
	private LocalResourceManager manager;

	public InfoLabelProvider(Viewer viewer) {
		manager = new LocalResourceManager(JFaceResources.getResources());
		emptyImage = manager.createImageWithDefault(PayrollconfiguratorPlugin.EMPTY_ICON);
		addImage = manager.createImageWithDefault(PayrollconfiguratorPlugin.ADDITIONS_ONLY_ICON);
		delImage = manager.createImageWithDefault(PayrollconfiguratorPlugin.DELETIONS_ONLY_ICON);
		changeImage = manager.createImageWithDefault(PayrollconfiguratorPlugin.CHANGES_ONLY_ICON);
		shortcutImage = manager.createImageWithDefault(PayrollconfiguratorPlugin.SHORTCUT_ICON);

		warningImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_WARN_TSK);
		errorImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_ERROR_TSK);
		infoImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_INFO_TSK);
		taskImage = PlatformUI.getWorkbench().getSharedImages().getImage(ISharedImages.IMG_OBJS_TASK_TSK);
		linkColor = JFaceColors.getHyperlinkText(viewer.getControl().getDisplay());
		nCache = new HashMap();
		lCache = new HashMap();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnImage(java.lang.Object,
	 * int)
	 */
	public Image getColumnImage(Object element, int columnIndex) {
		// Any column other than 0, and any type not listed below, keeps emptyImage. For column 0
		// the element is cast without a check, so it must be an InfoItem.
		Image image = emptyImage;
		if (columnIndex == 0) {
			InfoItemType type = ((InfoItem) element).getType();
			if (type == InfoItemType.ADDITION) {
				image = addImage;
			}
			else if (type == InfoItemType.DELETION) {
				image = delImage;
			}
			else if (type == InfoItemType.CHANGE) {
				image = changeImage;
			}
			else if (type == InfoItemType.VAL_LINK) {
				image = changeImage;
			}
			else if (type == InfoItemType.CHAR_LINK) {
				image = changeImage;
			}
			else if (type == InfoItemType.FICO_LINK) {
				image = changeImage;
			}
			else if (type == InfoItemType.WARNING) {
				image = warningImage;
			}
			else if (type == InfoItemType.ERROR) {
				image = errorImage;
			}
			else if (type == InfoItemType.INFO) {
				image = infoImage;
			}
			else if (type == InfoItemType.TASK) {
				image = taskImage;
			}

		}
		boolean isLink = isLink(element, columnIndex);
		Image newImage = null;
		if (isLink) {
			newImage = (Image) lCache.get(image);
		}
		else {
			newImage = (Image) nCache.get(image);
		}
		if (newImage != null) {
			return newImage;
		}

		Image oldImage = image;
		// The composite is created through the manager so that dispose frees it, and it is cached
		// so that repeated calls for the same base image and link flag return the same Image.
		image = manager.createImageWithDefault(new InfoItemImageDescriptor(image, isLink));
		if (isLink) {
			lCache.put(oldImage, image);
		}
		else {
			nCache.put(oldImage, image);
		}
		return image;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.viewers.ITableLabelProvider#getColumnText(java.lang.Object,
	 * int)
	 */
	public String getColumnText(Object element, int columnIndex) {
		if (columnIndex == 0) {
			return ((InfoItem) element).getMsg();
		}
		else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableColorProvider#getForeground(java.lang.Object, int)
	 */
	public Color getForeground(Object element, int columnIndex) {
		if (isLink(element, columnIndex)) {
			return linkColor;
		}
		else {
			return null;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.jface.viewers.ITableColorProvider#getBackground(java.lang.Object, int)
	 */
	public Color getBackground(Object element, int columnIndex) {
		return null;
	}

	/**
	 * True only for an InfoItem in column 0 whose type is one of the three link types; everything
	 * else is drawn as a plain row.
	 */
	private boolean isLink(Object element, int columnIndex) {
		if (element instanceof InfoItem) {
			if (columnIndex == 0) {
				InfoItem infoItem = (InfoItem) element;
				if (infoItem.getType() == InfoItemType.VAL_LINK
						|| infoItem.getType() == InfoItemType.CHAR_LINK
						|| infoItem.getType() == InfoItemType.FICO_LINK) {
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void dispose() {
		super.dispose();
		// Releasing the manager disposes the icons and cached composites it created.
		if (manager != null) {
			manager.dispose();
		}
	}
}
