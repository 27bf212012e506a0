/*
 * Imports plot data from a named MATLAB variable into the post-processing data sets. The server
 * side calls importplotdata for three outputs: times, a flat data vector and component names. The
 * client side reshapes the flat vector into a time-by-column matrix, wraps it as ImportedData,
 * adds it to the post model, then selects, shows and applies it.
 */
package com.mivalio.commands;

import com.mivalio.post.ImportedData;
import com.mivalio.post.PostModelRel;
import com.mivalio.reaction.RelData;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.FlException;

public class ImportedDataCmd extends FlCommand {

    private String varName;
    
    public ImportedDataCmd(String varName) {
        this.varName = varName;
    }
    
    public CommandOutput evalOnServer() throws FlException {
        CommandOutput output = new CommandOutput(3);
        // Output slots follow MATLAB's return order: 0 times, 1 data, 2 component names.
        Object[] retObjs = (Object[])MatlabEvaluator.eval("importplotdata", new Object[] {varName}, 3);
        for (int i=0; i < retObjs.length; i++)
            output.set(i, retObjs[i]);
        return output;
    }
    
    public CommandOutput evalOnClient() throws FlException {
        CommandOutput output = getCommandOutput();
        double[] tlist = (double[])output.get(0);
        String[] comps = (String[])output.get(2);
        double[] data = (double[])output.get(1);
        
        // Integer division sets the column count, and the flat data fills column by column. For
        // example, three times and six values give a 3x2 matrix, with data[0..2] in column 0 and
        // data[3..5] in column 1.
        double[][] allData = new double[tlist.length][data.length/tlist.length];
        int k = 0;
        for (int j=0; j < allData[0].length; j++) {
            for (int i=0; i < allData.length; i++) {
                allData[i][j] = data[k++];
            }
        }
        PostModelRel postRel = RelData.getRelGuiData().getPostModel();
        ImportedData impData = 
            new ImportedData(tlist, allData, comps, varName);
        postRel.getDataSets().add(impData);
        postRel.getSelection().select(impData.getName());  
        postRel.getSelection().setShowImported(true); 
        // The selection flags must be set before apply so the new set is shown and refreshed.
        postRel.getSelection().setUpdate(true);       
        postRel.getSelection().apply();
        
        return null;
    }
}
