package com.sap.rnz.rcp.util;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;

/**
 * A simple Utility class to setup common Action properties
 */
public class ActionUtil {

    /**
     * Sets up an Action with images and tooltip. if tooltip is null uses text.
     * if any image is null doesn't set it.
     * @param enabledImg - Image to show in enabled state
     * @param disabledImg - Image to show in disabled state
     * @param tooltip - tooltip text, if null then uses text as tooltip.
     * @return fluent returns action
     */
    public static Action setupAction(Action action, ImageDescriptor enabledImg, ImageDescriptor disabledImg, String tooltip) {
        action.setToolTipText(tooltip != null ? tooltip : action.getText());
        if (enabledImg != null) action.setImageDescriptor(enabledImg);
        if (disabledImg != null) action.setDisabledImageDescriptor(disabledImg);
        return action;
    }

    /**
     * Sets up an Action with images looked up by key in the given registry.
     * @param tooltip - tooltip text, if null then uses text as tooltip.
     * @return fluent returns action
     */
    public static Action setupAction(Action action, ImageRegistry reg, String enabledImg, String disabledImg, String tooltip) {
        return setupAction(action, reg.getDescriptor(enabledImg), reg.getDescriptor(disabledImg), tooltip);
    }

}
