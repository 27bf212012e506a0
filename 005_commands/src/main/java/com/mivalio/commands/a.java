package com.mivalio.commands;

import com.mivalio.util.FlException;

/**
 * Evaluates a command in place of its own evalOnServer (see FlCommand.smartEval).
 */
public interface a {
    CommandOutput a(FlCommand command) throws FlException;
}
