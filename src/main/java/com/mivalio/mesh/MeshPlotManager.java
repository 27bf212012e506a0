/*
 * Keeps one MeshPlotType per domain dimension of the model's space, all sharing a single
 * MeshPlotOptions object, and drives mesh rendering through them. updatePlots queries the current
 * mesh's parameters and decides whether curves are shown. It then asks each plot type to plot into
 * a shared list and rebuilds the plot context's scene from that list before refreshing the main
 * window. Visibility and quality changes save state into the plot types, invalidate the mesh mode
 * and may trigger a re-render. The same plot types and options are written out as MATLAB text or
 * XML and reloaded from a parsed "meshplot" child.
 */
package com.mivalio.mesh;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.commands.MeshCommand;
import com.mivalio.controls.FlCheckBoxMenuItem;
import com.mivalio.controls.FlMenu;
import com.mivalio.gui.DialogManager;
import com.mivalio.gui.FlPreferences;
import com.mivalio.gui.Gui;
import com.mivalio.gui.GuiModel;
import com.mivalio.gui.MainWindow;
import com.mivalio.gui.MenuManager;
import com.mivalio.gui.MeshMode;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.parser.ParsedProperties;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.xml.MivalioXMLWriter;
import com.mivalio.view.PlotContext;
import com.mivalio.view.PlotView3;

import java.util.ArrayList;

import javax.swing.JMenuItem;

import org.xml.sax.SAXException;

public class MeshPlotManager {
	private ArrayList plotTypes = new ArrayList();
	private MeshPlotOptions settings;
	private GuiModel model;
	private SDim spaceDim;
	private FlCheckBoxMenuItem qualityMenuItem = null;

	public MeshPlotManager(GuiModel model) {
		this.model = model;
		this.spaceDim = model.getSDim();
		int nsdims = this.spaceDim.getNSDims();
		this.settings = new MeshPlotOptions(this.spaceDim);
		// Types are added from the highest dimension down, so a 3D space gives the list dimensions
		// 3, 2 and 1 in that order, and plotting follows this order.
		for (int i = nsdims; i > 0; --i)
			this.plotTypes.add(new MeshPlotType(i, this.spaceDim, this.settings));
	}

	public boolean updatePlots(PlotContext pc, boolean renderTopLayer) {
		int sdim = this.model.getSDim().getNSDims();
		boolean showCurves = false;
		boolean isStructured = false;
		// In 1D no mesh query is made and curves are always shown.
		if (sdim != 1) {
			String femTag = CoreUtil.getCurrFem().getTag();
			int[] meshPars = null;
			try {
				String tag = CoreUtil.getCurrMeshTag();
				// With no current mesh tag nothing is drawn, and the scene keeps whatever it held
				// before.
				if (tag == null) return false;
				// Query the parameters of the current mesh
				MeshCommand cmd = new MeshCommand(7, femTag, tag, null, -1, 0);
				meshPars = (int[]) Gui.getCommandManager().execute(cmd).get(0);
			} catch (FlException flE) {
				MessageDlg.show(flE);
				return false;
			}
			// Only the last one or two entries of the returned array are read. In 2D, curves show
			// when the last entry is 0. In 3D, the mesh counts as structured only when both of the
			// last two entries are 0.
			if (sdim == 2) showCurves = meshPars[meshPars.length - 1] == 0;
			else if (sdim == 3) {
				isStructured = meshPars[meshPars.length - 1] == 0 &&
					meshPars[meshPars.length - 2] == 0;
				showCurves = isStructured;
			}
		} else showCurves = true;
		int nPlotTypes = this.plotTypes.size();
		// For a structured 3D mesh rendered on the top layer, plot types of domain type 1 are
		// enabled, and the open visualization dialog for this dimension is refreshed to match.
		if (isStructured && renderTopLayer) {
			for (int i = 0; i < nPlotTypes; ++i) {
				MeshPlotType mpt = (MeshPlotType) this.plotTypes.get(i);
				if (mpt.getDomainType() == 1) mpt.setEnabled2(true);
			}
			DialogManager.updateIfVisible("meshvisdlg" + sdim);
		}
		MainWindow mw = Gui.getMainGui();
		ArrayList updated = new ArrayList();
		try {
			// Each plot type appends its views to the shared list. If one fails, the view is
			// refreshed but the existing scene is left untouched.
			for (int i = 0; i < nPlotTypes; ++i)
				((MeshPlotType) this.plotTypes.get(i)).plotMeshes(updated, pc, showCurves);
		} catch (FlException flE) {
			mw.getViewPanel().refresh();
			MessageDlg.show(flE);
			return false;
		}
		// The scene is cleared only after every plot type has succeeded, and null entries in the
		// list are skipped when it is refilled.
		pc.getScene().clear();

		for (int i = 0; i < updated.size(); ++i) {
			PlotView3 mesh = (PlotView3) updated.get(i);
			if (mesh != null) {
				pc.getScene().add(mesh);
				mesh.setShown(true);
			}
		}
		if (FlUtil.isMacOSX())
			FlUtil.updateComponent(mw);
		mw.getDisplayPanel().setPlotContext(pc);
		mw.getViewPanel().refresh();
		if (Gui.getMainGui().getViewMode() == 2) {
			mw.getViewPanel().showView(2);
			mw.getModeSelector().setActive(false);
		}
		int currCase = Gui.getCurrMeshCase();
		// The model records the current mesh case only after a successful render.
		this.model.setMeshCase(currCase);
		return true;
	}

	public ArrayList getPlotTypes() {
		return this.plotTypes;
	}

	/**
	 * Linear search that returns null when no plot type has the given domain type.
	 */
	public MeshPlotType getPlotType(int sdim) {
		MeshPlotType meshPlotType = null;
		for (int i = 0; i < this.plotTypes.size(); ++i) {
			meshPlotType = (MeshPlotType) this.plotTypes.get(i);
			if (meshPlotType.getDomainType() == sdim) break;
			meshPlotType = null;
		}
		return meshPlotType;
	}

	public MeshPlotOptions getSettings() {
		return this.settings;
	}

	public void updateQualityState() {
		boolean autoMeshColoring = false;
		this.settings.saveState();
		for (int i = 0; i < this.plotTypes.size(); ++i) {
			MeshPlotType mpt = (MeshPlotType) this.plotTypes.get(i);
			mpt.saveState();
			// Becomes true once any plot type reports a color table, and later types cannot reset
			// it.
			if (!autoMeshColoring) autoMeshColoring = mpt.hasColorTable();
		}
		MeshMode md = (MeshMode) Gui.getModeManager().getMode("mesh");
		if (md != null) md.setValid(false);
		// The registry flag and the menu check mark are updated only for 2D spaces.
		if (this.spaceDim.getNSDims() == 2) {
			Gui.getRegistry().setBoolean("mesh.showquality", autoMeshColoring);
			// The menu item is found once, by the action id "meshqual" in the "Mesh" menu, and
			// then cached in the field.
			if (this.qualityMenuItem == null) {
				FlMenu meshMenu = MenuManager.getMenu("Mesh", 2);
				if (meshMenu != null) for (int i = 0; i < meshMenu.getItemCount(); ++i) {
					JMenuItem mi = meshMenu.getItem(i);
					FlAction action = mi != null ? (FlAction) mi.getAction() :
						null;
					if (action != null && action.getId().equals("meshqual")) this.qualityMenuItem = (FlCheckBoxMenuItem) mi;
				}
			}
			this.qualityMenuItem.setSelected(autoMeshColoring);
		}
	}

	public void applyPreferences(FlPreferences pref) {}

	public void setMeshVisible(boolean toTrue) {
		for (int i = 0; i < this.plotTypes.size(); ++i) ((MeshPlotType) this.plotTypes.get(i)).setWireframeMode(toTrue);

		DialogManager.updateIfVisible("meshvisdlg" + this.model.getSDim().getNSDims());
		MeshMode md = (MeshMode) Gui.getModeManager().getMode("mesh");
		if (md != null) md.setValid(false);
		// Re-renders only while mesh mode is active, and with top-layer rendering off.
		if (Gui.getModeManager().getCurrentMode().getName().equals("mesh")) this.updatePlots(Gui.getMeshLayer(), false);
	}

	public String toMatlab(String prefix) {
		StringBuffer matlab = new StringBuffer();
		FlProperties flProps = new FlProperties();
		// Collects each plot type's properties first, then the shared options' keep properties,
		// the same order writeXML uses.
		for (int i = 0; i < this.plotTypes.size(); ++i) ((MeshPlotType) this.plotTypes.get(i)).saveProps(flProps);
		this.settings.addKeepProps(flProps);
		matlab.append(flProps.toMatlab(prefix + "meshplot."));
		return matlab.toString();
	}

	public void writeXML(MivalioXMLWriter writer) throws SAXException {
		FlProperties flProps = new FlProperties();
		for (int i = 0; i < this.plotTypes.size(); ++i) ((MeshPlotType) this.plotTypes.get(i)).saveProps(flProps);
		this.settings.addKeepProps(flProps);
		// Wraps the properties in the "meshplot" element that loadFrom reads back.
		writer.startParentElement("meshplot");
		flProps.toXML(writer);
		writer.endElement();
	}

	public void loadFrom(ParsedProperties prop, ModelImporter importer, String namePrefix) {
		try {
			ModelFileNode meshVis = prop.getChild("meshplot");
			if (meshVis != null) {
				// Options load before the plot types. Any exception is ignored, so values loaded
				// before the failure remain.
				this.settings.loadKeepProps((ParsedProperties) meshVis, importer, namePrefix);
				for (int i = 0; i < this.plotTypes.size(); ++i) ((MeshPlotType) this.plotTypes.get(i)).loadProps((ParsedProperties) meshVis,
					importer, namePrefix);
			}
		} catch (Exception exc) {}
	}
}
