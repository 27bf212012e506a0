package com.mivalio.commands;

import com.mivalio.util.FlException;

import java.io.Serializable;

/**
 * A class storing information about the
 * context of a function return.
 * Used in FlCommand classes.
 */
public class CommandOutput implements Serializable {
    /**
     * Stays null for the exception constructors, so nArgOut returns 0 and get or set throw
     * NullPointerException.
     */
    private Object[] argOut;
    private FlException exception;
    
    /** 
     * Constructing a <code>CommandOutput</code> with a given number of elements. 
     */
    public CommandOutput(int nArgOut) {
        // All slots start as null until set.
        argOut =  new Object[nArgOut];
    }

    /** 
     * Constructing a <code>CommandOutput</code> with one element. 
     */
    public CommandOutput(Object obj) {
        argOut =  new Object[]{obj};
    }

    /** 
     * Constructing a <code>CommandOutput</code> from a FlException object. 
     */
    public CommandOutput(FlException e) {
        exception = e;
    }

    /** 
     * Constructing a <code>CommandOutput</code> from a Throwable object. 
     */
    public CommandOutput(Throwable t) {
        exception = new FlException(t);
    }

    /* 
     * Returns number of elements. 
     */
    public int nArgOut() {
        if (argOut == null)
            return 0;
        return argOut.length; 
    }
    
    /** 
     * Setting a boolean at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public void set(int index, boolean b) {
        argOut[index] = new Boolean(b);
    }
    
    /** 
     * Setting an int at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public void set(int index, int i) {
        argOut[index] = new Integer(i);
    }
    
    /** 
     * Setting a double at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public void set(int index, double d) {
        argOut[index] = new Double(d);
    }
    
    /** 
     * Setting a float at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public void set(int index, float f) {
        argOut[index] = new Float(f);
    }
    
    /** 
     * Setting any object at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public void set(int index, Object obj) {
        argOut[index] = obj;
    }
    
    /** 
     * Retrieves <code>Boolean</code> at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public boolean getBoolean(int index) {
        // The getters cast without checking. A slot of another type throws ClassCastException, and
        // a null slot throws NullPointerException.
        return ((Boolean)argOut[index]).booleanValue(); 
    }

    /** 
     * Retrieves <code>Integer</code> at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public int getInt(int index) {
        return ((Integer)argOut[index]).intValue(); 
    }
    
    /** 
     * Retrieves <code>Double</code> at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public double getDouble(int index) {
        return ((Double)argOut[index]).doubleValue(); 
    }
    
    /** 
     * Retrieves <code>String</code> at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public String getString(int index) {
        Object s = argOut[index];
        if (s==null) {
            return null;
        } else if (s instanceof String) {
            return (String)s;
        } else {
            // Any non-null value that is not a String must be a String[]. Its elements are joined
            // with no separator, e.g. {"ab","cd"} gives "abcd". The capacity assumes every element
            // is as long as the first and is only a size hint.
            String[] sa = (String[])s;
            StringBuffer res = new StringBuffer(sa.length==0 ? 0 : sa.length*sa[0].length());
            for (int i = 0; i < sa.length; i++) {
                res.append(sa[i]);
            }
            return res.toString();
        }
    }
    
    /** 
     * Retrieves the <code>Object</code> at <code>index</code>. 
     * <code>index</code> are 0-based. 
     */
    public Object get(int index) {
        return argOut[index]; 
    }
    
    /** Returns <code>true</code> if the command resulted in a server side error. */
	public boolean error() {
		// Only the exception constructors set this, and set never clears it.
		return exception != null;
	}
	
	/** Returns the FlException object attached to a server side error. */
	public FlException getException() {
	    return exception;
	}
}
