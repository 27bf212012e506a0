package com.mivalio.post;

/**
 * The general settings of cross-section and domain plots.
 */
public class PostCrossDomainGenData {

  private final PostGeneralData general;

  public PostCrossDomainGenData(PostGeneralData general) {
    this.general = general;
  }

  public PostGeneralData getGeneralData() {
    return general;
  }
}
