/*
 * Runs a named MATLAB function with arguments and returns nargout results. Any string of 60000
 * characters or more is split into FlStringList chunks of at most 60000 for transport. The
 * constructor splits the inputs; evalOnServer joins them back, evaluates, and splits the outputs;
 * the client-side eval joins the outputs again after super.eval.
 */
package com.mivalio.commands;

import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

public class MatlabCommand extends FlCommand {
    
    public MatlabCommand(String func, int nargout) {
        this(func, new String[0], nargout);
    }
    
    public MatlabCommand(String func, Object[] input, int nargout) {
        this.nargout = nargout;
        // Changes the caller's input array in place.
        this.args = splitLongStrings(input);
        cmd = func;
    }

    /**
     * Joins the chunked results back into plain strings after the server's split outputs arrive.
     */
    public CommandOutput eval() throws FlException {
        CommandOutput output = super.eval();
        Object[] objToJoin = new Object[nargout];
        for (int i=0; i < nargout; i++) {
            objToJoin[i] = output.get(i);
        }
        objToJoin = joinStringLists(objToJoin);
        for (int i=0; i < nargout; i++) {
            output.set(i, objToJoin[i]);
        }
        return output;
    }
    
    public CommandOutput evalOnServer() throws FlException {
        CommandOutput output = new CommandOutput(nargout);
        Object[] objs;
        // Undoes the constructor's split so MATLAB receives whole strings.
        args = joinStringLists(args);
        Object obj = MatlabEvaluator.eval(cmd, args, nargout);
        // MatlabEvaluator returns an array only when more than one output is requested; otherwise
        // the single result is wrapped. With nargout 0, the copy loop below does nothing.
        if (nargout > 1)
            objs = (Object[])obj;
        else
            objs = new Object[] {obj};
        objs = splitLongStrings(objs);
        for (int i=0; i < nargout; i++)
            output.set(i, objs[i]);

        return output;
    }
    
    private Object[] splitLongStrings(Object[] oldObjs) {
        if (oldObjs == null)
            return oldObjs;
        for (int i=0; i < oldObjs.length; i++) {
            // An FlStringList input is refused because joinStringLists would turn it into a single
            // string, just like a split chunk list.
            if (oldObjs[i] instanceof String)
                oldObjs[i] = splitLongString((String)oldObjs[i]);
            else if (oldObjs[i] instanceof FlStringList)
                throw new RuntimeException("Input argument instanceof FlStringList.");
        }
        return oldObjs;
    }
    
    private Object splitLongString(String str) {
        // Strings under the limit pass through unchanged; for example, 130000 characters become
        // chunks of 60000, 60000 and 10000.
        if (str == null || str.length() < 60000)
            return str;
        
        FlStringList strList = new FlStringList();
        int strLen = str.length();
        int startIdx = 0;
        while (startIdx < strLen) {
            int endIdx =
                (startIdx+60000 < strLen ?
                    startIdx+60000 : strLen);
            strList.add(str.substring(startIdx, endIdx));
            startIdx = endIdx;
        }

        return strList;
    }

    private Object[] joinStringLists(Object[] oldObjs) {
        if (oldObjs == null)
            return null;
        for (int i=0; i < oldObjs.length; i++) {
            if (oldObjs[i] instanceof FlStringList)
                oldObjs[i] = joinStringList((FlStringList)oldObjs[i]);
        }
        return oldObjs;
    }
    
    private String joinStringList(FlStringList strList) {
        // Sized for full chunks, so the last, shorter chunk never forces a regrowth.
        StringBuffer str =
            new StringBuffer(strList.size()*60000);
        for (int i=0; i<strList.size(); i++)
            str.append(strList.get(i));
        return str.toString();
    }
    
    private String cmd;
    private Object[] args;
    private int nargout;

} // end of class MatlabCommand
