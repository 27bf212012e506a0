package com.mivalio.gui;

/**
 * The postprocessing settings of a model, kept in its registry.
 */
public class PostModel {
    private final FlPreferences registry;

    PostModel(FlPreferences registry) {
        this.registry = registry;
    }

    /** The element refinement of plots ("post.refine"). */
    public int getRefine() {
        return Integer.parseInt(registry.getString("post.refine"));
    }
}
