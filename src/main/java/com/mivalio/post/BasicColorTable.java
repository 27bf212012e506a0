package com.mivalio.post;

/**
 * The built-in color tables, each spread from a few anchor colors to 64 colors.
 */
public class BasicColorTable {

  private static final int SIZE = 64;
  private static final String[] NAMES = {"Rainbow", "Gray", "Thermal", "Cool"};
  private static final float[][][] ANCHORS = {
      {{0, 0, 1}, {0, 1, 1}, {0, 1, 0}, {1, 1, 0}, {1, 0, 0}},
      {{0, 0, 0}, {1, 1, 1}},
      {{0, 0, 0}, {1, 0, 0}, {1, 1, 0}, {1, 1, 1}},
      {{0, 1, 1}, {1, 0, 1}}};

  private final float[][] rgb;

  private BasicColorTable(float[][] anchors) {
    rgb = new float[SIZE][3];
    for (int i = 0; i < SIZE; i++) {
      float s = (float) i / (SIZE - 1) * (anchors.length - 1);
      int a = Math.min((int) s, anchors.length - 2);
      float f = s - a;
      for (int c = 0; c < 3; c++)
        rgb[i][c] = anchors[a][c] + f * (anchors[a + 1][c] - anchors[a][c]);
    }
  }

  /**
   * The table called name; an unknown name gives the first table when useDefault, else null.
   */
  public static BasicColorTable getColorTable(String name, boolean useDefault) {
    for (int i = 0; i < NAMES.length; i++)
      if (NAMES[i].equalsIgnoreCase(name))
        return new BasicColorTable(ANCHORS[i]);
    return useDefault ? new BasicColorTable(ANCHORS[0]) : null;
  }

  static String[] names() {
    return NAMES.clone();
  }

  /** The colors, one row of red, green and blue (0 to 1) each. */
  public float[][] getRGB() {
    return rgb;
  }
}
