package com.mivalio.util;

import java.math.BigDecimal;
import java.math.MathContext;

/** Numbers as text for labels, legends, logs and solution lists. */
public class FlNumberUtil {
    /** <code>d</code> rounded to <code>digits</code> significant digits, without trailing zeros ("1.5e-7", "0.25", "1200"). */
    private static String format(double d, int digits) {
        if (d == 0 || Double.isNaN(d) || Double.isInfinite(d))
            return d == 0 ? "0" : Double.toString(d);
        BigDecimal b = new BigDecimal(d).round(new MathContext(digits)).stripTrailingZeros();
        int exp = b.precision() - b.scale() - 1;
        if (exp < -4 || exp >= digits + 2) {
            String m = b.movePointLeft(exp).stripTrailingZeros().toPlainString();
            return m + "e" + exp;
        }
        return b.toPlainString();
    }

    /** A value as shown in labels: five significant digits. */
    public static String labelString(double d) {
        return format(d, 5);
    }

    /** A value in a plot legend or unit label: four significant digits. */
    public static String legendString(double d) {
        return format(d, 4);
    }

    /** A value as written in logs and texts for the user: four significant digits. */
    public static String manualString(double d) {
        return format(d, 4);
    }

    /**
     * A complex number as "re+im<unit>" ("1.5-2*i" with unit "*i"); the real part alone when
     * the imaginary part is 0. Full precision gives every digit of the doubles.
     */
    public static String complexString(double re, double im, String unit, boolean fullPrecision) {
        String r = fullPrecision ? FlStringUtil.valueOf(re) : labelString(re);
        if (im == 0)
            return r;
        String i = fullPrecision ? FlStringUtil.valueOf(Math.abs(im)) : labelString(Math.abs(im));
        return (re == 0 ? (im < 0 ? "-" : "") : r + (im < 0 ? "-" : "+")) + i + unit;
    }

    public static String complexString(double re, double im) {
        return complexString(re, im, "i", false);
    }

    /** The entries of a list of solutions (parameter values, times or eigenvalues), im may be null. */
    public static String[] getSolListStrings(double[] re, double[] im) {
        String[] res = new String[re.length];
        for (int i = 0; i < re.length; i++)
            res[i] = complexString(re[i], im == null ? 0 : im[i]);
        return res;
    }
}
