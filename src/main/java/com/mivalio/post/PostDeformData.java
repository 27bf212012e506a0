package com.mivalio.post;

import com.mivalio.api.client.FlProperties;

/**
 * Deformation of plots: the displacement expressions and the scale (null: automatic).
 */
public class PostDeformData {

  private static final String[] KEYS = {"deformxexpr", "deformyexpr", "deformzexpr"};

  private final boolean enabled;
  private final String[] exprs;
  private final String scale;

  public PostDeformData(boolean enabled, String[] exprs, String scale) {
    this.enabled = enabled;
    this.exprs = exprs;
    this.scale = scale;
  }

  /**
   * Tells the animation parameters whether the plots are deformed.
   */
  public void applyTo(PostFixedMovieParam param) {
    param.setDeformScaleFixed(enabled);
  }

  void addTo(FlProperties props) {
    if (!enabled)
      return;
    for (int i = 0; i < exprs.length; i++)
      props.addProp(KEYS[i], exprs[i], 6);
    if (scale == null)
      props.addProp("deformscale", "auto", 6);
    else
      props.addProp("deformscale", scale, 3);
  }
}
