/*
 * Holds constant name/value pairs and evaluates expressions against them, chosen by commandType.
 * Type 0 builds an evaluator into a static field shared by every instance, type 1 installs one
 * into the workspace instead, and type 2 evaluates the first array entry with the shared
 * evaluator. clearStatic drops the shared evaluator, and toMatlab writes the pairs as a constant
 * cell array.
 */
package com.mivalio.commands;

import com.mivalio.server.FL;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;

// Referenced classes of package com.mivalio.commands:
//            FlCommand, CommandOutput

public class EvalConstCommand extends FlCommand
{

    private String constants[];
    private int commandType;
    /**
     * Shared across all instances and kept until clearStatic; type 1 does not touch it.
     */
    private static EvalConst evalConst;

    public EvalConstCommand(int i, String as[], boolean flag)
    {
        super(flag, false, "");
        constants = as;
        commandType = i;
    }

    public EvalConstCommand(int i, String as[])
    {
        constants = as;
        commandType = i;
    }

    public CommandOutput evalOnServer()
        throws FlException
    {
        CommandOutput commandoutput;
        switch(commandType)
        {
        case 0: // '\0'
            commandoutput = new CommandOutput(0);
            evalConst = new EvalConst(constants);
            break;

        case 1: // '\001'
            commandoutput = new CommandOutput(0);
            FL.getWorkSpace().setEvalConst(new EvalConst(constants));
            break;

        case 2: // '\002'
            commandoutput = new CommandOutput(1);
            // The expression is the single entry of the array. When no constants were set, an empty
            // evaluator is created on first use.
            if(evalConst == null)
                evalConst = new EvalConst();
            commandoutput.set(0, evalConst.evalComplex(constants[0]));
            break;

        default:
            commandoutput = null;
            break;
        }
        return commandoutput;
    }

    public String toMatlab()
    {
        String s = getXFemName(this);
        StringBuffer stringbuffer = new StringBuffer("\n% Constants\n");
        stringbuffer.append(s).append(".const = {");
        // The array is read as alternating name, value entries, e.g. {"a","1","b","2"} gives
        // 'a','1', ...\n  'b','2'.
        for(int i = 0; i < constants.length; i += 2)
        {
            if(i > 0)
                stringbuffer.append(", ...\n  ");
            stringbuffer.append("'").append(constants[i]).append("','").append(constants[i + 1]).append("'");
        }

        stringbuffer.append("};\n");
        return stringbuffer.toString();
    }

    public boolean keepWhenReset()
    {
        return true;
    }

    public static void clearStatic()
    {
        evalConst = null;
    }

}
