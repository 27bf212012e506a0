/*
 * Builds the HTML text of the boundary equation shown in an acoustics equation dialog for the
 * first selected boundary. update reads the formulation, scattered-field setting, damping, spatial
 * dimension and axisymmetry from the application mode. It also reads the type, wave type, pressure
 * type and impedance type coefficients from the dialog's local equation. It then picks one branch
 * per boundary type, joins Unicode math symbols into one string, and hands two strings to setEqu:
 * the main equation with an optional note naming the dependent variable, and a second line for
 * extra relations.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;

public class Acoustics_BndDescr extends EquDescription {

    /**
     * update casts this mode to AcoPressure, so the constructor must receive an AcoPressure
     * instance or update throws ClassCastException.
     */
    private ApplMode app;
    private EquDlg dlg;

    public Acoustics_BndDescr(ApplMode appmode, EquDlg d) {
        // Two equation slots, matching the two-element array that update passes to setEqu.
        super(2);
        app = appmode;
        dlg = d;
    }

    public void update() {
        // Only "wave" and "harmonic" are tested below; any other formulation leaves both isWave
        // and isHarm false, which routes a radiation boundary to the branch at 137.
        String m_form = ((AcoPressure)app).getEquationFormulation();
        // Without a scatter property the text uses the plain pressure form "p"; the value "ps"
        // switches many branches to the scattered-field form.
        String m_scatter = app.getProp("scatter") != null ? app.getProp("scatter").get() : "p";
        // "dummy" matches no branch, so with nothing selected m_d stays empty and no variable note
        // is added.
        String m_bnd = "dummy";
        Equ m_local = dlg.getLocalEqu();
        int[] m_sind = dlg.getSelInd();
        // The dependent variable shown is the first one computed for the equation of the highest
        // space dimension.
        String m_var = app.getEqu(app.getSDimMax()).dimCompute()[0];
        String pt = "p<sub>0</sub>e<sup>-i(<b>k</b>\u2219<b>r</b>)</sup>";
        String m_bndwave = "";
        String m_p0 = "";
        String m_Z = "";
        String m_spatDim = (app.getSDim().sDimCompute())[0];
        boolean isWave = m_form.equals("wave");
        boolean isHarm = m_form.equals("harmonic");
        boolean isDamp = false;
        if (app.getProp("damping") != null && app.getProp("damping").equals("on")) isDamp = true;
        String rho = isDamp ? "\u03c1<sub>c</sub>" : "\u03c1<sub>0</sub>";
        // When this is true, the radiation text at 139 drops every incident-wave term and keeps
        // only the -ik term on the variable.
        boolean sdiff = app.getSDimMax() != app.getNSDims();
        boolean isModule = app.isModule();
        int sdim = app.getSDimMax();
        boolean axi = app.getSDim().isAxisymmetric();
        boolean isUW = ((AcoPressure)app).isUW();
        // Only the first selected index is read. A coefficient missing from the local equation
        // leaves its string empty rather than null, so the equals tests below cannot throw.
        if (m_sind.length > 0) {
            Coeff ct = m_local.get("type");
            Coeff cbw = m_local.get("wavetype");
            Coeff c0 = m_local.get("p0type");
            Coeff cZ = m_local.get("Ztype");
            if (ct != null) m_bnd = ct.get(m_sind[0]).get();
            if (cbw != null) m_bndwave = cbw.get(m_sind[0]).get();
            if (c0 != null) m_p0 = c0.get(m_sind[0]).get();
            if (cZ != null) m_Z = cZ.get(m_sind[0]).get();
        } else
            m_bnd = "dummy";
        // For example p0type "(pi)" on a "(RAD)" boundary in the wave form gives true. The
        // harmonic form gives true only inside a module.
        boolean isinc = m_p0.equals("(pi)") && m_bnd.equals("(RAD)") && (isWave || (isHarm && isModule));
        String add1 = "";
        String add2 = "";
        if (isWave) pt = "p<sub>0</sub>";
        if (isinc) pt = "p<sub>i</sub>";
        if (m_scatter.equals("ps") && !m_bnd.equals("(neutral)")) {
            if (!m_bnd.equals("(RAD)") && !m_bnd.equals("(M)")) m_var = "p<sub>t</sub>";
        }
        // Calculate description string depending on boundary condition

        String m_d = "";
        // The branches form one else-if chain, so order matters: (IMP) and (pIMP) split on isWave,
        // and (RAD) splits three ways on formulation, module and isUW.
        if (m_bnd.equals("(SH)"))
            m_d = m_d + "<b>n</b>\u2219(1/\u03c1<sub>0</sub>(\u2207" + m_var + " - q)) = 0";
        else if (m_bnd.equals("(SS)"))
            m_d = m_d + m_var + " = 0";
        else if (m_bnd.equals("(P0)"))
            m_d = m_d + m_var + " = " + "p" + "<sub>0</sub>";
        else if (m_bnd.equals("(IMP)") && !isWave)
            m_d = m_d + "<b>n</b>\u2219(-(1/" + rho + ")(" + (char)0x2207 + m_var + " - q)) - i" + (char)0x03c9 + m_var + "/Z = 0";
        else if (m_bnd.equals("(pIMP)") && !isWave) {
            m_d = m_d + "(<b>n</b>\u2219(-(1/\u03c1<sub>0</sub>)(\u2207" + m_var + " - q)))<sub>1</sub> = i" + (char)0x03c9 + "(" + m_var + "<sub>1</sub>-" + m_var + "<sub>2</sub>)/Z, " +
                    "(<b>n</b>" + (char)0x2219 + "(-(1/" + (char)0x03c1 + "<sub>0</sub>)(" + (char)0x2207 + m_var + " - q)))<sub>2</sub> = i" + (char)0x03c9 + "(" + m_var + "<sub>2</sub>-" + m_var + "<sub>1</sub>)/Z";
            // The perforated-plate impedance relation goes on the second line rather than into the
            // main equation.
            if (m_Z.equals("(perf)"))
                add2 = "Z/(\u03c1c) = (\u03b8+i\u03c7)/\u03c3 + \u03b8<sub>f</sub>, " +
                        "\u03b8 = (8\u03bck/(\u03c1c))<sup>1/2</sup>(1+t<sub>p</sub>/d<sub>h</sub>), " +
                        "\u03c7 = k(t<sub>p</sub> + \u03b4<sub>h</sub>)";
        } else if (m_bnd.equals("(IMP)") && isWave)
            m_d = m_d + "<b>n</b>\u2219((1/\u03c1<sub>0</sub>)(\u2207" + m_var + " - q<sub>s</sub>)) + 1/Z" + (char)0x2202 + m_var + "/" + (char)0x2202 + "t= 0";
        else if (m_bnd.equals("(pIMP)") && isWave) {
            m_d = m_d + "(<b>n</b>\u2219(-(1/\u03c1<sub>0</sub>)(\u2207" + m_var + " - q)))<sub>1</sub> = " +
                    "(" + (char)0x2202 + m_var + "<sub>1</sub>/" + (char)0x2202 + "t-" + (char)0x2202 + m_var + "<sub>2</sub>/" + (char)0x2202 + "t)/Z";
            // In the wave form the condition for side 2 goes on the second line instead of being
            // appended to the side 1 text.
            add2 = add2 + "(<b>n</b>\u2219(-(1/\u03c1<sub>0</sub>)(\u2207" + m_var + " - q)))<sub>2</sub> = " +
                    "(" + (char)0x2202 + m_var + "<sub>2</sub>/" + (char)0x2202 + "t-" + (char)0x2202 + m_var + "<sub>1</sub>/" + (char)0x2202 + "t)/Z";
        } else if (m_bnd.equals("(NA)"))
            m_d = m_d + "<b>n</b>\u2219(1/" + rho + "(" + (char)0x2207 + m_var + " - q)) = a<sub>n</sub>";
        else if (m_bnd.equals("(RAD)") && isHarm && isModule && !isUW) {
            m_d = m_d + "<b>n</b>\u2219(1/" + rho + "(" + (char)0x2207 + m_var + " - q))";
            // Different equations based on spatial dimension and type of wave
            if (!m_bndwave.equals("(PL)") && (!(sdim == 1) || axi)) {
                // The closing test below selects exactly the cases not completed here. Cylindrical
                // text is completed here, and every other case is completed there.
                if (m_bndwave.equals("(CYL)") || ((sdim == 1) && axi)) {
                    if (!m_scatter.equals("ps"))
                        m_d = m_d + "=(ik+1/(2r)-1/(8r(1+ikr)))(" + pt + "-" + m_var + ")";
                    else
                        m_d = m_d + "=-(ik+1/(2r)-1/(8r(1+ikr)))" + m_var;
                    m_d = m_d + "/\u03c1<sub>0</sub>+r/(2\u03c1<sub>0</sub>(1+ikr))\u0394<sub>T</sub>";
                    if (isinc)
                        m_d = m_d + "(" + m_var + "-" + pt + ")+<b>n</b>" + (char)0x2219 + (char)0x2207 + pt + "/" + (char)0x03c1 + "<sub>0</sub>";
                    else if (!m_scatter.equals("ps"))
                        m_d = m_d + "(" + m_var + "-" + pt + ")-i(<b>k</b>" + (char)0x2219 + "<b>n</b>)" + pt + "/" + (char)0x03c1 + "<sub>0</sub>";
                    else
                        m_d = m_d + m_var;
                } else if (m_bndwave.equals("(SPH)")) {
                    // Spherical text leaves "(ik + 1/r" or "((ik + 1/r)pt" open unless the
                    // scattered form is used. For example sdim 3 with "(SPH)" passes the test at
                    // 128, which appends the closing part.
                    m_d = m_d + " + (ik + 1/r)" + m_var + "/" + (char)0x03c1 + "<sub>0</sub>";
                    m_d = m_d + "-r\u0394<sub>T</sub>" + m_var + "/(2" + (char)0x03c1 + "<sub>0</sub>(ikr+1)) = ";
                    if (isinc)
                        m_d = m_d + "(-r\u0394<sub>T</sub>" + pt + "/(2" + (char)0x03c1 + "<sub>0</sub>(ikr+1))+((ik + 1/r)" + pt;
                    else if (!m_scatter.equals("ps"))
                        m_d = m_d + "(-r\u0394<sub>T</sub>" + pt + "/(2" + (char)0x03c1 + "<sub>0</sub>(ikr+1))+(ik + 1/r";
                    else
                        m_d = m_d + "0";
                }
            } else {
                // Plane-wave text, also used in 1-D without axisymmetry; in scattered mode it ends
                // with "= 0" and needs nothing more.
                m_d = m_d + " + ik" + m_var + "/" + (char)0x03c1 + "<sub>0</sub>+ i/(2k)\u0394<sub>T</sub>" + m_var;
                if (m_scatter.equals("ps"))
                    m_d = m_d + " = 0";
                else
                if (isinc)
                    m_d = m_d + " = (i/(2k)\u0394<sub>T</sub>" + pt + " + (ik" + pt;
                else
                    m_d = m_d + " = (i/(2k)\u0394<sub>T</sub>" + pt + " + (ik";
            }
            // Example: sdim 2 with "(CYL)" fails all three tests because the cylindrical text is
            // already complete. sdim 1 with "(PL)" passes, so the plane text gets its closing
            // term.
            if (m_bndwave.equals("(PL)") || (sdim == 1 && !axi) || (!m_bndwave.equals("(CYL)") && ((sdim != 1) || !axi))) {
                if (!m_scatter.equals("ps")) {
                    if (isinc)
                        m_d = m_d + "+<b>n</b>\u2219\u2207" + pt + ")/" + (char)0x03c1 + "<sub>0</sub>)";
                    else
                        m_d = m_d + "-i(<b>k</b>\u2219<b>n</b>))" + pt + "/" + (char)0x03c1 + "<sub>0</sub>)";
                }
            }
            // The wave-vector definition is shown only when the source is not the incident
            // pressure pi.
            if (!isinc) m_d = m_d + ", <b>k</b> = k<b>n</b><sub>k</sub>";
        } else if (m_bnd.equals("(RAD)") && ((!isWave && (!isHarm || isUW)) || !isModule)) {
            m_d = m_d + "<b>n</b>\u2219(1/" + rho + "(" + (char)0x2207 + m_var + " - q))";
            if (isinc && !sdiff)
                m_d = m_d + " = (-ik" + m_var + " + ik" + pt + "+<b>n</b>" + (char)0x2219 + (char)0x2207 + pt + ")";
            else if (!sdiff)
                m_d = m_d + " = i(-k" + m_var + " + (k-<b>k</b>" + (char)0x2219 + "<b>n</b>)" + pt + ")";
            else
                m_d = m_d + " = -ik" + m_var;
            m_d = m_d + "/\u03c1<sub>0</sub>";
            // In 2-D or 3-D only a spherical wave adds a curvature term and a plane wave adds
            // none. A cylindrical wave or 1-D adds a 1/(2r) term, which drops pt when sdiff is
            // true.
            if (!m_bndwave.equals("(CYL)") && sdim != 1) {
                if (m_bndwave.equals("(SPH)")) {
                    m_d = m_d + " + (" + pt + " - " + m_var + ")/(r" + (char)0x03c1 + "<sub>0</sub>)";
                }
            } else
                m_d = m_d + " + (" + (sdiff ? "-" : pt + " - ") + m_var + ")/(2r" + (char)0x03c1 + "<sub>0</sub>)";
            if (!isinc) m_d = m_d + ", <b>k</b> = k<b>n</b><sub>k</sub>";
        } else if (m_bnd.equals("(RAD)") && isWave) {
            m_d = m_d + "<b>n</b>\u2219(1/\u03c1<sub>0</sub>(" + (char)0x2207 + m_var + " - q))";
            // Mirrors the harmonic case split: cylindrical or 1-D adds a 1/(2r) term, spherical
            // adds 1/r, and plane or non-axisymmetric 1-D adds only the time-derivative term.
            if (!m_bndwave.equals("(PL)") && (sdim != 1 || axi)) {
                if (m_bndwave.equals("(CYL)") || (sdim == 1)) {
                    m_d = m_d + " + (" + (char)0x2202 + m_var + "/" + (char)0x2202 + "t/c + " + m_var + "/(2r))/" + (char)0x03c1 +
                            "<sub>0</sub> = " + pt + "/(2r" + (char)0x03c1 + "<sub>0</sub>) + ";
                } else if (m_bndwave.equals("(SPH)")) {
                    m_d = m_d + " + (1/c" + (char)0x2202 + m_var + "/" + (char)0x2202 + "t + " + m_var + "/r)/" + (char)0x03c1 +
                            "<sub>0</sub> = " + pt + "/(r" + (char)0x03c1 + "<sub>0</sub>) + ";
                }
            } else {
                m_d = m_d + " + 1/(c\u03c1<sub>0</sub>)" + (char)0x2202 + m_var + "/" + (char)0x2202 + "t" +
                        " = ";
            }
            // Either branch is completed by the time derivative of pt appended on the next
            // statement.
            if (isinc)
                m_d = m_d + "<b>n</b>\u22191/\u03c1<sub>0</sub>\u2207" + pt + " + 1";
            else
                m_d = m_d + "(1-(<b>n</b><sub>k</sub>\u2219<b>n</b>))";
            m_d = m_d + "/(c\u03c1<sub>0</sub>)" + (char)0x2202 + pt + "/" + (char)0x2202 + "t";
        } else if (m_bnd.equals("(M)") && !isUW) {
            // The leading minus and the pt terms depend on the scatter setting. "p" writes pt
            // minus the variable and adds the wave-vector term, and any other value writes the
            // variable alone.
            m_d = m_d + "<b>n</b>\u2219(1/" + rho + "(" + (char)0x2207 + m_var + " - q)) = " +
                    (m_scatter.equals("ps") ? "-" : "") + "(i(" + (char)0x03c9 + "<sup>2</sup>/c<sup>2</sup>+k<sub>1</sub>k<sub>2</sub>)";
            if (m_scatter.equals("p"))
                m_d = m_d + "(" + pt + "-" + m_var + ")";
            else
                m_d = m_d + m_var;
            m_d = m_d + " + (";
            if (m_scatter.equals("p")) m_d = m_d + "\u0394<sub>T</sub>" + pt;
            m_d = m_d + "-\u0394<sub>T</sub>" + m_var + "))/(" + (char)0x03c1 + "<sub>0</sub>(k<sub>1</sub>+k<sub>2</sub>))";
            if (m_scatter.equals("p"))
                m_d = m_d + "- i/\u03c1<sub>0</sub>(<b>k</b>\u2219<b>n</b>)" + pt;
        } else if (m_bnd.equals("(M)") && isUW) {
            // The UW variant keeps only the ik1 term and drops the tangential Laplacian terms of
            // the branch above.
            m_d = m_d + "<b>n</b>\u2219(1/" + rho + "(" + (char)0x2207 + m_var + " - q)) = " +
                    (m_scatter.equals("ps") ? "-" : "") + "ik<sub>1</sub>/" + rho;
            if (m_scatter.equals("p"))
                m_d = m_d + "(" + pt + "-" + m_var + ")";
            else
                m_d = m_d + m_var;
            if (m_scatter.equals("p"))
                m_d = m_d + "- i/\u03c1<sub>0</sub>(<b>k</b>\u2219<b>n</b>)" + pt;

        }
        // These types match no branch of the chain above, so m_d is still empty when one of them
        // is appended.
        if (m_bnd.equals("(cont)"))
            m_d = m_d + "<b>n</b>\u2219((-(1/\u03c1<sub>0</sub>)(\u2207" + m_var + " - q))<sub>1</sub> - " +
                    "(-(1/" + (char)0x03c1 + "<sub>0</sub>)(" + (char)0x2207 + m_var + " - q))<sub>2</sub>) = 0";
        if (m_bnd.equals("(neutral)"))
            m_d = m_d + "<b>n</b>\u2219(1/\u03c1<sub>0</sub>(\u2207" + m_var + " - q)) = 0";
        // The first spatial coordinate name is set to zero.
        if (m_bnd.equals("(ax)"))
            m_d = m_d + m_spatDim + " = 0";

        // The variable note is skipped when there is no equation text and for an axis boundary in
        // scattered mode.
        if (!m_d.equals("") && !(m_scatter.equals("ps") && m_bnd.equals("(ax)"))) {
            if (m_scatter.equals("ps") && !m_bnd.equals("(neutral)") && !m_bnd.equals("(RAD)") && !m_bnd.equals("(M)"))
                add1 = ", " + m_var + " = " + FlLocale.getString("Total_acoustic_pressure");
            else if (m_scatter.equals("ps"))
                add1 = ", " + m_var + " = " + FlLocale.getString("Scattered_pressure");
        }

        // add2 is empty unless a pIMP branch filled it, so the second slot is then an empty
        // string.
        setEqu(new String[]{m_d + add1, add2});
    }
}
