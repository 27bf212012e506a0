package com.mivalio.util;

import java.util.ArrayList;

/**
 * The program's checked exception. It carries one or more message keys (e.g.
 * <code>"No_mesh_exists."</code>, parameters of a key follow it after <code>#</code>), and for
 * each message a list of parameter pairs (name, value) such as ("Boundaries", "3,7").
 */
public class FlException extends Exception {
    private final ArrayList messages = new ArrayList();
    /** One String[][] of (name, value) pairs per message, in the order of the messages. */
    private final ArrayList pairs = new ArrayList();

    public FlException(String key) {
        super(key);
        addMessage(key);
    }

    public FlException(Throwable cause) {
        this(null, cause);
    }

    /** Wraps a cause. The messages of an FlException cause come first, then <code>key</code>. */
    public FlException(String key, Throwable cause) {
        super(key != null ? key : cause == null ? null : cause.getMessage(), cause);
        if (cause instanceof FlException) {
            FlException fe = (FlException) cause;
            messages.addAll(fe.messages);
            for (int i = 0; i < fe.pairs.size(); i++)
                pairs.add(((String[][]) fe.pairs.get(i)).clone());
        } else if (cause != null && key == null) {
            addMessage(cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName());
        }
        if (key != null)
            addMessage(key);
    }

    /** Adds a message key; pairs added afterwards belong to it. */
    public void addMessage(String key) {
        messages.add(key);
        pairs.add(new String[0][]);
    }

    /** Adds a (name, value) pair to the last message. */
    public void addParameterPair(String name, String value) {
        if (messages.isEmpty())
            addMessage("");
        int last = pairs.size() - 1;
        String[][] old = (String[][]) pairs.get(last);
        String[][] now = new String[old.length + 1][];
        System.arraycopy(old, 0, now, 0, old.length);
        now[old.length] = new String[] {name, value};
        pairs.set(last, now);
    }

    /** For each message, its String[][] of (name, value) pairs. */
    public ArrayList getParameterPairs() {
        return pairs;
    }

    /** True when the error is a user's cancellation (e.g. "Import_cancelled."). */
    public boolean isCancelException() {
        for (int i = 0; i < messages.size(); i++) {
            String m = (String) messages.get(i);
            if (m != null && m.toLowerCase().contains("cancelled"))
                return true;
        }
        return false;
    }

    /** The messages, each followed by its parameter pairs. */
    public String getMessage() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            if (sb.length() > 0)
                sb.append('\n');
            sb.append(messages.get(i));
            String[][] p = (String[][]) pairs.get(i);
            for (int j = 0; j < p.length; j++)
                sb.append('\n').append(p[j][0]).append(": ").append(p[j][1]);
        }
        return sb.toString();
    }

    /** The messages on one line, as a log entry: "msg1 (name: value) / msg2". */
    public String toString2() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < messages.size(); i++) {
            if (sb.length() > 0)
                sb.append(" / ");
            sb.append(messages.get(i));
            String[][] p = (String[][]) pairs.get(i);
            for (int j = 0; j < p.length; j++)
                sb.append(j == 0 ? " (" : ", ").append(p[j][0]).append(": ").append(p[j][1]);
            if (p.length > 0)
                sb.append(')');
        }
        return sb.toString();
    }
}
