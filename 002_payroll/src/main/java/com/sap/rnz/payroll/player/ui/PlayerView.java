/*
 * Player view that drives a play launch from its toolbar. When a launch is set, the view pulls the
 * project environment and the player from the launch's properties. When a model is set, the Stop,
 * Step Into and Step Over actions are enabled, and they are disabled again when the model is
 * cleared. Navigating in the explorer writes the chosen element back to the launch as its play
 * position. createActions must run before setModel or createToolBar, because both use the action
 * fields it fills.
 */
package com.sap.rnz.payroll.player.ui;

import com.sap.rnz.model.IElement;
import com.sap.rnz.model.IModel;
import com.sap.rnz.payroll.env.ProjectEnvironment;
import com.sap.rnz.payroll.player.Player;
import com.sap.rnz.payroll.player.launch.PlayLaunch;
import com.sap.rnz.payroll.player.launch.PlayLaunchConfiguration;
import com.sap.rnz.rcp.util.ActionUtil;
import com.sap.rnz.util.Logger;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.widgets.Composite;

public class PlayerView extends ExplorerView implements IAdaptable {
        public final static String ID = "com.sap.rnz.payroll.player.ui.PlayerView";

        /**
         * Null until createActions runs.
         */
        Action aStop, aStepInto, aStepOver;

        @Override
        protected String getLaunchConfigurationId() {
                return "com.sap.rnz.payroll.player.launch.type.play";
        }

        @Override
        protected String getPerspectiveId() {
                return PlayerPerspective.ID;
        }

        @Override
        protected void setLaunch(PlayLaunch launch) {
                super.setLaunch(launch);
                // A null launch clears both the environment and the player.
                ProjectEnvironment pe = (launch == null) ? null : (ProjectEnvironment) launch.getProperty("launch.play.pe");
                this.editorContext.pe = pe;
                Player player = (launch == null) ? null : (Player) launch.getProperty("launch.play.player");
                this.setPlayer(player);
        }

        @Override
        public void setModel(IModel model) {
                super.setModel(model);
                boolean flag = this.model != null;
                this.setActionsState(flag);
        }

        public void navigateExplorer(IElement e) {
                super.navigateExplorer(e);
                // update launch property & annotations
                PlayLaunchConfiguration.PlayPosition pos = new PlayLaunchConfiguration.PlayPosition();
                pos.left = e;
                this.launch.setProperty("launch.play.position", pos);
        }

        @Override
        protected String getTableOpenEventId() {
                return "Play.Table.Open";
        }

        protected void setActionsState(boolean enable) {
                aStop.setEnabled(enable);
                aStepInto.setEnabled(enable);
                aStepOver.setEnabled(enable);
        }

        protected void createActions(Composite parent) {
                // Stop terminates the launch and, in the finally block, removes it from the debug
                // launch manager even when termination throws.
                aStop = ActionUtil.setupAction(new Action("Stop") {
                        public void run() {
                                try {
                                        launch.terminate();
                                } catch (DebugException e) {
                                        Logger.getDefault().warning(e.getMessage(), e);
                                } finally {
                                        DebugPlugin.getDefault().getLaunchManager().removeLaunch(launch);
                                }
                        }
                }, m_imageRegistry, "Stop", "Disabled.Stop", null);
                // Stepping is delegated to the player taken from the launch; these actions are
                // enabled only once a model is set.
                aStepInto = ActionUtil.setupAction(new Action("Step Into") {
                        public void run() {
                                player.stepInto();
                        }
                }, m_imageRegistry, "Step.Into", "Disabled.Step.Into", null);
                aStepOver = ActionUtil.setupAction(new Action("Step Over") {
                        public void run() {
                                player.stepOver();
                        }
                }, m_imageRegistry, "Step.Over", "Disabled.Step.Over", null);
                // The actions start disabled, and setModel enables them.
                setActionsState(false);
        }

        protected void createToolBar(IToolBarManager toolbar) {
                // Stop comes first, then a separator, then the two step actions.
                toolbar.add(aStop);
                toolbar.add(new Separator());
                toolbar.add(aStepInto);
                toolbar.add(aStepOver);
        }

}
