package com.mivalio.controls;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Labels and messages for message keys. A key is a word list joined by '_' ("No_mesh_exists.");
 * where the resource has no entry for it, its words stand ("No mesh exists."). Arguments follow
 * the key after '#' ("Fluid_x#2"): a placeholder word of the key (x, X, Y, C, Cx, xD) takes the
 * next argument ("Fluid 2"), and arguments left over are appended. A resource text marks its
 * arguments with {0}, {1}, ... A text that starts with '#' is literal and is returned without
 * the '#'.
 */
public final class FlLocale {

  private static final String[] PLACEHOLDERS = {"x", "X", "y", "Y", "z", "C", "Cx", "xD"};

  private static ResourceBundle bundle;

  private FlLocale() {
  }

  /** Returns the label for a message key, with its '#' arguments filled in. */
  public static String getString(String key) {
    if (key == null) {
      return "";
    }
    if (key.startsWith("#")) {
      return key.substring(1);
    }
    String[] parts = key.split("#", -1);
    String[] args = new String[parts.length - 1];
    System.arraycopy(parts, 1, args, 0, args.length);
    String text = lookup(parts[0]);
    if (text != null) {
      for (int i = 0; i < args.length; i++) {
        text = text.replace("{" + i + "}", args[i]);
      }
      return text;
    }
    return fromWords(parts[0], args);
  }

  /** Returns the text of an error message key; error keys follow the rules of getString. */
  public static String getErrorString(String key) {
    return getString(key);
  }

  private static String fromWords(String key, String[] args) {
    String[] words = key.split("_", -1);
    StringBuilder sb = new StringBuilder();
    int next = 0;
    for (int i = 0; i < words.length; i++) {
      String w = words[i];
      if (next < args.length) {
        // The first run of word characters: X in 'X', x in x-velocity.
        String core = w.replaceAll("^\\W*(\\w*).*$", "$1");
        if (isPlaceholder(core)) {
          int at = w.indexOf(core);
          w = w.substring(0, at) + args[next++] + w.substring(at + core.length());
        }
      }
      if (i > 0) {
        sb.append(' ');
      }
      sb.append(w);
    }
    for (; next < args.length; next++) {
      if (args[next].length() > 0) {
        sb.append(' ').append(args[next]);
      }
    }
    return sb.toString();
  }

  private static boolean isPlaceholder(String word) {
    for (String p : PLACEHOLDERS) {
      if (p.equals(word)) {
        return true;
      }
    }
    return false;
  }

  private static synchronized String lookup(String key) {
    if (bundle == null) {
      try {
        bundle = ResourceBundle.getBundle("com.mivalio.controls.messages");
      } catch (MissingResourceException e) {
        return null;
      }
    }
    return bundle.containsKey(key) ? bundle.getString(key) : null;
  }
}
