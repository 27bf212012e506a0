package com.mivalio.api.client;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;

import java.awt.Frame;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JDialog;

/**
 * A window that edits the coefficients of an application mode's equation through tagged
 * controls (EquControl). It holds a local copy of the equation, knows the selected entries of
 * it, and keeps the rules by which controls enable and show other controls: a rule names the
 * controlling control (or a set of domain types), the value it applies for and the tags of the
 * controls it governs. A governed control is enabled (shown) only while every control that
 * governs it is enabled (shown) and has one of the rule values that name it.
 */
public abstract class EquFrame extends JDialog {

  private static final Map<String, EquFrame> FRAMES = new HashMap<>();

  private final String tag;
  private final Map<String, List<EquControl>> controls = new LinkedHashMap<>();
  private final List<Rule> enableRules = new ArrayList<>();
  private final List<Rule> showRules = new ArrayList<>();
  private final Map<String, ButtonGroup> buttonGroups = new HashMap<>();
  private int ruleDepth;

  protected EquFrame(Frame owner, String tag, String title) {
    super(owner, title, false);
    this.tag = tag;
    FRAMES.put(tag, this);
  }

  /** The open frame with a tag, or null. */
  static EquFrame getFrame(String tag) {
    return FRAMES.get(tag);
  }

  public String getTag() {
    return tag;
  }

  /** The local equation that the controls edit. */
  public abstract Equ getLocalEqu();

  /** The entries of the local equation that the controls show and edit. */
  public abstract int[] getSelInd();

  /** Refreshes every control, the equation text and which tabs show. */
  public abstract void update();

  /** Whether the controls show units. */
  public abstract boolean hasUnits();

  public abstract ApplMode getApplMode();

  /** Whether one of the selected domains is of the given domain type. */
  public abstract boolean isDomainTypeSelected(int type);

  /** True while update runs: controls then take no user input. */
  public abstract boolean isUpdating();

  @Override
  public void dispose() {
    FRAMES.remove(tag);
    super.dispose();
  }

  void addControl(EquControl c) {
    String t = c.getTag() == null ? "" : c.getTag();
    controls.computeIfAbsent(t, k -> new ArrayList<>()).add(c);
  }

  /** The first control with a tag, or null. */
  EquControl getControl(String tag) {
    List<EquControl> l = controls.get(tag);
    return l == null || l.isEmpty() ? null : l.get(0);
  }

  List<EquControl> getControls() {
    List<EquControl> all = new ArrayList<>();
    for (List<EquControl> l : controls.values()) {
      all.addAll(l);
    }
    return all;
  }

  /** The group of the radio buttons with a key (coefficient and row). */
  ButtonGroup buttonGroup(String key) {
    return buttonGroups.computeIfAbsent(key, k -> new ButtonGroup());
  }

  void addEnableRule(EquControl controller, String controllerTag, String key, String[] tags) {
    enableRules.add(new Rule(controller, controllerTag, key, null, tags));
  }

  void addShowRule(EquControl controller, String key, String[] tags) {
    showRules.add(new Rule(controller, null, key, null, tags));
  }

  /** Governs the controls with the given tags by the types of the selected domains. */
  void addDomainRule(boolean show, int[] types, String[] tags) {
    (show ? showRules : enableRules).add(new Rule(null, null, null, types, tags));
  }

  /** Whether the enable rules let the control (or tab) with a tag be enabled. */
  boolean isEnabledByRules(String tag) {
    return permitted(enableRules, tag, false);
  }

  /** Whether the show rules let the control (or tab) with a tag show. */
  boolean isShownByRules(String tag) {
    return permitted(showRules, tag, true);
  }

  /**
   * Of the controllers (controls or domain rules) that name the target, those that are themselves
   * enabled (shown) decide: there must be one, and each must be on for one of its rules naming
   * the target. A hidden control (e.g. the condition list of another boundary type) has no say.
   */
  private boolean permitted(List<Rule> rules, String t, boolean show) {
    if (t == null || ruleDepth > 16) {
      return true;
    }
    ruleDepth++;
    try {
      Map<Object, Boolean> byController = new LinkedHashMap<>();
      boolean named = false;
      for (Rule r : rules) {
        if (!r.names(t)) {
          continue;
        }
        named = true;
        if (!r.isActive(this, show)) {
          continue;
        }
        Object key = r.controllerKey();
        boolean on = byController.getOrDefault(key, Boolean.FALSE) || r.isOn(this);
        byController.put(key, on);
      }
      return !named || !byController.isEmpty() && !byController.containsValue(Boolean.FALSE);
    } finally {
      ruleDepth--;
    }
  }

  private static final class Rule {
    final EquControl controller;
    final String controllerTag;
    final String key;
    final int[] types;
    final String[] tags;

    Rule(EquControl controller, String controllerTag, String key, int[] types, String[] tags) {
      this.controller = controller;
      this.controllerTag = controllerTag;
      this.key = key;
      this.types = types;
      this.tags = tags == null ? new String[0] : tags.clone();
    }

    boolean names(String tag) {
      for (String s : tags) {
        if (tag.equals(s)) {
          return true;
        }
      }
      return false;
    }

    Object controllerKey() {
      if (controller != null) {
        return controller;
      }
      return controllerTag != null ? "tag:" + controllerTag : this;
    }

    /** Whether the controller is itself shown (enabled); a domain rule always is. */
    boolean isActive(EquFrame f, boolean show) {
      EquControl c = types != null ? null : controller != null ? controller : f.getControl(controllerTag);
      return c == null || (show ? c.isVisible() : c.isEnabled());
    }

    boolean isOn(EquFrame f) {
      if (types != null) {
        for (int type : types) {
          if (f.isDomainTypeSelected(type)) {
            return true;
          }
        }
        return false;
      }
      EquControl c = controller != null ? controller : f.getControl(controllerTag);
      return c == null || c.isOn(key);
    }
  }
}
