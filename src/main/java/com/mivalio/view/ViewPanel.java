package com.mivalio.view;

import com.mivalio.gui.Gui;

import java.awt.BorderLayout;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Stand-in for the renderer's view area: a plain panel that lists what the view holds, the draw
 * objects of the current model's draw layer (label, tag, type, display mesh) and the plots of
 * every scene that was shown. There is one panel; get() gives it.
 */
public class ViewPanel extends JPanel {

  private static ViewPanel panel;

  private final JTextArea text = new JTextArea();
  private final Set<PlotScene> scenes = new LinkedHashSet<PlotScene>();
  private int view;

  private ViewPanel() {
    super(new BorderLayout());
    text.setEditable(false);
    add(new JScrollPane(text), BorderLayout.CENTER);
  }

  public static synchronized ViewPanel get() {
    if (panel == null)
      panel = new ViewPanel();
    return panel;
  }

  /**
   * Shows the scene of pc.
   */
  public void setPlotContext(PlotContext pc) {
    show(pc.getScene());
  }

  /**
   * Selects the view mode shown first (0 draw, 1 mesh, 2 post).
   */
  public void showView(int view) {
    this.view = view;
    refresh();
  }

  void show(PlotScene scene) {
    synchronized (scenes) {
      scenes.add(scene);
    }
    refresh();
  }

  /**
   * Rebuilds the listing.
   */
  public void refresh() {
    final String s = listing();
    if (SwingUtilities.isEventDispatchThread())
      text.setText(s);
    else
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          text.setText(s);
        }
      });
  }

  /**
   * What the panel lists.
   */
  String listing() {
    StringBuffer sb = new StringBuffer("View mode ").append(view).append('\n');
    DrawLayer layer = Gui.getDrawLayer();
    if (layer != null) {
      sb.append("Objects:\n");
      for (u o : layer.x().objects())
        sb.append("  ").append(o).append('\n');
    }
    sb.append("Plots:\n");
    java.util.List<PlotScene> shown;
    synchronized (scenes) { // a copy: a scene is locked while it shows itself here
      shown = new java.util.ArrayList<PlotScene>(scenes);
    }
    for (PlotScene scene : shown)
      if (layer == null || scene == Gui.getMeshLayer().getScene()) // the current model's plots
        for (PlotView v : scene.views())
          sb.append("  ").append(v).append('\n');
    return sb.toString();
  }
}
