package com.mivalio.gui.event;

import com.mivalio.gui.GuiModel;

import java.util.EventObject;

/**
 * A change to an application mode of a model; the model it belongs to is its handle.
 */
public class ApplEvent extends EventObject {
    private final transient GuiModel model;

    public ApplEvent(Object source, GuiModel model) {
        super(source);
        this.model = model;
    }

    public GuiModel getModelHandle() {
        return model;
    }
}
