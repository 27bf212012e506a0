/*
 * Parses model text into a tree of parse nodes rooted at a record node. parse joins the lines with
 * newlines and calls assignment once per statement, and every reader moves the shared cursor p
 * through s. assignment reads a path of names and indices, then a value, and store walks that path
 * from the root, making or replacing nodes on the way. Any syntax problem becomes an FlException
 * that carries the line number of the cursor.
 */
package com.mivalio.parser;

import com.mivalio.util.FlException;

import java.util.ArrayList;

/**
 * Reads a model saved as text (MATLAB assignments, as older versions stored it): statements
 * <code>path = value</code> separated by ';', ',' or line ends, a path being a variable with
 * <code>.field</code> and <code>{k}</code> (or <code>(k)</code>) steps, a value a 'string', a
 * number, a [matrix] or a {cell} (rows separated by ';' or line ends), or a variable assigned
 * before (copied); <code>clear name</code> drops a variable. '%' starts a comment. The result is a record whose fields are the variables.
 */
public class ModelTextParser {
    private final String s;
    private int p;
    private final RecordNode root = new RecordNode("");

    private ModelTextParser(String s) {
        this.s = s;
    }

    /** The variables the lines assign, as the fields of a record. */
    public static RecordNode parse(String[] lines) throws FlException {
        ModelTextParser m = new ModelTextParser(String.join("\n", lines));
        // skip(true) also eats ';', ',' and line ends, so separators between statements never
        // reach assignment, and the loop ends once only separators and comments remain.
        for (m.skip(true); m.p < m.s.length(); m.skip(true))
            m.assignment();
        return m.root;
    }

    private void assignment() throws FlException {
        String var = ident();
        // skip(false) keeps a ';' in place, so the list of names ends at the first separator.
        // Because of this branch, a variable named clear can never be assigned.
        if (var.equals("clear")) { // clear name ...: the variables are dropped
            for (skip(false); Character.isLetter(peek()); skip(false))
                root.remove(ident());
            return;
        }
        ArrayList<Object> path = new ArrayList<Object>();
        path.add(var);
        // Names are kept as String steps and indices as zero-based Integer steps, so a.b{2}
        // becomes ["a", "b", 1].
        for (skip(false); peek() == '.' || peek() == '{' || peek() == '('; skip(false)) {
            char c = s.charAt(p++);
            if (c == '.') {
                path.add(ident());
            } else {
                skip(false);
                // The (int) cast truncates the index, so 2.7 gives 2, and an index below 1 is
                // rejected. The closing bracket must match the opening one.
                int k = (int) Double.parseDouble(number().getValue());
                skip(false);
                expect(c == '{' ? '}' : ')');
                if (k < 1)
                    throw error();
                path.add(Integer.valueOf(k - 1));
            }
        }
        expect('=');
        store(path, value());
    }

    /** Puts v at path, making the records and cells on the way. */
    private void store(ArrayList<Object> path, ParseNode v) throws FlException {
        ParseNode cur = root;
        for (int i = 0; i < path.size(); i++) {
            Object step = path.get(i);
            boolean last = i == path.size() - 1;
            ParseNode child;
            if (step instanceof String) {
                if (!cur.isRecord())
                    throw error();
                child = cur.getChild((String) step);
                // The child is replaced when this is the last step, when it is missing, or when it
                // is not the kind the next step needs (a record for a name, an array for an
                // index). For example, x = 5 followed by x.a = 1 replaces the number 5 with a new
                // record.
                if (last || child == null || child.isRecord() != (path.get(i + 1) instanceof String)
                    || !child.isRecord() && !child.isArray())
                    child = cur.set((String) step, last ? v : make(path.get(i + 1)));
            } else {
                if (!cur.isArray())
                    throw error();
                // A cell is kept as a single row, and index k selects entry k of row 0. Gaps are
                // filled with empty matrices: a{3} = 1 on an empty cell adds two empty matrices,
                // then appends the value, since k equals the count.
                if (cur.jjtGetNumChildren() == 0)
                    cur.add(new ParseNode("", ModelFileNode.ARRAY, null));
                ParseNode row = cur.jjtGetChild(0);
                int k = ((Integer) step).intValue();
                while (row.jjtGetNumChildren() < k)
                    row.add(new ParseNode("", ModelFileNode.MATRIX, null));
                child = k < row.jjtGetNumChildren() ? row.jjtGetChild(k) : null;
                if (last || child == null || child.isRecord() != (path.get(i + 1) instanceof String)
                    || !child.isRecord() && !child.isArray())
                    child = row.set(k, last ? v : make(path.get(i + 1)));
            }
            cur = child;
        }
    }

    private static ParseNode make(Object nextStep) {
        return nextStep instanceof String ? new RecordNode("") : new ParseNode("", ModelFileNode.ARRAY, null);
    }

    private ParseNode value() throws FlException {
        skip(false);
        char c = peek();
        if (c == '\'')
            return string();
        if (c == '[' || c == '{')
            return list();
        // A bare name copies an earlier variable in depth, so later changes to one of them do not
        // reach the other.
        if (Character.isLetter(c)) {
            String name = ident();
            ParseNode v = root.getChild(name);
            if (v == null)
                throw error();
            return v.copy("");
        }
        return number();
    }

    private ParseNode string() throws FlException {
        StringBuilder sb = new StringBuilder();
        // A doubled quote stands for one quote, and a line end or the end of the text before the
        // closing quote is an error.
        for (p++; ; p++) {
            if (p >= s.length() || s.charAt(p) == '\n')
                throw error();
            if (s.charAt(p) == '\'') {
                if (p + 1 < s.length() && s.charAt(p + 1) == '\'')
                    p++;
                else
                    break;
            }
            sb.append(s.charAt(p));
        }
        p++;
        return new ParseNode("", ModelFileNode.STRING, sb.toString());
    }

    private ParseNode number() throws FlException {
        int b = p;
        if (peek() == '-' || peek() == '+')
            p++;
        // The scan takes any run of digits and dots plus an optional exponent. Double.parseDouble
        // then rejects text such as 1.2.3 or 1e, and the text is kept as it was written.
        while (p < s.length() && (Character.isDigit(s.charAt(p)) || s.charAt(p) == '.'))
            p++;
        if (p < s.length() && (s.charAt(p) == 'e' || s.charAt(p) == 'E')) {
            p++;
            if (peek() == '-' || peek() == '+')
                p++;
            while (p < s.length() && Character.isDigit(s.charAt(p)))
                p++;
        }
        String t = s.substring(b, p);
        try {
            Double.parseDouble(t);
        } catch (NumberFormatException e) {
            throw error();
        }
        return new ParseNode("", ModelFileNode.NUMBER, t);
    }

    /** A [matrix] or {cell}: rows of entries (numbers only in a matrix). */
    private ParseNode list() throws FlException {
        boolean cell = s.charAt(p++) == '{';
        char close = cell ? '}' : ']';
        ParseNode node = new ParseNode("", cell ? ModelFileNode.ARRAY : ModelFileNode.MATRIX, null);
        ParseNode row = null;
        while (true) {
            while (p < s.length() && (s.charAt(p) == ' ' || s.charAt(p) == '\t' || s.charAt(p) == ','))
                p++;
            // A "..." drops the rest of the line and its line end, so the row goes on. At the end
            // of the text it falls through, and peek's 0 then raises the error.
            if (s.startsWith("...", p)) {
                while (p < s.length() && s.charAt(p) != '\n')
                    p++;
                if (p < s.length()) {
                    p++;
                    continue;
                }
            }
            // The comment stops before its line end, which then closes the row.
            if (peek() == '%')
                while (p < s.length() && s.charAt(p) != '\n')
                    p++;
            char c = peek();
            if (c == close) {
                p++;
                break;
            }
            // Rows are made only when an entry comes, so [1 2;3] gives two rows and a trailing ';'
            // adds no empty row.
            if (c == ';' || c == '\n') {
                p++;
                row = null;
                continue;
            }
            // peek returns 0 at the end of the text, so an unclosed list ends here.
            if (c == 0)
                throw error();
            if (row == null)
                row = node.add(new ParseNode("", node.isArray() ? ModelFileNode.ARRAY : ModelFileNode.MATRIX, null));
            // Cell entries may be any value, including nested lists and copies, while matrix
            // entries must be numbers.
            row.add(cell ? value() : number());
        }
        if (node.jjtGetNumChildren() == 0) // [] and {}: one empty row
            node.add(new ParseNode("", node.isArray() ? ModelFileNode.ARRAY : ModelFileNode.MATRIX, null));
        return node;
    }

    private String ident() throws FlException {
        skip(false);
        int b = p;
        while (p < s.length() && (Character.isLetterOrDigit(s.charAt(p)) || s.charAt(p) == '_'))
            p++;
        // An identifier must start with a letter; digits and '_' may only follow.
        if (p == b || !Character.isLetter(s.charAt(b)))
            throw error();
        return s.substring(b, p);
    }

    /** Skips blanks and comments; between statements also separators and line ends. */
    private void skip(boolean separators) {
        while (p < s.length()) {
            char c = s.charAt(p);
            if (c == '%') {
                // The comment ends before its line end, so the newline is still there to act as a
                // separator when separators are skipped.
                while (p < s.length() && s.charAt(p) != '\n')
                    p++;
            } else if (c == ' ' || c == '\t' || c == '\r' || separators && (c == ';' || c == ',' || c == '\n')) {
                p++;
            } else {
                return;
            }
        }
    }

    private void expect(char c) throws FlException {
        skip(false);
        if (peek() != c)
            throw error();
        p++;
    }

    private char peek() {
        return p < s.length() ? s.charAt(p) : 0;
    }

    /** A syntax error, with the line it is on. */
    private FlException error() {
        int line = 1;
        // The line number is one plus the count of line ends before the cursor.
        for (int i = 0; i < p && i < s.length(); i++)
            if (s.charAt(i) == '\n')
                line++;
        return new FlException("Syntax_error_in_model_text#" + line);
    }
}
