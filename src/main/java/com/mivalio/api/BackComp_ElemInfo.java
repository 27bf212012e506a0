package com.mivalio.api;

import com.mivalio.api.server.ModelImporter;

/**
 * Element information whose default element depends on the version of the model being read.
 */
public interface BackComp_ElemInfo {

  /** The default element for a model read by importer (null: a new model). */
  String defaultAtImport(ModelImporter importer);
}
