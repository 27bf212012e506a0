package com.mivalio.reaction;

import com.mivalio.api.client.FlProperties;
import com.mivalio.util.xml.MivalioXMLWriter;

import org.xml.sax.SAXException;

/**
 * A reaction model: its species, its reactions (stoichiometric coefficients, one row per reaction
 * and one column per species), its properties ("reactor": "batch", "CSTR" or "plug-flow") and an
 * optional post-processing model.
 */
public class ReactionModel {
    private final String[] speciesNames;
    private final double[][] stoich;
    private final FlProperties props;
    private final ReactionModel postModel;

    public ReactionModel(String[] speciesNames, double[][] stoich, FlProperties props, ReactionModel postModel) {
        this.speciesNames = speciesNames;
        this.stoich = stoich;
        this.props = props;
        this.postModel = postModel;
    }

    /** The reactions. */
    public Reactions getReactions() {
        return new Reactions(stoich, speciesNames.length);
    }

    /** The species. */
    public Species getSpecies() {
        return new Species(speciesNames);
    }

    /** The model properties. */
    public FlProperties getProps() {
        return props;
    }

    /** The post-processing model, or null. */
    public ReactionModel getPostModel() {
        return postModel;
    }

    /**
     * Writes the model as the element name: format number, species names, stoichiometry and, with
     * withProps, the reactor type. With withPost, the post-processing model is nested in it as
     * "postrxnmod"; without, it is left to the caller.
     */
    public void toXML(MivalioXMLWriter w, String name, int format, boolean withPost, boolean withProps)
            throws SAXException {
        w.startParentElement(name);
        w.stringTag("format", String.valueOf(format));
        w.stringVectorTag("species", speciesNames);
        w.doubleArrayTag("stoich", stoich);
        if (withProps)
            w.stringTag("reactor", props.getString("reactor"));
        if (withPost && postModel != null)
            postModel.toXML(w, "postrxnmod", format, false, withProps);
        w.endElement(name);
    }
}
