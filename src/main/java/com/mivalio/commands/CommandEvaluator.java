package com.mivalio.commands;

import com.mivalio.util.FlException;

/**
 * Evaluates a command in place of its own evalOnServer (see FlCommand.smartEval).
 */
public interface CommandEvaluator {
    CommandOutput eval(FlCommand command) throws FlException;
}
