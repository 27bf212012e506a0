package com.mivalio.reaction;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.ModelInfo;
import com.mivalio.post.PostModelRel;
import com.mivalio.util.xml.MivalioXMLWriter;

import org.xml.sax.SAXException;

/**
 * The reaction engineering session: the current reaction model, its model information and the GUI
 * data (an instance of this class: the solver settings of the reaction runs and their
 * post-processing model). A session starts with an empty batch-reactor model.
 */
public class RelData {
    /** Keys of the solver settings, in the order they are written. */
    private static final String[] SOLVER_KEYS = {"tlist", "stopatss", "sstol", "manualstep",
        "initialstep", "maxstep", "slaveinit"};

    private static ReactionModel reactionModel;
    private static ModelInfo modelInfo;
    private static RelData relGuiData;

    private final FlProperties solverProps = new FlProperties();
    /** The runs solve on the xmesh "relxfem" and store their solution under the same tag. */
    private final PostModelRel postModel = new PostModelRel("relxfem");

    private RelData() {
        String[] values = {"0 1 2 3 4 5 6 7 8 9 10", "off", "1e-4", "off", "0.001", "0.1", "off"};
        for (int i = 0; i < SOLVER_KEYS.length; i++)
            solverProps.init(SOLVER_KEYS[i], values[i]);
    }

    public static ReactionModel getReactionModel() {
        if (reactionModel == null) {
            FlProperties props = new FlProperties();
            props.init("reactor", "batch");
            reactionModel = new ReactionModel(new String[0], new double[0][], props, null);
        }
        return reactionModel;
    }

    public static ModelInfo getModelInfo() {
        if (modelInfo == null)
            modelInfo = new ModelInfo();
        return modelInfo;
    }

    public static RelData getRelGuiData() {
        if (relGuiData == null)
            relGuiData = new RelData();
        return relGuiData;
    }

    /** The solver settings: the time list and the stop and step options of ReactionCommand. */
    public FlProperties getSolverProps() {
        return solverProps;
    }

    /** The post-processing model of the reaction runs. */
    public PostModelRel getPostModel() {
        return postModel;
    }

    /** Writes the solver settings and the solution tag of the post model. */
    public void toXML(MivalioXMLWriter w) throws SAXException {
        w.startParentElement("relgui");
        for (int i = 0; i < SOLVER_KEYS.length; i++)
            w.stringTag(SOLVER_KEYS[i], solverProps.getString(SOLVER_KEYS[i]));
        w.stringTag("soltag", postModel.getSolTag());
        w.endElement("relgui");
    }
}
