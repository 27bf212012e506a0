/*
 * Evaluates expression strings through FlParser on the server. In simple mode the whole array goes
 * to parseDouble and the result fills a single output slot. Otherwise each expression is evaluated
 * with evalVector into its own slot, together with its description, or "" when no descriptions
 * were given.
 */
package com.mivalio.commands;

import com.mivalio.server.FlParser;
import com.mivalio.util.FlException;

/**
 * Handles parsing of strings.
 */
public class ParserCommand extends FlCommand {

    private String[] expressions;
    private String[] descriptions;
    private boolean simple = false;

    public ParserCommand(String[] expressions) {
        this(expressions, null);
    }

    public ParserCommand(String[] expressions, boolean simple) {
        // The descriptions stay null here, and simple is set only after delegating.
        this(expressions, null);
        this.simple = simple;
    }

    public ParserCommand(String[] expressions, String[] descriptions) {
        this.expressions = expressions;
        this.descriptions = descriptions;
        // A descriptions array must be null or as long as expressions; otherwise an
        // IllegalArgumentException is thrown.
        if (descriptions != null && descriptions.length != expressions.length)
            throw new IllegalArgumentException("Input String[] have different size");
    }

    public CommandOutput evalOnServer() throws FlException {
        CommandOutput lo;
        if (simple) {
            lo = new CommandOutput(1);
            lo.set(0, FlParser.parseDouble(expressions));
        } else {
            lo = new CommandOutput(expressions.length);
            for (int i = 0; i < expressions.length; i++)
                lo.set(i, FlParser.evalVector(expressions[i], getDescription(i)));
        }
        return lo;
    }

    private String getDescription(int i) {
        return descriptions == null ? "" : descriptions[i];
    }
}
