/*
 * Evaluates expression text by recursive descent into vectors of complex numbers. Each value is a
 * {re[], im[]} pair of equal-length arrays, so a scalar is a vector of length one. One cursor,
 * pos, moves through the source as the rules range, expr, term, unary, power, postfix and primary
 * call one another, and each rule leaves it just after what it consumed. The flags inVector and
 * unitMode change how the same text is read: inside a vector a space before a glued sign starts a
 * new element, and while reading a unit, names resolve through Units instead of constants. The
 * static entry points build one parser per call and reduce its result to a real scalar, a real
 * vector or an integer.
 */
package com.mivalio.server;

import java.util.ArrayList;
import java.util.Map;

/**
 * Evaluates the expressions users type in dialogs and scripts: numbers (with a unit in brackets,
 * <code>2[mm]</code>, converted to SI), <code>+ - * / ^</code>, parentheses, the functions of
 * {@link #call}, the constants <code>pi</code>, <code>eps</code>, <code>inf</code>,
 * <code>nan</code> and the imaginary unit <code>i</code>/<code>j</code>, named constants given by
 * the caller, and vectors: <code>[1 2 3]</code>, <code>1,2,3</code> and ranges
 * <code>start:step:end</code> (or <code>start:end</code>). Arithmetic on vectors is element by
 * element. Faults are {@link FlParserException}s.
 */
public class FlParser {
    private final String src;
    /**
     * Checked before the built-in names, so a caller's constant named pi or i takes their place.
     */
    private final Map<String, double[][]> constants;
    /**
     * The cursor into src; the rules read from it and advance it, while nextOp only looks ahead
     * without moving it.
     */
    private int pos;
    /** True while reading the unit in brackets: names are then units. */
    private boolean unitMode;
    /** True directly inside a vector, where a space can separate elements ("1 -2"). */
    private boolean inVector;
    /** Where the operator found by {@link #nextOp} is. */
    private int opPos;

    /**
     * @param constants values of named constants (each a {re[], im[]} pair), or null
     */
    public FlParser(String src, Map<String, double[][]> constants) {
        this.src = src;
        this.constants = constants;
    }

    // ---- static entry points

    /** The value of a real scalar expression. */
    public static double parseDouble(String expr) throws FlParserException {
        return evalReal(expr, null);
    }

    /** The values of real scalar expressions. */
    public static double[] parseDouble(String[] exprs) throws FlParserException {
        double[] res = new double[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            res[i] = parseDouble(exprs[i]);
        return res;
    }

    /** The value of an expression that must be a whole number. */
    public static int parseInt(String expr) throws FlParserException {
        double d = parseDouble(expr);
        // Whole means equal to its rounded value and within int range: "6/2" gives 3, while "2.5"
        // or "1e10" throws.
        if (d != Math.rint(d) || Math.abs(d) > Integer.MAX_VALUE)
            throw error("Integer_expected#" + expr);
        return (int) d;
    }

    public static int[] parseInt(String[] exprs) throws FlParserException {
        int[] res = new int[exprs.length];
        for (int i = 0; i < exprs.length; i++)
            res[i] = parseInt(exprs[i]);
        return res;
    }

    /** The value of a real scalar expression. */
    public static double eval(String expr) throws FlParserException {
        return parseDouble(expr);
    }

    /** The value of a real scalar expression. */
    public static double evalExpr(String expr) throws FlParserException {
        return parseDouble(expr);
    }

    /**
     * The real values of a vector expression ("0:0.1:1", "[1 2 5]", "1, 2", "2*pi").
     * <code>desc</code> names the quantity in the error message.
     */
    public static double[] evalVector(String expr, String desc) throws FlParserException {
        double[][] v;
        try {
            v = new FlParser(expr, null).parseAll();
        } catch (FlParserException e) {
            // When the quantity is named, its name goes before the expression in the error's
            // parameter, as "Times: 0:a:1".
            e.addParameterPair("Expression", desc == null || desc.length() == 0 ? expr : desc + ": " + expr);
            throw e;
        }
        // A vector with any nonzero imaginary part is rejected as a whole.
        return real(v, expr);
    }

    /** The names of a list such as "u v", "u,v", "{'u','v'}" or "[u v]". */
    public static String[] parseStringVector(String s) throws FlParserException {
        String t = s.trim();
        // A list in braces or brackets must close with the matching sign; only the outer pair is
        // stripped.
        if (t.length() > 0 && (t.charAt(0) == '{' || t.charAt(0) == '[')) {
            char close = t.charAt(0) == '{' ? '}' : ']';
            if (t.charAt(t.length() - 1) != close)
                throw error("Syntax_error_in_expression_X#" + s);
            t = t.substring(1, t.length() - 1);
        }
        ArrayList<String> res = new ArrayList<String>();
        // Spaces, commas and semicolons all separate names, and a run of them counts once; the
        // empty word that a leading separator gives is dropped.
        for (String w : t.split("[\\s,;]+")) {
            // A quote at either end needs one at the other: 'u' gives u, while 'u or a lone quote
            // throws.
            if (w.startsWith("'") || w.endsWith("'")) {
                if (w.length() < 2 || !w.startsWith("'") || !w.endsWith("'"))
                    throw error("Syntax_error_in_expression_X#" + s);
                w = w.substring(1, w.length() - 1);
            }
            if (w.length() > 0)
                res.add(w);
        }
        return res.toArray(new String[res.size()]);
    }

    /** The real value of a scalar expression with named constants. */
    public static double evalReal(String expr, Map<String, double[][]> constants) throws FlParserException {
        double[][] v = new FlParser(expr, constants).parseAll();
        // The length test comes first, so "[1 2]" is reported as not scalar even though it is
        // real.
        if (v[0].length != 1)
            throw error("Scalar_expected#" + expr);
        return real(v, expr)[0];
    }

    private static double[] real(double[][] v, String expr) throws FlParserException {
        for (int i = 0; i < v[1].length; i++)
            if (v[1][i] != 0)
                throw error("Real_value_expected#" + expr);
        return v[0];
    }

    private static FlParserException error(String key) {
        return new FlParserException(key);
    }

    // ---- parser: every rule returns {re[], im[]}

    /** The whole source as a vector (elements separated by commas or spaces). */
    public double[][] parseAll() throws FlParserException {
        skip();
        // Blank text is an error of its own rather than a syntax error.
        if (pos == src.length())
            throw error("Expression_must_not_be_empty");
        double[][] v = vector(true);
        skip();
        // Anything left over, such as the ')' of "1)", was consumed by no rule and makes the text
        // invalid.
        if (pos < src.length())
            throw error("Syntax_error_in_expression_X#" + src);
        return v;
    }

    private double[][] vector(boolean top) throws FlParserException {
        // The flag is restored in finally, so a nested vector, or one that throws, leaves the
        // outer setting as it was.
        boolean outer = inVector;
        inVector = true;
        try {
            return elements(top);
        } finally {
            inVector = outer;
        }
    }

    private double[][] elements(boolean top) throws FlParserException {
        ArrayList<double[][]> parts = new ArrayList<double[][]>();
        skip();
        // Only a bracketed vector may be empty: "[]" gives two empty arrays, while blank top-level
        // text was refused earlier.
        if (!top && peek() == ']')
            return new double[][] {new double[0], new double[0]};
        parts.add(range());
        while (true) {
            // Whether a space comes before the next token must be read before skip() moves past
            // it; below, it decides whether that token starts a new element.
            boolean space = pos < src.length() && Character.isWhitespace(src.charAt(pos));
            skip();
            // A closing sign ends the list and is left for the caller's expect.
            if (pos == src.length() || peek() == ']' || peek() == ')')
                break;
            // Semicolons separate like commas, and the result stays one flat vector.
            if (peek() == ',' || peek() == ';') {
                pos++;
                parts.add(range());
            } else if (space && startsElement()) {
                parts.add(range());
            } else {
                // Anything else ends the list; parseAll or expect then reports it.
                break;
            }
        }
        return concat(parts);
    }

    /** After a space in a vector: an operand, or a sign glued to its operand ("1 -2"). */
    private boolean startsElement() {
        // A sign counts only when glued to what follows: in "[1 -2]" the minus starts a second
        // element, while in "[1 - 2]" it subtracts and gives -1.
        char c = peek();
        if (c == '+' || c == '-')
            return pos + 1 < src.length() && !Character.isWhitespace(src.charAt(pos + 1));
        return Character.isLetterOrDigit(c) || c == '.' || c == '(' || c == '[' || c == '_';
    }

    private double[][] range() throws FlParserException {
        double[][] a = expr();
        // Without a colon, the expression is not a range.
        if (nextOp(":") == 0)
            return a;
        pos = opPos + 1;
        double[][] b = expr();
        // With two parts, b is the end and the step is 1; with three, b is the step.
        double step = 1, end;
        if (nextOp(":") != 0) {
            pos = opPos + 1;
            step = scalar(b);
            end = scalar(expr());
        } else {
            end = scalar(b);
        }
        double start = scalar(a);
        // A zero step would never reach the end, and the sum is NaN exactly when one of the three
        // values is NaN.
        if (step == 0 || Double.isNaN(start + step + end))
            throw error("Invalid_range#" + src);
        // The quotient is scaled up slightly and nudged, so one just under a whole number still
        // counts that last point. "0:0.1:1" gives 11 points and "1:3" gives 3. "3:1" gives -1,
        // which is raised to 0 below, an empty range.
        int n = (int) Math.floor((end - start) / step * (1 + 1e-12) + 1e-10) + 1;
        n = Math.max(n, 0);
        double[] re = new double[n];
        for (int k = 0; k < n; k++)
            re[k] = start + k * step;
        // a range that reaches its end ends on it, not on a rounding error beside it
        if (n > 0 && Math.abs(re[n - 1] - end) <= 1e-10 * Math.abs(step))
            re[n - 1] = end;
        return new double[][] {re, new double[n]};
    }

    private double scalar(double[][] v) throws FlParserException {
        // Range bounds and steps must be real scalars; a vector or complex bound throws.
        if (v[0].length != 1 || v[1][0] != 0)
            throw error("Real_scalar_expected#" + src);
        return v[0][0];
    }

    /**
     * The operator (one of <code>ops</code>) that follows, after spaces, or 0; its position is
     * put in opPos and pos is left as it is. In a vector, a sign after a space and glued to what
     * follows starts a new element ("1 -2") and is not an operator.
     */
    private char nextOp(String ops) {
        // The lookahead works on a copy of pos, so a caller that finds no operator has consumed
        // nothing.
        int p = pos;
        while (p < src.length() && Character.isWhitespace(src.charAt(p)))
            p++;
        // the element-wise forms (".*", "./", ".^") are the same operators here
        if (p + 1 < src.length() && src.charAt(p) == '.' && ops.indexOf(src.charAt(p + 1)) >= 0)
            p++;
        if (p == src.length() || ops.indexOf(src.charAt(p)) < 0)
            return 0;
        char c = src.charAt(p);
        // p > pos means a space came before the sign; with its operand glued after it, the sign
        // belongs to the next element.
        if (inVector && p > pos && (c == '+' || c == '-') && p + 1 < src.length()
                && !Character.isWhitespace(src.charAt(p + 1)))
            return 0;
        opPos = p;
        return c;
    }

    private double[][] expr() throws FlParserException {
        double[][] v = term();
        while (true) {
            char c = nextOp("+-");
            if (c == 0)
                return v;
            pos = opPos + 1;
            // Operators apply left to right: "5-2-1" is (5-2)-1 = 2.
            v = binary(c, v, term());
        }
    }

    private double[][] term() throws FlParserException {
        double[][] v = unary();
        while (true) {
            char c = nextOp("*/");
            if (c == 0)
                return v;
            pos = opPos + 1;
            // Multiplication and division bind tighter than + and -, because expr calls term for
            // each operand.
            v = binary(c, v, unary());
        }
    }

    private double[][] unary() throws FlParserException {
        skip();
        char c = peek();
        if (c == '-' || c == '+') {
            pos++;
            double[][] v = unary();
            // Negation is a multiplication by -1, and the sign binds looser than ^: "-2^2" is
            // -(2^2) = -4.
            return c == '-' ? binary('*', new double[][] {{-1}, {0}}, v) : v;
        }
        return power();
    }

    private double[][] power() throws FlParserException {
        double[][] v = postfix();
        if (nextOp("^") != 0) {
            pos = opPos + 1;
            // The exponent is read by unary, so it may carry a sign and may itself be a power:
            // "2^-1" is 0.5 and "2^3^2" is 2^9 = 512.
            return binary('^', v, unary());
        }
        return v;
    }

    private double[][] postfix() throws FlParserException {
        double[][] v = primary();
        // The unit must follow its operand directly, with no space: "2[mm]" is 0.002.
        if (peek() == '[') {
            // The unit text runs to the first ']', so a unit cannot itself hold brackets.
            int close = src.indexOf(']', pos);
            if (close < 0)
                throw error("Syntax_error_in_expression_X#" + src);
            double f = Units.factor(src.substring(pos + 1, close).trim());
            pos = close + 1;
            v = binary('*', v, new double[][] {{f}, {0}});
        }
        return v;
    }

    private double[][] primary() throws FlParserException {
        skip();
        char c = peek();
        if (c == '(') {
            pos++;
            boolean outer = inVector;
            // Inside parentheses, spaces do not split elements, so "[(1 -2)]" is the scalar -1; a
            // range is allowed, as in "(0:2)".
            inVector = false;
            double[][] v = range();
            inVector = outer;
            expect(')');
            return v;
        }
        if (c == '[') {
            pos++;
            double[][] v = vector(false);
            expect(']');
            return v;
        }
        if (Character.isDigit(c) || c == '.')
            return number();
        if (Character.isLetter(c) || c == '_') {
            int start = pos;
            while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_'))
                pos++;
            String name = src.substring(start, pos);
            int afterName = pos;
            skip();
            // A name not followed by '(' is a variable, and pos returns to just after the name so
            // the spaces are left for the caller.
            if (peek() != '(')
                pos = afterName;
            else {
                pos++;
                boolean outer = inVector;
                // Arguments are plain expressions: spaces do not split them, and a range must be
                // put in its own parentheses.
                inVector = false;
                ArrayList<double[][]> args = new ArrayList<double[][]>();
                skip();
                if (peek() != ')') {
                    args.add(expr());
                    while (true) {
                        skip();
                        if (peek() != ',')
                            break;
                        pos++;
                        args.add(expr());
                    }
                }
                inVector = outer;
                expect(')');
                return call(name, args);
            }
            return variable(name);
        }
        throw error("Syntax_error_in_expression_X#" + src);
    }

    private double[][] number() throws FlParserException {
        int start = pos;
        while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.'))
            pos++;
        if (pos < src.length() && (src.charAt(pos) == 'e' || src.charAt(pos) == 'E')) {
            // The exponent is taken only when digits follow the e, with an optional sign; for "2e"
            // or "2em", pos goes back to the e, which is left unread.
            int save = pos++;
            if (pos < src.length() && (src.charAt(pos) == '+' || src.charAt(pos) == '-'))
                pos++;
            if (pos < src.length() && Character.isDigit(src.charAt(pos))) {
                while (pos < src.length() && Character.isDigit(src.charAt(pos)))
                    pos++;
            } else {
                pos = save;
            }
        }
        try {
            // Text with more than one point, as "1.2.3", fails here and becomes a syntax error.
            return new double[][] {{Double.parseDouble(src.substring(start, pos))}, {0}};
        } catch (NumberFormatException e) {
            throw error("Syntax_error_in_expression_X#" + src);
        }
    }

    private double[][] variable(String name) throws FlParserException {
        // In a unit expression every name is a unit, so "m" means metre and never a constant.
        if (unitMode) {
            Double f = Units.lookup(name);
            if (f == null)
                throw error("Unknown_unit_X#" + name);
            return new double[][] {{f}, {0}};
        }
        // Caller constants are looked up before the built-in names below.
        if (constants != null && constants.containsKey(name))
            return constants.get(name);
        switch (name) {
        case "pi":
            return new double[][] {{Math.PI}, {0}};
        case "i":
        case "j":
            // i and j are the imaginary unit, so "2*i" has real part 0 and imaginary part 2.
            return new double[][] {{0}, {1}};
        case "eps":
            // eps is the spacing of doubles at 1, which is 2^-52.
            return new double[][] {{Math.ulp(1.0)}, {0}};
        case "inf":
        case "Inf":
            return new double[][] {{Double.POSITIVE_INFINITY}, {0}};
        case "nan":
        case "NaN":
            return new double[][] {{Double.NaN}, {0}};
        default:
            throw error("Undefined_variable_X#" + name);
        }
    }

    private void expect(char c) throws FlParserException {
        skip();
        if (peek() != c)
            throw error("Syntax_error_in_expression_X#" + src);
        pos++;
    }

    private char peek() {
        return pos < src.length() ? src.charAt(pos) : '\0';
    }

    private void skip() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos)))
            pos++;
    }

    private static double[][] concat(ArrayList<double[][]> parts) {
        int n = 0;
        for (double[][] p : parts)
            n += p[0].length;
        // Nested vectors are flattened: "[1 [2 3]]" gives three elements.
        double[][] res = new double[2][n];
        int k = 0;
        for (double[][] p : parts) {
            System.arraycopy(p[0], 0, res[0], k, p[0].length);
            System.arraycopy(p[1], 0, res[1], k, p[1].length);
            k += p[0].length;
        }
        return res;
    }

    // ---- element-wise complex arithmetic

    private double[][] binary(char op, double[][] a, double[][] b) throws FlParserException {
        int na = a[0].length, nb = b[0].length;
        // Equal lengths pair element by element, and a side of length one is used for every
        // element: "[1 2 3]*2" gives [2 4 6], while lengths 2 and 3 throw.
        if (na != nb && na != 1 && nb != 1)
            throw error("Vector_lengths_differ#" + src);
        int n = na == 1 ? nb : na;
        double[][] res = new double[2][n];
        for (int k = 0; k < n; k++) {
            int ia = na == 1 ? 0 : k, ib = nb == 1 ? 0 : k;
            double[] c = op(op, a[0][ia], a[1][ia], b[0][ib], b[1][ib]);
            res[0][k] = c[0];
            res[1][k] = c[1];
        }
        return res;
    }

    private static double[] op(char op, double ar, double ai, double br, double bi) {
        switch (op) {
        case '+':
            return new double[] {ar + br, ai + bi};
        case '-':
            return new double[] {ar - br, ai - bi};
        case '*':
            // The real case skips the imaginary products, which for an infinite operand would be
            // inf*0 = NaN; "inf*2" stays inf with imaginary part 0.
            if (ai == 0 && bi == 0)
                return new double[] {ar * br, 0};
            return new double[] {ar * br - ai * bi, ar * bi + ai * br};
        case '/':
            // The same real shortcut keeps "1/0" as inf, where the complex formula would give NaN.
            if (ai == 0 && bi == 0)
                return new double[] {ar / br, 0};
            double d = br * br + bi * bi;
            return new double[] {(ar * br + ai * bi) / d, (ai * br - ar * bi) / d};
        default: // '^'
            // Real powers stay real when the base is nonnegative or the exponent is whole:
            // "(-2)^3" is -8, while "(-8)^(1/3)" goes on to the complex principal value.
            if (ai == 0 && bi == 0 && (ar >= 0 || br == Math.rint(br)))
                return new double[] {Math.pow(ar, br), 0};
            // A zero base gives 0 here rather than taking the logarithm of zero.
            if (ar == 0 && ai == 0)
                return new double[] {0, 0};
            // Otherwise a^b = exp(b log a), with log a = ln|a| + i arg a.
            double lr = Math.log(Math.hypot(ar, ai)), li = Math.atan2(ai, ar);
            double er = br * lr - bi * li, ei = br * li + bi * lr;
            return new double[] {Math.exp(er) * Math.cos(ei), Math.exp(er) * Math.sin(ei)};
        }
    }

    /** The functions of expressions, applied element by element. */
    private double[][] call(String name, ArrayList<double[][]> args) throws FlParserException {
        int nargs = args.size();
        // Only atan2, mod, min and max take two arguments, and any other name takes one; the count
        // is checked before the name itself.
        int want = name.equals("atan2") || name.equals("mod") || name.equals("min") || name.equals("max") ? 2 : 1;
        if (nargs != want)
            throw error("Wrong_number_of_arguments_to_X#" + name);
        double[][] a = args.get(0);
        if (want == 2) {
            double[][] b = args.get(1);
            int na = a[0].length, nb = b[0].length;
            // Lengths combine as in binary: equal lengths pair up, and a length-one argument is
            // used for every element.
            if (na != nb && na != 1 && nb != 1)
                throw error("Vector_lengths_differ#" + src);
            int n = Math.max(na, nb);
            double[][] z = new double[2][n];
            for (int k = 0; k < n; k++) {
                double x = re(a, k), y = re(b, k);
                // Two-argument functions use real parts only, and re throws on a complex element.
                // mod follows the sign of the divisor: mod(-1,3) = -1 - floor(-1/3)*3 = 2.
                z[0][k] = name.equals("atan2") ? Math.atan2(x, y)
                        : name.equals("mod") ? x - Math.floor(x / y) * y
                        : name.equals("min") ? Math.min(x, y) : Math.max(x, y);
            }
            return z;
        }
        int n = a[0].length;
        double[][] res = new double[2][n];
        for (int k = 0; k < n; k++) {
            double x = a[0][k], y = a[1][k], r, im = 0;
            switch (name) {
            case "abs": r = Math.hypot(x, y); break;
            case "real": r = x; break;
            case "imag": r = y; break;
            case "conj": r = x; im = -y; break;
            case "exp": r = Math.exp(x) * Math.cos(y); im = Math.exp(x) * Math.sin(y); break;
            case "log":
                if (y == 0 && x >= 0) { r = Math.log(x); }
                else { r = Math.log(Math.hypot(x, y)); im = Math.atan2(y, x); }
                break;
            case "sqrt":
                if (y == 0) {
                    // The root of a negative real is imaginary: sqrt(-4) has real part 0 and
                    // imaginary part 2.
                    r = x >= 0 ? Math.sqrt(x) : 0;
                    im = x >= 0 ? 0 : Math.sqrt(-x);
                } else {
                    double[] q = op('^', x, y, 0.5, 0);
                    r = q[0];
                    im = q[1];
                }
                break;
            case "sin": r = Math.sin(x) * Math.cosh(y); im = Math.cos(x) * Math.sinh(y); break;
            case "cos": r = Math.cos(x) * Math.cosh(y); im = -Math.sin(x) * Math.sinh(y); break;
            default:
                // Functions not handled above accept only real arguments.
                if (y != 0)
                    throw error("Real_argument_expected_for_X#" + name);
                r = realFunction(name, x);
            }
            res[0][k] = r;
            res[1][k] = im;
        }
        return res;
    }

    private static double re(double[][] v, int k) throws FlParserException {
        // A length-one argument serves every index, as in binary.
        int i = v[0].length == 1 ? 0 : k;
        if (v[1][i] != 0)
            throw error("Real_argument_expected");
        return v[0][i];
    }

    private double realFunction(String name, double x) throws FlParserException {
        switch (name) {
        case "tan": return Math.tan(x);
        case "asin": return Math.asin(x);
        case "acos": return Math.acos(x);
        case "atan": return Math.atan(x);
        case "sinh": return Math.sinh(x);
        case "cosh": return Math.cosh(x);
        case "tanh": return Math.tanh(x);
        case "log10": return Math.log10(x);
        case "sign": return Math.signum(x);
        case "floor": return Math.floor(x);
        case "ceil": return Math.ceil(x);
        // Math.round rounds halves up, so round(-2.5) is -2.
        case "round": return Math.round(x);
        // fix rounds toward zero: fix(-2.7) is -2.
        case "fix": return x < 0 ? Math.ceil(x) : Math.floor(x);
        default:
            throw error("Undefined_function_X#" + name);
        }
    }

    /** SI factors of the units written in brackets after a number, with decimal prefixes. */
    private static final class Units {
        /**
         * Factors to SI base units, held as text; grams give 1e-3 so that kg, with the k prefix,
         * is 1.
         */
        private static final String[][] BASE = {
            {"m", "1"}, {"g", "1e-3"}, {"s", "1"}, {"A", "1"}, {"K", "1"}, {"mol", "1"}, {"cd", "1"},
            {"Hz", "1"}, {"N", "1"}, {"Pa", "1"}, {"J", "1"}, {"W", "1"}, {"C", "1"}, {"V", "1"},
            {"F", "1"}, {"ohm", "1"}, {"Ohm", "1"}, {"S", "1"}, {"Wb", "1"}, {"T", "1"}, {"H", "1"},
            {"L", "1e-3"}, {"l", "1e-3"}, {"rad", "1"}, {"sr", "1"}, {"deg", String.valueOf(Math.PI / 180)},
            {"min", "60"}, {"h", "3600"}, {"d", "86400"}, {"bar", "1e5"}, {"atm", "101325"},
            {"in", "0.0254"}, {"ft", "0.3048"}, {"yd", "0.9144"}, {"mil", "2.54e-5"}, {"mi", "1609.344"},
            {"eV", "1.602176634e-19"}, {"lb", "0.45359237"}, {"psi", "6894.757293168"},
        };
        /**
         * Each prefix letter lines up with the power of ten at the same index in EXP; both µ and u
         * give -6.
         */
        private static final String PREFIXES = "YZEPTGMkhdcmunpfazyµ";
        private static final int[] EXP = {24, 21, 18, 15, 12, 9, 6, 3, 2, -1, -2, -3, -6, -9, -12, -15, -18, -21, -24, -6};

        static double factor(String unit) throws FlParserException {
            // Empty brackets, as in "2[]", leave the value unchanged.
            if (unit.length() == 0)
                return 1;
            // A fresh parser reads the unit as an expression of its own, so "m/s^2" and "km/h"
            // work: km/h is 1000/3600.
            return new FlParser(unit, null).unitValue();
        }

        static Double lookup(String name) {
            // Whole names are tried first, so "min" is minutes and "mil" is mils rather than a
            // prefix with a shorter unit.
            for (String[] b : BASE)
                if (b[0].equals(name))
                    return Double.valueOf(b[1]);
            if (name.length() > 1) {
                int p = PREFIXES.indexOf(name.charAt(0));
                // The two-letter prefix da is checked before the one-letter d, so "dam" is 10 m
                // while "dm" is 0.1 m.
                if (name.startsWith("da"))
                    return scaled(10, name.substring(2));
                // After a prefix, the rest must be a base name: "mm" is 1e-3 and "km" 1e3, while a
                // doubled prefix such as "kmm" is unknown.
                if (p >= 0)
                    return scaled(Math.pow(10, EXP[p]), name.substring(1));
            }
            return null;
        }

        private static Double scaled(double f, String base) {
            for (String[] b : BASE)
                if (b[0].equals(base))
                    return f * Double.parseDouble(b[1]);
            return null;
        }
    }

    /** The factor of this source read as a unit expression ("mm", "m/s^2", "kg/m^3"). */
    private double unitValue() throws FlParserException {
        // Names are now units, so variable looks them up in Units and not among the constants.
        unitMode = true;
        // The unit must come out as one real number; "[m m]", with two elements, throws.
        return scalar(parseAll());
    }
}
