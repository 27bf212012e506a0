package com.mivalio.api.server;

/**
 * Names a variable in one domain group: its assigned name, or "0" where its value in the group
 * is zero (so the term can be left out).
 */
public abstract class AssignOrZero {
    public abstract String getAssignOrZero(String name);
}
