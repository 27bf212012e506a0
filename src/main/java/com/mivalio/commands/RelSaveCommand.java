/*
 * Saves a reaction model file. The constructor serializes the reaction model, the GUI data and an
 * optional post model to XML string arrays, builds a header listing each entry's tag and type, and
 * records which solution entries to include. writeModel then writes the header and the objects in
 * the same order the header lists them, reading solution and extended-mesh data from the workspace
 * at write time.
 */
package com.mivalio.commands;

import com.mivalio.gui.Gui;
import com.mivalio.reaction.ReactionModel;
import com.mivalio.reaction.RelData;
import com.mivalio.server.FL;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.xml.MivalioXMLWriter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.StringWriter;

import org.xml.sax.SAXException;

public class RelSaveCommand extends SaveCommand {
  private String[] rxnString;
  private String[][] postRxnString;

  public RelSaveCommand(File file) throws FlException {
    super(file);

    // Each XML block is written into a StringWriter and split into a string array by
    // makeStringArray; a SAX failure is rethrown as FlException.
    StringWriter strw = new StringWriter();
    MivalioXMLWriter cow = new MivalioXMLWriter(new BufferedWriter(strw));
    try {
      cow.startDocument();
      RelData.getReactionModel().toXML(cow, "rxnmod", 2, false, true);
      cow.endDocument();
    } catch (SAXException sax) {
      throw new FlException(sax);
    }
    this.rxnString = FlStringUtil.makeStringArray(strw.toString());

    strw = new StringWriter();
    cow = new MivalioXMLWriter(new BufferedWriter(strw));
    try {
      cow.startDocument();
      RelData.getRelGuiData().toXML(cow);
      cow.endDocument();
    } catch (SAXException sax) {
      throw new FlException(sax);
    }
    this.guiString = FlStringUtil.makeStringArray(strw.toString());
    this.modelInfo = RelData.getModelInfo();
    this.content = new ModelFileHeader(FlVersion.currentVersion());

    // Each header entry pairs a tag with a type, and writeModel writes the matching objects in
    // this same order.
    this.content.a("modelinfo", "modelinfo");
    this.content.a("rxnmod", "rxnstruct");
    this.content.a("gui", "guistruct");

    ReactionModel postRxnModel = RelData.getReactionModel().getPostModel();
    if (postRxnModel != null) {
      strw = new StringWriter();
      cow = new MivalioXMLWriter(new BufferedWriter(strw));
      try {
        cow.startDocument();
        postRxnModel.toXML(cow, "postrxnmod", 2, false, true);
        cow.endDocument();
      } catch (SAXException sax) {
        throw new FlException(sax);
      }
      // Wrapped in an array so that writeModel can loop over post models; only one is produced
      // here.
      this.postRxnString = new String[][]{
        FlStringUtil.makeStringArray(strw.toString())
      };
      this.content.a("postrxnmod", "rxnstruct");
    }
    FlStringList fsl1 = new FlStringList();
    FlStringList fsl2 = new FlStringList();

    String solTag = RelData.getRelGuiData().getPostModel().getSolTag();
    // Asks the command manager about the post model's solution tag; when output 0 is true, both
    // the solution and its extended mesh are saved under that same tag.
    SolutionInfoCmd cmd=new SolutionInfoCmd(3, solTag, null);
    CommandOutput coInfo= Gui.getCommandManager().execute(cmd);

    if (coInfo.getBoolean(0)) {
      fsl1.add(solTag);
      fsl2.add("solution");
      fsl1.add(solTag);
      fsl2 .add("xmesh");
    }

    this.content.addEntries(fsl1.toArray(), fsl2.toArray());

    // Row 0 holds the tags and row 1 the types, aligned by index, and writeModel walks both rows
    // together.
    this.tagsAndTypes = new String[][]{
      fsl1.toArray(), fsl2.toArray()
    };
  }

  protected void writeModel(ObjectOutputStream oos) throws FlException, IOException {
    WorkSpace ws = FL.getWorkSpace();
    oos.writeObject(this.content);
    if (this.modelInfo != null) oos.writeObject(this.modelInfo);
    if (this.rxnString != null) oos.writeObject(this.rxnString);
    if (this.guiString != null) oos.writeObject(this.guiString);
    if (this.postRxnString != null) {
      for (int i = 0; i < this.postRxnString.length; i++)
        oos.writeObject(this.postRxnString[i]);
    }
    // Solutions and extended meshes are read from the workspace here, not at construction; any
    // type other than solution or xmesh aborts the save with the file name attached.
    for (int i = 0; i < this.tagsAndTypes[0].length; i++) {
      String tag = this.tagsAndTypes[0][i];
      String type = this.tagsAndTypes[1][i];
      if (type.equals("solution"))
        oos.writeObject(ws.getSolution(tag));
      else if (type.equals("xmesh"))
        oos.writeObject(ws.getXmesh(tag));
      else {
        FlException fE = new FlException("Failed_to_save_model.");
        fE.addParameterPair("File_name", this.errname);
        throw fE;
      }
    }
  }
}
