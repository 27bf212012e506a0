/*
 * Contract for a named, described command step that can be run and rolled back.
 */
package com.mivalio.commands;

import com.mivalio.util.FlException;

interface CommandCallback {
    void run() throws FlException;

    void rollback() throws FlException;

    String getName();

    String getDescription();
}
