/*
 * Converts ECAD layer data into geometry and supplies the polyline and symbol math this needs.
 * importGeometry and importGeometries take each imported layer of an ECADFile, union its 2D
 * shapes, optionally add board dielectric outlines from getDielectric, tag the results with layer,
 * net and pol coefficients, and extrude them to 3D using the layer table's z positions and
 * thicknesses. convertToSolidLines walks chains of same-symbol edges and hands each chain to
 * createPathOutline, which builds the widened outline from getCurveData and addODBppHalfSymbol
 * pieces and assembles them with polygon; drawODBppSymbol builds pad shapes the same way. Curve
 * pieces travel as double[][][] lists of [x, y, weight] control points of rational quadratic
 * segments. The only shared state is the lazily built filter array.
 */
package com.mivalio.geom.ecad;

import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.geom.Circ;
import com.mivalio.geom.ECADReader;
import com.mivalio.geom.Ellip;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.Manifold;
import com.mivalio.geom.MfdBezierCurve;
import com.mivalio.geom.Rect;
import com.mivalio.geom.Square;
import com.mivalio.jni.FlLoad;
import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlParser;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlDoubleList;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.util.Prop;
import com.mivalio.view.GeomAdj;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Holds only static helpers; the axis and origin vectors used below (EZ, EY_3D, ORIGIN_2D,
 * ORIGIN_3D) are read from ECADFormat.
 */
public class ECADUtil implements ECADFormat
{
    /**
     * Filled on the first getECADFilters call and returned unchanged afterwards.
     */
    private static FlFileFilter[] filters;
    
    /**
     * Private so the class cannot be instantiated.
     */
    private ECADUtil() {
    }
    
    /**
     * Builds a filled rectangle around the bounds array [xmin, xmax, ymin, ymax], as getBounds
     * produces it, pushed outward by the four margins from prop times the unit factor n. Returns
     * null when there are no bounds, which is what getBounds returns when it saw no geometry. A
     * null prop leaves all margins at zero. Example: bounds [0, 10, 0, 5] with leftmargin 1 and n
     * 1 give a left edge at x = -1.
     */
    public static EquGeom getDielectric(final double[] array, final Prop prop, final double n) throws FlException {
        if (array == null) {
            return null;
        }
        final Geom[] array2 = new Geom[4];
        // Sign per bounds index: subtracting sign times margin moves indices 0 and 2 down and
        // indices 1 and 3 up, so every positive margin enlarges the box.
        final int[] array3 = { 1, -1, 1, -1 };
        // With the next table this gives, for corner i, the bounds index of its x (here) and y
        // (next) coordinate. Corner 4 repeats corner 0, so edge i runs from corner i to corner
        // i+1: (xmin, ymin), (xmax, ymin), (xmax, ymax), (xmin, ymax).
        final int[] array4 = { 0, 1, 1, 0, 0 };
        final int[] array5 = { 2, 2, 3, 3, 2 };
        // Margins in bounds-index order: left, right, top, bottom; all zero unless prop is given.
        final double[] array6 = new double[4];
        if (prop != null) {
            array6[0] = prop.getDouble("leftmargin") * n;
            array6[1] = prop.getDouble("rightmargin") * n;
            array6[2] = prop.getDouble("topmargin") * n;
            array6[3] = prop.getDouble("bottommargin") * n;
        }
        // Each side is a straight curve (two points, both weights 1) between adjusted corners;
        // coerce then turns the closed loop of four curves into a solid.
        for (int i = 0; i < 4; ++i) {
            array2[i] = Geom2.createCurve(new double[] { array[array4[i]] - array3[array4[i]] * array6[array4[i]], array[array4[i + 1]] - array3[array4[i + 1]] * array6[array4[i + 1]] }, new double[] { array[array5[i]] - array3[array5[i]] * array6[array5[i]], array[array5[i + 1]] - array3[array5[i + 1]] * array6[array5[i + 1]] }, new double[] { 1.0, 1.0 });
        }
        return new EquGeom(Geom.coerce(array2, 2, 2, Geom.getEmptyInProp(), Geom.getOutProp()));
    }
    
    /**
     * Replaces the "layer" coefficient with one that holds layer number n for each of the equ's
     * index groups, discarding any earlier layer values.
     */
    public static void initCoeffs(final EquGeom elem, final int n) throws FlException {
        final Equ equ = elem.getEqu();
        final Coeff emptyCoeff = EquGeom.emptyCoeff("layer");
        for (int i = 0; i < equ.length(); ++i) {
            emptyCoeff.set(i, new CoeffValue(n));
        }
        equ.set("layer", emptyCoeff);
    }
    
    /**
     * Same as initCoeffs, but writes the string item into a fresh "pol" coefficient for every
     * index group.
     */
    public static void initPolCoeffs(final EquGeom elem, final String item) throws FlException {
        final Equ equ = elem.getEqu();
        final Coeff emptyCoeff = EquGeom.emptyCoeff("pol");
        for (int i = 0; i < equ.length(); ++i) {
            emptyCoeff.set(i, new CoeffValue(item));
        }
        equ.set("pol", emptyCoeff);
    }
    
    /**
     * Adds net name s to the "net" coefficient. An existing coefficient keeps its names and gets s
     * inserted first in each entry; otherwise a new coefficient with just s per group is made. An
     * empty s is replaced by the coefficient default's first string. s must not be null. Example:
     * an entry holding ["A"] with s "N1" becomes ["N1", "A"].
     */
    public static void initNetCoeff(final EquGeom elem, final String s) {
        final Equ equ = elem.getEqu();
        final Coeff value = equ.get("net");
        if (value != null) {
            for (int i = 0; i < value.length(); ++i) {
                final FlStringList list = new FlStringList(value.get(i).getPlain(0));
                list.insert(0, s.equals("") ? value.getDefault().getPlain(0, 0) : s);
                value.set(i, new CoeffValue(new String[][] { list.toArray() }));
            }
        }
        else {
            final Coeff emptyCoeff = EquGeom.emptyCoeff("net");
            for (int j = 0; j < equ.length(); ++j) {
                emptyCoeff.set(j, new CoeffValue(s.equals("") ? emptyCoeff.getDefault().getPlain(0, 0) : s));
            }
            equ.set("net", emptyCoeff);
        }
    }
    
    /**
     * Splits a polyline (x in array, y in array2) into pieces, returned as int[] vertex-index
     * lists. Two indices mark a straight segment; three with a trailing -1 mark a straight segment
     * flagged as facing a close opposite segment; other lists are runs of vertices taken to lie on
     * one arc, split into pieces of about a quarter turn or less. A run is made of consecutive
     * segments whose lengths agree within arcdistancetol, whose corner radii agree within
     * arcradiustol and whose turn angles lie within the arcminangle..arcmaxangle band.
     */
    public static ArrayList groupArcs(final double[] array, final double[] array2, final Prop prop) throws FlException {
        final ArrayList list = new ArrayList();
        final double radiusTol = prop.getDouble("arcradiustol");
        final double distanceTol = prop.getDouble("arcdistancetol");
        final double maxAngle = prop.getDouble("arcmaxangle");
        final double minAngle = prop.getDouble("arcminangle");
        // The polyline counts as closed only when its first and last points coincide exactly;
        // closed input wraps corner data from the last segment to the first.
        final boolean b = array[0] == array[array.length - 1] && array2[0] == array2[array2.length - 1];
        final double[] diff = FlArrayUtil.diff(array);
        final double[] diff2 = FlArrayUtil.diff(array2);
        final double[] array3 = new double[diff.length];
        final double[] array4 = new double[diff.length];
        final double[] array5 = new double[diff.length];
        // For each segment i and its successor n, this computes the segment length, the
        // circumradius of the triangle the two segments span (a·b·c / (4·area)) and the signed
        // turn angle. Example: two unit segments turning 60° span a chord of √3 and an area of
        // 0.433, giving radius √3 / 1.732 = 1.
        for (int i = 0; i < diff.length; ++i) {
            final double[] array6 = new double[3];
            // Successor segment; the last segment pairs with segment 0, which is only a real
            // corner for closed input and is overridden below otherwise.
            final int n = (i < diff.length - 1) ? (i + 1) : 0;
            array3[i] = Math.sqrt(diff[i] * diff[i] + diff2[i] * diff2[i]);
            final double sqrt = Math.sqrt(diff[n] * diff[n] + diff2[n] * diff2[n]);
            final double sqrt2 = Math.sqrt((diff[i] + diff[n]) * (diff[i] + diff[n]) + (diff2[i] + diff2[n]) * (diff2[i] + diff2[n]));
            final double n2 = (array3[i] + sqrt + sqrt2) / 2.0;
            // Heron's formula: triangle area from the semi-perimeter n2 and the three side
            // lengths.
            final double sqrt3 = Math.sqrt(n2 * (n2 - array3[i]) * (n2 - sqrt) * (n2 - sqrt2));
            final double n3 = (diff[i] * diff[n] + diff2[i] * diff2[n]) / (array3[i] * sqrt);
            // The z of the cross product of the two unit directions is the sine of the turn,
            // positive for a left turn.
            FlArrayUtil.cross(new double[] { diff[i] / array3[i], diff2[i] / array3[i], 0.0 }, new double[] { diff[n] / sqrt, diff2[n] / sqrt, 0.0 }, array6, false);
            // Only turns below 90° (positive cosine, |sine| < 1) get a finite radius, signed like
            // the turn. Sharper or reversing corners are marked with an angle of ±π/2 and an
            // infinite radius.
            if (Math.abs(array6[2]) < 1.0 && n3 > 0.0) {
                array5[i] = Math.asin(array6[2]);
                array4[i] = ((array6[2] < 0.0) ? -1 : 1) * array3[i] * sqrt * sqrt2 / (4.0 * sqrt3);
            }
            else {
                array5[i] = ((array6[2] < 0.0) ? -1.5707963267948966 : 1.5707963267948966);
                array4[i] = ((array6[2] < 0.0) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY);
            }
        }
        // For an open polyline the wrapped pair (last, first) is not a corner; angle π and an
        // infinite radius mark it as a non-arc corner.
        if (!b) {
            array5[array5.length - 1] = 3.141592653589793;
            array4[array4.length - 1] = Double.POSITIVE_INFINITY;
        }
        // Per-corner test that the absolute turn lies in the angle band. The centre is (max +
        // min)/2 and the tolerance (max - min)/(max + min); read as a relative tolerance this
        // spans exactly [min, max]. Example: min 0.1 and max 0.5 give 0.3 ± 0.3·0.667 = 0.3 ± 0.2.
        final boolean[] equals = FlArrayUtil.equals(FlArrayUtil.abs(array5), (maxAngle + minAngle) / 2.0, (maxAngle - minAngle) / (maxAngle + minAngle));
        // Closed outlines only: marks pairs of segments that face each other closely. A line
        // through the midpoint of segment j, perpendicular to it, is intersected with each later
        // segment k; if the crossing lies on k and is nearer than 0.2 times j's length, both are
        // flagged. Flagged segments end arc runs and are emitted as straight pieces tagged -1.
        final boolean[] array7 = new boolean[diff.length];
        if (b) {
            for (int j = 0; j < diff.length - 1; ++j) {
                // Segments already flagged as the partner of an earlier one are not tested again.
                if (!array7[j]) {
                    final double[] array8 = new double[3];
                    // The perpendicular direction is the segment vector crossed with EZ; the test
                    // line is given by the midpoint and the midpoint plus that vector (x in
                    // array9, y in array10).
                    FlArrayUtil.cross(new double[] { diff[j], diff2[j], 0.0 }, ECADFormat.EZ, array8, false);
                    final double[] array9 = { (array[j] + array[j + 1]) / 2.0, (array[j] + array[j + 1]) / 2.0 + array8[0] };
                    final double[] array10 = { (array2[j] + array2[j + 1]) / 2.0, (array2[j] + array2[j + 1]) / 2.0 + array8[1] };
                    for (int k = j + 1; k < diff.length; ++k) {
                        final double[] array11 = { array[k], array[k + 1] };
                        final double[] array12 = { array2[k], array2[k + 1] };
                        final double[] lineCrossing = lineCrossing(array9, array10, array11, array12);
                        final double norm = FlArrayUtil.norm(new double[] { lineCrossing[0] - array9[0], lineCrossing[1] - array10[0] });
                        // Crossing parameter along segment k: its projection onto k divided by k's
                        // squared length, so 0 and 1 are k's endpoints.
                        final double n4 = FlArrayUtil.dot(new double[] { lineCrossing[0] - array11[0], lineCrossing[1] - array12[0] }, new double[] { array11[1] - array11[0], array12[1] - array12[0] }) / (array3[k] * array3[k]);
                        if (n4 >= 0.0 && n4 <= 1.0 && norm < array3[j] * 0.2) {
                            array7[j] = true;
                            array7[k] = true;
                            break;
                        }
                    }
                }
            }
        }
        // Segments of the same length as segment 0 (within arcdistancetol) that are not flagged.
        final boolean[] array16 = FlArrayUtil.and(FlArrayUtil.equals(array3, array3[0], distanceTol), FlArrayUtil.not(array7));
        // find(..., 0) returns the positions holding 0, i.e. the segments where the combined
        // length, radius and angle test against segment 0 fails.
        final int[] array13 = FlArrayUtil.find(FlArrayUtil.boolean2Int(FlArrayUtil.and(FlArrayUtil.and(FlArrayUtil.equals(array4, array4[0], radiusTol), array16), equals)), 0);
        int[] array14;
        // Rotates the processing order to start right after the last failing segment, so that a
        // run of matching segments wrapping past index 0 is not cut in two. Example: six segments
        // with the last failure at 3 are processed as 4, 5, 0, 1, 2, 3. With no failure the
        // natural order is kept.
        if (array13.length > 0) {
            final FlIntList list2 = new FlIntList();
            list2.addAll(FlArrayUtil.range(array13[array13.length - 1] + 1, 1, array3.length - 1));
            list2.addAll(FlArrayUtil.range(0, 1, array13[array13.length - 1]));
            array14 = list2.toArray();
        }
        else {
            array14 = FlArrayUtil.range(0, 1, array3.length - 1);
        }
        // Each pass collects one run in list3 as vertex indices: the start vertex of each segment
        // in the run, then the vertex that ends the run. n5 and n6 become the run's mean segment
        // length and mean corner radius.
        int l = 0;
        while (l < array14.length) {
            final FlIntList list3 = new FlIntList();
            double n5 = 0.0;
            double n6 = 0.0;
            int n7;
            for (n7 = l; n7 < array14.length; ++n7) {
                // The run ends at segment n7 when its length differs from the run's first, or when
                // the corner after the previous segment has another radius, a turn outside the
                // band, or a flagged segment. The first iteration cannot end the run, so list3
                // holds at least one segment; the index appended at the break is the start vertex
                // of segment n7, which closes the run.
                if (!FlArrayUtil.equals(array3[array14[n7]], array3[array14[l]], distanceTol) || (n7 != l && (!FlArrayUtil.equals(array4[array14[n7 - 1]], array4[array14[l]], radiusTol) || !equals[array14[n7 - 1]] || array7[array14[n7 - 1]]))) {
                    n5 /= list3.size();
                    n6 /= list3.size();
                    list3.add(array14[n7]);
                    break;
                }
                list3.add(array14[n7]);
                n5 += array3[array14[n7]];
                n6 += array4[array14[n7]];
            }
            // The order was used up without a break. A closed outline is closed back to its start,
            // either the first ordered segment or the first vertex of the first piece already
            // emitted, and the first segment's length joins the average; an open polyline ends at
            // its last vertex.
            if (n7 == array14.length && b) {
                n5 = (n5 + array3[array14[0]]) / (list3.size() + 1);
                n6 /= list3.size();
                list3.add(list.size() == 0 ? array14[0] : ((int[])list.get(0))[0]);
            }
            else if (n7 == array14.length) {
                list3.add(array.length - 1);
            }
            // The next run starts at the segment that ended this one.
            l = n7;
            // Three or more vertices (two or more segments) form an arc candidate; shorter runs
            // become straight pieces below.
            if (list3.size() > 2.0) {
                // Try to extend the arc backwards by the preceding segment n8 (the last one when
                // the run starts at 0). It is taken when shorter than the average, when the corner
                // between it and the run has the arc radius, and when the last emitted piece is a
                // plain two-vertex line, which is then withdrawn. If nothing has been emitted yet,
                // n8 is instead removed from the order so it is not processed again.
                int n8 = list3.get(0) - 1;
                if (n8 < 0) {
                    n8 = array4.length - 1;
                }
                final boolean alreadyIncluded = list3.contains(n8);
                if (array3[n8] < n5 && !alreadyIncluded && (list.size() == 0 || ((int[])list.get(list.size() - 1)).length == 2) && FlArrayUtil.equals(array4[n8], n6, radiusTol)) {
                    if (list.size() > 0) {
                        list.remove(list.size() - 1);
                    }
                    else {
                        final FlIntList list4 = new FlIntList(array14);
                        list4.remove(list4.indexOf(n8));
                        array14 = list4.toArray();
                    }
                    list3.insert(0, n8);
                }
                // Try to extend forward by segment c, which starts at the run's last vertex: taken
                // when it is shorter than the average and the corner into c has the arc radius;
                // vertex n10, c's end, is appended and c is skipped in the order. If c begins the
                // first emitted piece, that piece is dropped, but with three or more pieces
                // emitted such a c is not taken.
                final int c = list3.get(list3.size() - 1);
                final int n9 = (c == 0) ? (array4.length - 1) : (c - 1);
                final int n10 = (c == array3.length - 1) ? 0 : (c + 1);
                final int[] array15 = (list.size() == 0) ? new int[0] : (int[])list.get(0);
                if (c < array3.length && array3[c] < n5 && !alreadyIncluded && (list.size() < 3 || !FlArrayUtil.contains(array15, c)) && FlArrayUtil.equals(array4[n9], n6, radiusTol)) {
                    if (FlArrayUtil.contains(array15, c)) {
                        list.remove(0);
                    }
                    list3.add(n10);
                    ++l;
                }
                // Estimates the number of quarter-turn pieces: the interior turns plus one average
                // turn equal the arc's sweep, and 0.99 keeps an exact multiple of π/2 from
                // rounding up. Example: 9 vertices with 7 interior turns of π/8 sum to 7π/8;
                // adding π/8 gives π, and 0.99·π / (π/2) = 1.98 rounds up to 2 pieces.
                double n11 = 0.0;
                for (int n12 = 0; n12 < list3.size() - 2; ++n12) {
                    n11 += Math.abs(array5[list3.get(n12)]);
                }
                final int n13 = (int)Math.ceil((n11 + n11 / (list3.size() - 2)) * 0.99 / 1.5707963267948966);
                // Splits only when each piece keeps at least two vertices; neighbouring pieces
                // share their boundary vertex. Vertex n15 goes into piece n14 while n15·n13 <
                // n14·size. Example: 9 vertices in 2 pieces give [v0..v4] and [v4..v8], since 5·2
                // < 1·9 fails at n15 = 5.
                if (list3.size() / n13 >= 2) {
                    FlIntList list5 = new FlIntList();
                    int n14 = 1;
                    for (int n15 = 0; n15 < list3.size(); ++n15) {
                        if (n15 * n13 < n14 * list3.size()) {
                            list5.add(list3.get(n15));
                        }
                        else {
                            list.add(list5.toArray());
                            list5 = new FlIntList(new int[] { list3.get(n15 - 1), list3.get(n15) });
                            ++n14;
                        }
                    }
                    list.add(list5.toArray());
                }
                else {
                    for (int n16 = 0; n16 < list3.size() - 1; ++n16) {
                        list.add(new int[] { list3.get(n16), list3.get(n16 + 1) });
                    }
                }
            }
            else {
                // Short runs: each segment becomes a line, and flagged segments get a trailing -1.
                for (int n17 = 0; n17 < list3.size() - 1; ++n17) {
                    if (array7[list3.get(n17)]) {
                        list.add(new int[] { list3.get(n17), list3.get(n17 + 1), -1 });
                    }
                    else {
                        list.add(new int[] { list3.get(n17), list3.get(n17 + 1) });
                    }
                }
            }
        }
        return list;
    }
    
    /**
     * Finds straight runs in a polyline and returns the vertex indices where runs meet, from the
     * first run's start to the last vertex considered. A run is straight when each of its vertices
     * lies within lineTol of the start-to-end chord and each step points within arcminangle of
     * that chord; lineTol is the bounding-box diagonal times sin(arcminangle).
     */
    public static int[] groupStraightLines(final double[] array, final double[] array2, final Prop prop) throws FlException {
        final FlIntList list = new FlIntList();
        final double minAngle = prop.getDouble("arcminangle");
        final double n = FlArrayUtil.max(array) - FlArrayUtil.min(array);
        final double lineTol = FlArrayUtil.norm(new double[] { n, FlArrayUtil.max(array2) - FlArrayUtil.min(array2) }) * Math.sin(minAngle);
        int i = 1;
        final boolean b = array[0] == array[array.length - 1] && array2[0] == array2[array2.length - 1];
        int n2 = array.length - 1;
        // Each pass begins a run at the vertex that ended the previous run (i - 1) and grows it
        // one vertex at a time while it stays straight; i ends at the first vertex that breaks it,
        // or past n2.
        while (i <= n2) {
            int start = i - 1;
            i = start + 2;
            while (i <= n2 && isStraightRun(start, i, array, array2, lineTol, minAngle)) {
                ++i;
            }
            // On a closed polyline the first run may continue backwards across the closing vertex:
            // n2 walks down from the last vertex while the wrapped run from n2 - 1 to the first
            // run's end stays straight, and the first run then starts at n2. The main loop then
            // stops at that n2, which also becomes the final index.
            if (start == 0 && b) {
                n2 = array.length - 1;
                while (n2 > i && isStraightRun(n2 - 1, i - 1, array, array2, lineTol, minAngle)) {
                    --n2;
                }
                start = ((n2 == array.length - 1) ? 0 : n2);
            }
            list.add(start);
        }
        // Example: the open polyline (0,0), (1,0), (2,0), (2,1) with arcminangle 0.1 returns [0,
        // 2, 3]: the run 0..3 fails because (1,0) lies 0.447 from the chord to (2,1) against a
        // tolerance of 2.236·sin(0.1) ≈ 0.223.
        list.add(n2);
        return list.toArray();
    }
    
    /**
     * Tests the vertices from n to n2 against the unit chord direction. When n > n2 (a run
     * wrapping past the closing vertex) it visits n..last and then 1..n2, skipping index 0 because
     * it repeats the last vertex. The first failing vertex ends the check.
     */
    private static boolean isStraightRun(final int n, final int n2, final double[] array, final double[] array2, final double lineTol, final double n3) {
        final double[] normalize = FlArrayUtil.normalize(new double[] { array[n2] - array[n], array2[n2] - array2[n], 0.0 });
        boolean b = true;
        final int[] array3 = (n > n2) ? FlArrayUtil.merge(new int[][] { FlArrayUtil.range(n, 1, array.length - 1), FlArrayUtil.range(1, 1, n2) }) : FlArrayUtil.range(n, 1, n2);
        for (int i = 1; b && i < array3.length; ++i) {
            final double[] array4 = new double[3];
            FlArrayUtil.cross(normalize, new double[] { array[array3[i]] - array[n], array2[array3[i]] - array2[n], 0.0 }, array4, false);
            // The cross product's norm is the vertex's distance from the chord line; the dot
            // product is the cosine between this step and the chord, which must exceed cos(n3).
            b &= (FlArrayUtil.norm(array4) < lineTol && FlArrayUtil.dot(normalize, FlArrayUtil.normalize(new double[] { array[array3[i]] - array[array3[i - 1]], array2[array3[i]] - array2[array3[i - 1]], 0.0 })) > Math.cos(n3));
        }
        return b;
    }
    
    /**
     * Builds one merged 3D model of the layer stack. Phase one unions each metal or other layer
     * and accumulates it per layer-table row; phase two optionally adds dielectric outlines and a
     * board edge; phase three extrudes row faces and thick-layer edges through GeomFields; finally
     * subdomains get layer and net coefficients and the model is rotated. Progress shares are 0.2,
     * 0.1 and 0.6, each divided by the item count of its phase, and each phase aborts with an
     * FlException on cancellation.
     */
    public static EquGeom importGeometry(final ECADFile ecadFile, final Prop prop) throws FlException {
        final ECADTable table = ecadFile.getTable("layers");
        final FlIORunnable runnable = ecadFile.getRunnable();
        final BasicRunLog runLog = ECADReader.getRunLog();
        final int[] importedLayers = table.getImportedLayers();
        // The largest layer number in the table; the board edge below is numbered max + 1, one
        // above every layer in the table.
        final int max = FlArrayUtil.max(table.getLayers());
        final ArrayList list = new ArrayList();
        final int n = 11;
        EquGeom equGeom = null;
        // Row → accumulated 2D geometry whose faces are placed at that row's z; a key from
        // getFreeExtrudeCopy stands in when a layer has no row above.
        final FlHashMap flHashMap = new FlHashMap();
        // Layer number → boundary curves of layers with positive thickness, later extruded through
        // that thickness.
        final FlHashMap flHashMap2 = new FlHashMap();
        // With edge set to "none" each layer's union is kept as is; any other setting applies
        // del() to it.
        final boolean b = prop.getString("edge").equals("none");
        final Prop emptyInProp = Geom.getEmptyInProp();
        // The repair tolerance reaches the unions only when repair is switched on.
        if (prop.getInt("repair") == 1) {
            emptyInProp.init("repairtol", prop.getDouble("repairtol"));
        }
        Equ elem2 = null;
        double[] array = null;
        double n3 = 1.0;
        int n4 = 0;
        int n5 = 0;
        // Sums drawnTimes over the imported layers and counts dielectric layers; these divide the
        // progress shares of the first two phases.
        for (int i = 0; i < importedLayers.length; ++i) {
            n4 += table.drawnTimes(importedLayers[i]);
            if (table.getType(importedLayers[i]).equals("DIELECTRIC")) {
                ++n5;
            }
        }
        runLog.setProgressMessage("Creating_2D_geometries");
        runLog.setProgressScale(0.2 / n4 / n3);
        for (int j = 0; j < importedLayers.length; ++j) {
            // Wirebond layers are not imported by this method; a warning is issued and a child log
            // is completed immediately.
            if (table.getType(importedLayers[j]).equals("WIREBOND")) {
                runLog.addWarning(FlLocale.getString("Wirebonds_cannot_be_used_with_group_setting_x_group_by_layer_instead#all"));
                final BasicRunLog basicRunLog = new BasicRunLog(runnable, "#");
                basicRunLog.setProgress(1.0);
                basicRunLog.finished();
            }
            else if (table.getType(importedLayers[j]).equals("METAL") || table.getType(importedLayers[j]).equals("OTHER")) {
                final EquGeom[] geoms = ecadFile.getGeoms(importedLayers[j]);
                // Bounds accumulate over metal and other layers and feed getDielectric when the
                // file has no outline.
                array = getBounds(geoms, array);
                if (geoms.length > 0) {
                    // list collects objects the unions could not coerce; a non-empty list gives
                    // one warning for the layer.
                    list.clear();
                    final EquGeom layerGeom = b ? EquGeom.csg(geoms, 2, emptyInProp, list) : EquGeom.csg(geoms, 2, emptyInProp, list).del();
                    layerGeom.createEqu(0, "layer", importedLayers[j]);
                    // Merges this layer into its row's geometry. A layer with thickness is also
                    // merged into the row above it, so the layer gets a face at that row's height
                    // as well; with no row above it is stored under a free-extrude key.
                    final EquGeom rowGeom = (EquGeom)flHashMap.get(table.getRow(importedLayers[j]));
                    if (rowGeom != null) {
                        flHashMap.put(table.getRow(importedLayers[j]), EquGeom.csg(new EquGeom[] { rowGeom, layerGeom }, 2, emptyInProp, list));
                    }
                    else {
                        flHashMap.put(table.getRow(importedLayers[j]), layerGeom.clone());
                    }
                    if (table.getThickness(importedLayers[j]) > 0.0) {
                        final int up = table.getRow(importedLayers[j]).getUp();
                        if (up >= 0) {
                            final EquGeom upGeom = (EquGeom)flHashMap.get(table.getRow(up));
                            if (upGeom != null) {
                                flHashMap.put(table.getRow(up), EquGeom.csg(new EquGeom[] { upGeom, layerGeom }, 2, emptyInProp, list));
                            }
                            else {
                                flHashMap.put(table.getRow(up), layerGeom.clone());
                            }
                        }
                        else {
                            flHashMap.put(table.getFreeExtrudeCopy(importedLayers[j]), layerGeom.clone());
                        }
                    }
                    if (list.size() > 0) {
                        runLog.addWarning(FlLocale.getErrorString("Failed_to_coerce_objects"));
                    }
                    // Thick layers also keep their boundary curves (coerceTo(1)) for extrusion,
                    // and their equation data is merged into elem2, which later supplies
                    // coefficient groups to metal subdomains in merge order.
                    if (table.getThickness(importedLayers[j]) > 0.0) {
                        flHashMap2.put(new Integer(importedLayers[j]), layerGeom.coerceTo(1));
                        layerGeom.shiftEdim((EquGeom)layerGeom.clone(), true);
                        final Equ layerEqu = layerGeom.getEqu();
                        elem2 = ((elem2 == null) ? layerEqu : mergeEqus(layerEqu, elem2));
                    }
                }
            }
            if (runLog.wasCancelled()) {
                throw new FlException(FlLocale.getErrorString("Import_cancelled."));
            }
        }
        // Dielectric phase: each dielectric layer gets the file outline, or a margin rectangle
        // around the gathered bounds, tagged with its layer number and the net "DIELECTRIC_" plus
        // column 1 of its row.
        if (prop.getInt("importdielectrics") == 1) {
            runLog.setProgressMessage("Merging_objects_with_board_dielectrics");
            runLog.setProgressScale(0.1 / n5 / n3);
            // Row → the first dielectric layer number placed in that row; a later dielectric for
            // the same row only records its number on the existing geometry through
            // addLayerNumber.
            final FlHashMap flHashMap3 = new FlHashMap();
            int n6 = 1;
            for (int k = 0; k < importedLayers.length; ++k) {
                if (table.getType(importedLayers[k]).equals("DIELECTRIC")) {
                    final BasicRunLog basicRunLog2 = new BasicRunLog(runnable, "Merging_dielectric_X_of_Y#" + n6++ + "#" + n5);
                    try {
                        list.clear();
                        EquGeom outline = ecadFile.getOutline();
                        if (outline == null) {
                            outline = getDielectric(array, prop, ecadFile.uUnit);
                        }
                        initCoeffs(outline, importedLayers[k]);
                        initNetCoeff(outline, "DIELECTRIC_" + table.getRow(importedLayers[k]).getCol(1));
                        outline.createEqu(0, "layer", importedLayers[k]);
                        if (!flHashMap3.containsKey(table.getRow(importedLayers[k]))) {
                            final EquGeom rowGeom = (EquGeom)flHashMap.get(table.getRow(importedLayers[k]));
                            if (rowGeom != null) {
                                flHashMap.put(table.getRow(importedLayers[k]), EquGeom.csg(new EquGeom[] { rowGeom, outline }, 2, emptyInProp, list));
                            }
                            else {
                                flHashMap.put(table.getRow(importedLayers[k]), outline.clone());
                            }
                            flHashMap3.put(table.getRow(importedLayers[k]), new Integer(importedLayers[k]));
                        }
                        else {
                            final Integer n7 = (Integer)flHashMap3.get(table.getRow(importedLayers[k]));
                            ((EquGeom)flHashMap.get(table.getRow(importedLayers[k]))).addLayerNumber(importedLayers[k], n7);
                        }
                        if (table.getThickness(importedLayers[k]) > 0.0) {
                            final int up2 = table.getRow(importedLayers[k]).getUp();
                            if (up2 >= 0) {
                                // The row above receives the outline only when no dielectric has
                                // claimed it and its own type column is not DIELECTRIC; such a row
                                // is handled in its own iteration.
                                if (!flHashMap3.containsKey(table.getRow(up2)) && !table.getRow(up2).getCol(2).equals("DIELECTRIC")) {
                                    final EquGeom upGeom = (EquGeom)flHashMap.get(table.getRow(up2));
                                    if (upGeom != null) {
                                        flHashMap.put(table.getRow(up2), EquGeom.csg(new EquGeom[] { upGeom, outline }, 2, emptyInProp, list));
                                    }
                                    else {
                                        flHashMap.put(table.getRow(up2), outline.clone());
                                    }
                                    flHashMap3.put(table.getRow(up2), new Integer(importedLayers[k]));
                                }
                                else {
                                    final Integer n8 = (Integer)flHashMap3.get(table.getRow(importedLayers[k]));
                                    ((EquGeom)flHashMap.get(table.getRow(importedLayers[k]))).addLayerNumber(importedLayers[k], n8);
                                }
                            }
                            else {
                                flHashMap.put(table.getFreeExtrudeCopy(importedLayers[k]), outline.clone());
                            }
                        }
                        if (list.size() > 0) {
                            runLog.addWarning(FlLocale.getErrorString("Failed_to_coerce_objects"));
                        }
                        basicRunLog2.setProgress(1.0);
                    }
                    finally {
                        basicRunLog2.finished();
                    }
                }
                if (runLog.wasCancelled()) {
                    throw new FlException(FlLocale.getErrorString("Import_cancelled."));
                }
            }
            // When getBoardInfo gives non-negative entries 1 and 2, the outline's edges, tagged
            // layer max + 1, are extruded from the z of the entry-2 layer up to the top of the
            // entry-1 layer: the z of the row above it, or its z plus thickness when there is
            // none.
            final int[] boardInfo = table.getBoardInfo(importedLayers);
            if (boardInfo[1] >= 0 && boardInfo[2] >= 0) {
                EquGeom boardOutline = ecadFile.getOutline();
                if (boardOutline == null) {
                    boardOutline = getDielectric(array, prop, ecadFile.uUnit);
                }
                final EquGeom coerceTo = boardOutline.coerceTo(1);
                coerceTo.createEqu(0, "layer", max + 1);
                coerceTo.createEqu(1, "layer", max + 1);
                final int up3 = table.getRow(boardInfo[1]).getUp();
                equGeom = coerceTo.to3D(((up3 < 0) ? (table.getZpos(boardInfo[1]) + table.getThickness(boardInfo[1])) : table.getZpos(up3)) - table.getZpos(boardInfo[2]), table.getZpos(boardInfo[2]), n);
            }
        }
        // Third phase: each row's face is extruded with zero height at the row's z, then each
        // thick layer's edges through its thickness; GeomFields combines them, and a topology
        // failure is rethrown as an FlException carrying its message.
        final double n9 = flHashMap.size() + flHashMap2.size();
        runLog.setProgressMessage("Building_3D_geometries");
        runLog.setProgressScale(0.6 / n9 / n3);
        final GeomFields geomFields = new GeomFields();
        int n10 = 1;
        try {
            final Object[] rows = flHashMap.getKeyArray(true);
            for (int l = 0; l < rows.length; ++l) {
                // One child log per extrusion, finished in the finally block even when the
                // extrusion throws.
                final BasicRunLog basicRunLog3 = new BasicRunLog(runnable, "Extruding_geometry_X_of_Y#" + n10++ + "#" + (int)n9);
                try {
                    geomFields.extrudeFields(-1, null, ((EquGeom)flHashMap.get(rows[l])).to3D(0.0, table.getZpos(rows[l]), n));
                    basicRunLog3.setProgress(1.0);
                }
                finally {
                    basicRunLog3.finished();
                }
                if (runLog.wasCancelled()) {
                    throw new FlException(FlLocale.getErrorString("Import_cancelled."));
                }
            }
            final Iterator iterator = flHashMap2.keySet().iterator();
            while (iterator.hasNext()) {
                final BasicRunLog basicRunLog4 = new BasicRunLog(runnable, "Extruding_geometry_X_of_Y#" + n10++ + "#" + (int)n9);
                try {
                    final Integer n7 = (Integer)iterator.next();
                    final EquGeom edgeGeom = (EquGeom)flHashMap2.get(n7);
                    geomFields.extrudeFields(n7, edgeGeom.to3D(table.getThickness(n7.intValue()), table.getZpos(n7.intValue()), n), null);
                    basicRunLog4.setProgress(1.0);
                }
                finally {
                    basicRunLog4.finished();
                }
                if (runLog.wasCancelled()) {
                    throw new FlException(FlLocale.getErrorString("Import_cancelled."));
                }
            }
        }
        catch (FlGeomFieldsException ex) {
            throw new FlException(FlLocale.getErrorString("Could_not_resolve_topology_when_extruding_layers_x#" + ex.getMessage()));
        }
        EquGeom elem3 = null;
        runLog.setProgressMessage("Finalizing_import");
        try {
            // Without a board edge the fields are converted alone; otherwise they are coerced
            // together with the board geometry.
            elem3 = ((equGeom == null) ? geomFields.toEquGeom(2) : EquGeom.coerce(new EquGeom[] { geomFields.toEquGeom(2), equGeom }, 3, 2));
            // With no thick layer and no board edge there are no solids to label, so only the face
            // equation (index 2) is kept.
            if (flHashMap2.size() <= 0 && equGeom == null) {
                final Equ equ = (Equ)elem3.getEqu(2).clone();
                elem3.initEqu(new int[] { 2 });
                elem3.setEqu(2, equ);
            }
            else {
                // Otherwise the model is coerced to solids and each subdomain gets layer and net
                // data; if that cannot be resolved, the partial geometry carried by the exception
                // is returned with a warning.
                elem3 = elem3.coerceTo(3);
                assignSubdomainCoeffs(elem3, elem2, table);
            }
        }
        catch (FlEquGeomException ex2) {
            elem3 = ex2.getEquGeom();
            runLog.addWarning(ex2.getMessage());
        }
        // Two quarter turns, about the y axis and then the z axis through the origin, reorient the
        // model before it is returned.
        return elem3.rotate(-1.5707963267948966, ECADFormat.EY_3D, ECADFormat.ORIGIN_3D).rotate(-1.5707963267948966, ECADFormat.EZ, ECADFormat.ORIGIN_3D);
    }
    
    /**
     * Like importGeometry but keeps objects separate: returns each non-dielectric geometry
     * (unioned per layer unless grouping is "none", wirebond layers excepted), optional dielectric
     * outlines, and, when b is true, each one extruded to 3D using its first "layer" value. Throws
     * when the file has no layer table.
     */
    public static EquGeom[] importGeometries(final ECADFile ecadFile, final Prop prop, final boolean b) throws FlException {
        final FlIORunnable runnable = ecadFile.getRunnable();
        final BasicRunLog runLog = ECADReader.getRunLog();
        final ECADTable table = ecadFile.getTable("layers");
        if (table == null) {
            throw new FlException("No_layer_information_in_file");
        }
        final int[] importedLayers = table.getImportedLayers();
        final ArrayList list = new ArrayList();
        double[] bounds = null;
        final boolean b2 = prop.getString("edge").equals("none");
        final Prop emptyInProp = Geom.getEmptyInProp();
        if (prop.getInt("repair") == 1) {
            emptyInProp.init("repairtol", prop.getDouble("repairtol"));
        }
        // Total progress weight of the phases that will run: 0.2 for 2D, plus 0.1 for dielectrics
        // and 0.6 + 0.1 for 3D when b is set; each phase's share is divided by it. Example: b true
        // with dielectrics gives 1.0; b false gives 0.2, so the 2D phase fills the whole bar.
        final double n = 0.2 + (b ? ((prop.getInt("importdielectrics") == 1) ? 0.1 : 0.0) + 0.6 + 0.1 : 0.0);
        int n2 = 0;
        for (int i = 0; i < importedLayers.length; ++i) {
            n2 += table.drawnTimes(importedLayers[i]);
        }
        runLog.setProgressMessage("Creating_2D_geometries");
        runLog.setProgressScale(0.2 / n2 / n);
        for (int j = 0; j < importedLayers.length; ++j) {
            if (!table.getType(importedLayers[j]).equals("DIELECTRIC")) {
                final EquGeom[] geoms = ecadFile.getGeoms(importedLayers[j]);
                bounds = getBounds(geoms, bounds);
                for (int k = 0; k < geoms.length; ++k) {
                    list.add(geoms[k]);
                }
                // csgByCoeff unions the list members whose "layer" value is this layer; a false
                // result produces the coercion warning.
                if (!prop.getString("grouping").equals("none") && !table.getType(importedLayers[j]).equals("WIREBOND") && !EquGeom.csgByCoeff(list, "layer", String.valueOf(importedLayers[j]), 2, 0, 0, emptyInProp, b2)) {
                    runLog.addWarning(FlLocale.getErrorString("Failed_to_coerce_objects"));
                }
            }
            if (runLog.wasCancelled()) {
                throw new FlException(FlLocale.getErrorString("Import_cancelled."));
            }
        }
        // Dielectric outlines are only added when 3D output is requested.
        if (b && prop.getInt("importdielectrics") == 1) {
            runLog.setProgressScale(0.1 / n);
            runLog.setProgressMessage("Merging_objects_with_board_dielectrics");
            final BasicRunLog log = new BasicRunLog(runnable, "Creating_dielectrics");
            try {
                for (int l = 0; l < importedLayers.length; ++l) {
                    final String col = table.getRow(importedLayers[l]).getCol(1);
                    if (table.getType(importedLayers[l]).equals("DIELECTRIC")) {
                        EquGeom outline = ecadFile.getOutline();
                        if (outline == null) {
                            outline = getDielectric(bounds, prop, ecadFile.uUnit);
                        }
                        initCoeffs(outline, importedLayers[l]);
                        initNetCoeff(outline, "DIELECTRIC_" + col);
                        list.add(outline);
                    }
                }
                log.setProgress(1.0);
                if (runLog.wasCancelled()) {
                    throw new FlException(FlLocale.getErrorString("Import_cancelled."));
                }
            }
            finally {
                log.finished();
            }
        }
        if (b) {
            runLog.setProgressMessage("Building_3D_geometries");
            runLog.setProgressScale(0.6 / list.size() / n);
            for (int n3 = 0; n3 < list.size(); ++n3) {
                final BasicRunLog log2 = new BasicRunLog(runnable, "Extruding_geometry_X_of_Y#" + (n3 + 1) + "#" + list.size());
                try {
                    // Each object's layer number, the first value of its "layer" coefficient,
                    // selects thickness and z; dielectric outlines carry it through initCoeffs.
                    final int int1 = ((EquGeom)list.get(n3)).getEqu().get("layer").get(0).getInt();
                    list.set(n3, ((EquGeom)list.get(n3)).to3D(table.getThickness(int1), table.getZpos(int1)));
                    log2.setProgress(1.0);
                    if (runLog.wasCancelled()) {
                        throw new FlException(FlLocale.getErrorString("Import_cancelled."));
                    }
                }
                finally {
                    log2.finished();
                }
            }
        }
        final EquGeom[] array = new EquGeom[list.size()];
        list.toArray(array);
        return array;
    }
    
    /**
     * Builds the subdomain equation (index 3) of a 3D model. Each subdomain's layer is the single
     * layer shared by the non-default "layer" values of its boundary faces; if the faces do not
     * settle it, the vertices' layer values decide, with dielectric layers used as a fallback or
     * removed as extras. Metal subdomains take the index groups of equ in turn; others get a new
     * group with their layer and a net built from row columns 2 and 1. Throws FlEquGeomException
     * carrying elem when a subdomain stays ambiguous.
     */
    private static void assignSubdomainCoeffs(final EquGeom elem, final Equ equ, final ECADTable table) throws FlException {
        final Equ equ2 = (Equ)elem.getEqu(0).clone();
        final Equ equ3 = (Equ)elem.getEqu(2).clone();
        final Coeff value = equ3.get("layer");
        final Coeff value2 = equ2.get("layer");
        // Starts as a copy of each coefficient of equ, so reused metal groups keep their values.
        final Equ elem2 = new Equ(3);
        if (equ != null) {
            final String[] names = equ.getNames();
            for (int i = 0; i < names.length; ++i) {
                elem2.set(names[i], (Coeff)equ.get(names[i]).clone());
            }
        }
        // subFaces[j] and subVertices[j] list the faces and vertices bounding subdomain j.
        final GeomAdj geomAdj = new JGeom(elem.getGeom()).geomAdj();
        final int[][] subFaces = geomAdj.getAdjacency(3, 2);
        final int[][] subVertices = geomAdj.getAdjacency(3, 0);
        final int[] array = new int[subVertices.length];
        elem2.setInd(array);
        int n = 0;
        for (int j = 0; j < subVertices.length; ++j) {
            int[] intersect = null;
            for (int k = 0; k < subFaces[j].length; ++k) {
                final CoeffValue value3 = value.get(equ3.getInd()[subFaces[j][k]]);
                final FlIntList list = new FlIntList();
                for (int l = 0; l < value3.length(); ++l) {
                    // Default values mean no layer and are ignored; a face without any layer value
                    // does not narrow the result.
                    if (!value3.get(l).equals(value.getDefault().get())) {
                        list.add(value3.getInt(l));
                    }
                }
                if (list.size() <= 0) {
                    continue;
                }
                // An empty intersection cannot become a single layer again, so the remaining faces
                // are skipped.
                if (intersect != null && intersect.length <= 0) {
                    break;
                }
                intersect = ((intersect == null) ? list.toArray() : FlArrayUtil.intersect(intersect, list.toArray()));
            }
            if (intersect == null || intersect.length != 1) {
                int[] intersect2 = null;
                intersect = null;
                for (int n2 = 0; n2 < subVertices[j].length; ++n2) {
                    final CoeffValue value4 = value2.get(equ2.getInd()[subVertices[j][n2]]);
                    final FlIntList list2 = new FlIntList();
                    final FlIntList list3 = new FlIntList();
                    for (int n3 = 0; n3 < value4.length(); ++n3) {
                        if (table.getRow(value4.getInt(n3)) != null) {
                            list2.add(value4.getInt(n3));
                            if (table.getRow(value4.getInt(n3)).getCol(2).equals("DIELECTRIC")) {
                                list3.add(value4.getInt(n3));
                            }
                        }
                    }
                    // Keeps the table-known layers common to all vertices; once empty it stays
                    // empty. Dielectric layers are intersected separately, over the vertices that
                    // have any.
                    intersect = ((intersect == null) ? list2.toArray() : ((intersect.length > 0) ? FlArrayUtil.intersect(intersect, list2.toArray()) : intersect));
                    if (list3.size() > 0) {
                        intersect2 = ((intersect2 == null) ? list3.toArray() : FlArrayUtil.intersect(intersect2, list3.toArray()));
                    }
                }
                // No common layer: fall back to the common dielectric one. Several: drop the
                // dielectric ones. Example: candidates {3, 7} with 7 a dielectric leave {3}.
                if (intersect.length == 0) {
                    intersect = intersect2;
                }
                else if (intersect.length > 1) {
                    intersect = FlArrayUtil.setdiff(intersect, intersect2);
                }
                if (intersect == null || intersect.length != 1) {
                    final FlEquGeomException ex = new FlEquGeomException(FlLocale.getErrorString("Failed_to_resolve_subdomains"));
                    ex.setEquGeom(elem);
                    throw ex;
                }
            }
            // Metal subdomains reuse equ's index groups in order of encounter; n counts how many
            // have been taken.
            if (table.getRow(intersect[0]).getCol(2).equals("METAL") && equ != null && n < equ.getInd().length) {
                array[j] = equ.getInd()[n++];
            }
            else {
                array[j] = elem2.addDefaultIndGroup();
                if (elem2.get("layer") != null) {
                    elem2.get("layer").get(array[j]).setInt(intersect[0]);
                }
                else {
                    final Coeff emptyCoeff = EquGeom.emptyCoeff("layer");
                    emptyCoeff.set(array[j], new CoeffValue(intersect[0]));
                    elem2.set(emptyCoeff.getName(), emptyCoeff);
                }
                if (elem2.get("net") != null) {
                    elem2.get("net").get(array[j]).set(table.getRow(intersect[0]).getCol(2) + "_" + table.getRow(intersect[0]).getCol(1));
                }
                else {
                    final Coeff emptyCoeff2 = EquGeom.emptyCoeff("net");
                    emptyCoeff2.set(array[j], new CoeffValue(table.getRow(intersect[0]).getCol(2) + "_" + table.getRow(intersect[0]).getCol(1)));
                    elem2.set(emptyCoeff2.getName(), emptyCoeff2);
                }
            }
        }
        elem2.setInd(array);
        // initEqu prepares only the face and subdomain dimensions, which then receive the face
        // copy and the new equation.
        elem.initEqu(new int[] { 2, 3 });
        elem.setEqu(2, equ3);
        elem.setEqu(3, elem2);
    }
    
    /**
     * Intersects two infinite lines, each given by two points: the first through (array[0],
     * array2[0]) and (array[1], array2[1]), the second through (array3[0], array4[0]) and
     * (array3[1], array4[1]). It solves t·dA + s·dB = A1 - B0 and returns A1 - t·dA. Example: A
     * from (0,0) to (2,0) and B from (1,-1) to (1,1) give 2t = 1, so the result is (2,0) -
     * 0.5·(2,0) = (1,0).
     */
    public static double[] lineCrossing(final double[] array, final double[] array2, final double[] array3, final double[] array4) {
        final double[][] array5 = { { array[1] - array[0], array3[1] - array3[0] }, { array2[1] - array2[0], array4[1] - array4[0] } };
        double[][] solveLinSystem = FlArrayUtil.solveLinSystem(array5, new double[][] { { array[1] - array3[0] }, { array2[1] - array4[0] } });
        solveLinSystem = new double[][] { { -array5[0][0] * solveLinSystem[0][0] + array[1] }, { -array5[1][0] * solveLinSystem[0][0] + array2[1] } };
        return new double[] { solveLinSystem[0][0], solveLinSystem[1][0] };
    }
    
    /**
     * Grows array2 to enclose the bounds of each geometry and returns it; a null array2 is
     * replaced by the first geometry's bounds. Entries are [xmin, xmax, ymin, ymax], extended by
     * [zmin, zmax] once a six-entry bounds is seen. A non-null array2 is changed in place; with no
     * geometries it is returned as given, possibly null.
     */
    public static double[] getBounds(final EquGeom[] array, double[] array2) throws FlException {
        for (int i = 0; i < array.length; ++i) {
            if (array2 == null) {
                array2 = array[i].getGeom().getBounds();
            }
            else {
                final double[] bounds = array[i].getGeom().getBounds();
                array2[0] = ((array2[0] > bounds[0]) ? bounds[0] : array2[0]);
                array2[1] = ((array2[1] < bounds[1]) ? bounds[1] : array2[1]);
                array2[2] = ((array2[2] > bounds[2]) ? bounds[2] : array2[2]);
                array2[3] = ((array2[3] < bounds[3]) ? bounds[3] : array2[3]);
                if (bounds.length == 6 && array2.length == 4) {
                    array2 = new double[] { array2[0], array2[1], array2[2], array2[3], bounds[4], bounds[5] };
                }
                else if (bounds.length == 6 && array2.length == 6) {
                    array2[4] = ((array2[4] > bounds[4]) ? bounds[4] : array2[4]);
                    array2[5] = ((array2[5] < bounds[5]) ? bounds[5] : array2[5]);
                }
            }
        }
        return array2;
    }
    
    /**
     * Returns the geometries whose coefficient s has, in its first value, the plain string str at
     * position [n][n2]; str "*" matches every geometry. Geometries lacking the coefficient or the
     * position do not match. With b true matches are removed from list, and the index is not
     * advanced after a removal because the next element moves into it.
     */
    public static ArrayList findGeoms(final ArrayList list, final String s, final String str, final int n, final int n2, final boolean b) {
        final ArrayList list2 = new ArrayList();
        int i = 0;
        while (i < list.size()) {
            final Coeff value = ((EquGeom)list.get(i)).getEqu().get(s);
            if (!str.equals("*") && (value == null || value.length() <= 0 || value.get(0).length() <= n || value.get(0).length(n) <= n2 || !value.get(0).getPlain(n, n2).equals(str))) {
                ++i;
            }
            else {
                list2.add(b ? list.remove(i) : list.get(i++));
            }
        }
        return list2;
    }
    
    /**
     * Collects the distinct plain strings at position [n][n2] of the first value of coefficient s,
     * skipping geometries that lack it.
     */
    public static String[] findCoeffValues(final ArrayList list, final String s, final int n, final int n2) {
        final FlUniqueStrList list2 = new FlUniqueStrList();
        for (int i = 0; i < list.size(); ++i) {
            final Coeff value = ((EquGeom)list.get(i)).getEqu().get(s);
            if (value != null && value.get(0).length() > n && value.get(0).length(n) > n2) {
                list2.add(value.get(0).getPlain(n, n2));
            }
        }
        return list2.toArray();
    }
    
    /**
     * Fits one circular arc, as a rational quadratic curve, between a polyline's end points. The
     * radius is the length-weighted mean of the circumradii at interior vertices; the centre lies
     * on the chord's perpendicular bisector, across the chord from the polyline's middle vertex;
     * the control point is where the end tangents cross. Starting from weight √2/2, the middle
     * weight is stepped by 0.01 while the summed residuals of the interior points fall. If the
     * residual per unit length per point still exceeds 0.004, the straight polyline is returned
     * instead.
     */
    public static Geom2 polyToArc(final double[] array, final double[] array2) throws FlException {
        final double[] diff = FlArrayUtil.diff(array);
        final double[] diff2 = FlArrayUtil.diff(array2);
        final double[] array3 = new double[diff.length];
        array3[0] = Math.sqrt(diff[0] * diff[0] + diff2[0] * diff2[0]);
        double n = 0.0;
        double n2 = 0.0;
        for (int i = 0; i < diff.length - 1; ++i) {
            final double[] array4 = new double[3];
            array3[i + 1] = Math.sqrt(diff[i + 1] * diff[i + 1] + diff2[i + 1] * diff2[i + 1]);
            final double sqrt = Math.sqrt((diff[i] + diff[i + 1]) * (diff[i] + diff[i + 1]) + (diff2[i] + diff2[i + 1]) * (diff2[i] + diff2[i + 1]));
            final double n3 = (array3[i] + array3[i + 1] + sqrt) / 2.0;
            final double sqrt2 = Math.sqrt(n3 * (n3 - array3[i]) * (n3 - array3[i + 1]) * (n3 - sqrt));
            FlArrayUtil.cross(new double[] { diff[i] / array3[i], diff2[i] / array3[i], 0.0 }, new double[] { diff[i + 1] / array3[i + 1], diff2[i + 1] / array3[i + 1], 0.0 }, array4, false);
            // Each corner's circumradius a·b·c/(4·area) is weighted by the mean of its two segment
            // lengths; n2 sums these weights, so n4 below is the weighted mean radius.
            n += array3[i] * array3[i + 1] * sqrt / (4.0 * sqrt2) * (array3[i] + array3[i + 1]) / 2.0;
            n2 += (array3[i] + array3[i + 1]) / 2.0;
        }
        final double n4 = n / n2;
        final double[] array5 = { array[array.length - 1] - array[0], array2[array2.length - 1] - array2[0], 0.0 };
        final double[] array6 = { (array[array.length - 1] + array[0]) / 2.0, (array2[array2.length - 1] + array2[0]) / 2.0, 0.0 };
        // Distance from the chord midpoint to the centre by Pythagoras, √(r² - (c/2)²). Example:
        // radius 5 and chord 8 give 3.
        final double sqrt3 = Math.sqrt(n4 * n4 - Math.pow(FlArrayUtil.norm(array5) / 2.0, 2.0));
        double[] cross = new double[3];
        FlArrayUtil.cross(new double[] { 0.0, 0.0, 1.0 }, array5, cross, true);
        // Flips the chord normal so it points from the middle vertex towards the chord midpoint;
        // adding it places the centre on the far side of the chord from the bulge.
        if (FlArrayUtil.dot(cross, new double[] { array6[0] - array[array.length / 2], array6[1] - array2[array2.length / 2], 0.0 }) < 0.0) {
            cross = FlArrayUtil.negate(cross);
        }
        final double[] add = FlArrayUtil.add(array6, FlArrayUtil.mul(cross, sqrt3));
        final double[] array7 = new double[3];
        final double[] array8 = new double[3];
        // The end tangents are perpendicular to the radius vectors; their crossing is the middle
        // control point.
        FlArrayUtil.cross(new double[] { 0.0, 0.0, 1.0 }, FlArrayUtil.subtract(new double[] { array[0], array2[0], 0.0 }, add), array7, true);
        FlArrayUtil.cross(new double[] { 0.0, 0.0, 1.0 }, FlArrayUtil.subtract(new double[] { array[array.length - 1], array2[array2.length - 1], 0.0 }, add), array8, true);
        final double[] lineCrossing = lineCrossing(new double[] { array[0], array[0] + array7[0] }, new double[] { array2[0], array2[0] + array7[1] }, new double[] { array[array.length - 1], array[array.length - 1] + array8[0] }, new double[] { array2[array2.length - 1], array2[array2.length - 1] + array8[1] });
        final double sqrt4 = Math.sqrt(2.0);
        final double n5 = sqrt4 / 2.0;
        final double[] array9 = { array[0], lineCrossing[0], array[array.length - 1] };
        final double[] array10 = { array2[0], lineCrossing[1], array2[array2.length - 1] };
        // √2/2 is the exact middle weight of a quarter circle and serves as the starting guess.
        final double[] array11 = { 1.0, n5, 1.0 };
        final double[][][] array12 = new double[2][array.length - 2][1];
        for (int j = 0; j < array12[0].length; ++j) {
            array12[0][j][0] = array[j + 1];
            array12[1][j][0] = array2[j + 1];
        }
        Geom2 geom2 = Geom2.createCurve(array9, array10, array11);
        // Error measure: the second array returned by edgeInvert for all interior points against
        // the current curve, summed.
        double n6 = FlArrayUtil.sum(geom2.edgeInvert(0, array12)[1]);
        double n7 = 0.01;
        array11[1] = n5 + n7;
        Geom2 geom3 = Geom2.createCurve(array9, array10, array11);
        double n8 = FlArrayUtil.sum(geom3.edgeInvert(0, array12)[1]);
        // Chooses the search direction: if raising the weight makes the error worse, the step is
        // reversed.
        if (n8 > n6) {
            n7 = -n7;
            array11[1] = n5 + n7;
            geom3 = Geom2.createCurve(array9, array10, array11);
            n8 = FlArrayUtil.sum(geom3.edgeInvert(0, array12)[1]);
        }
        double n9 = n5;
        // Keeps stepping while the error falls and the weight stays between 0.03 and 5; geom2
        // holds the best curve found so far.
        while (n8 < n6 && n9 < 5.0 && n9 > 0.03) {
            geom2 = geom3;
            n9 += n7;
            n6 = n8;
            array11[1] = n9 + n7;
            geom3 = Geom2.createCurve(array9, array10, array11);
            n8 = FlArrayUtil.sum(geom3.edgeInvert(0, array12)[1]);
        }
        // Mean residual per point relative to the weighted length; above 0.004 the polyline's
        // straight segments are coerced into one curve object instead.
        if (n6 / n2 / array.length > 0.004) {
            final Geom2[] array13 = new Geom2[array.length - 1];
            for (int k = 0; k < array13.length; ++k) {
                array13[k] = Geom2.createCurve(new double[] { array[k], array[k + 1] }, new double[] { array2[k], array2[k + 1] }, new double[] { 1.0, 1.0 });
            }
            return (Geom2)Geom.coerce(array13, 2, 1, Geom.getEmptyInProp(), Geom.getOutProp());
        }
        return geom2;
    }
    
    /**
     * Appends equ2's index groups after equ's. The result is a clone of equ whose index map
     * continues with equ2's indices shifted by equ.length(); each coefficient named in equ takes
     * equ2's values, or its own default where equ2 lacks that coefficient; coefficients only in
     * equ2 are not carried over. A null or empty side returns a clone of the other. Example: equ
     * of length 3 with ind [0, 1, 2, 2] and equ2 ind [0, 1] give [0, 1, 2, 2, 3, 4].
     */
    public static Equ mergeEqus(final Equ equ, final Equ equ2) {
        if (equ2 == null || equ2.getInd().length == 0) {
            return (Equ)equ.clone();
        }
        if (equ == null || equ.getInd().length <= 0) {
            return (Equ)equ2.clone();
        }
        final Equ equ3 = (Equ)equ.clone();
        final int length = equ.length();
        equ3.setInd(FlArrayUtil.merge(new int[][] { equ.getInd(), FlArrayUtil.add(equ2.getInd(), length) }));
        final String[] names = equ3.getNames();
        for (int i = 0; i < names.length; ++i) {
            final Coeff value = equ3.get(names[i]);
            final Coeff value2 = equ2.get(names[i]);
            for (int j = 0; j < equ2.length(); ++j) {
                if (value2 != null) {
                    value.set(length + j, value2.get(j));
                }
                else {
                    value.set(length + j, value.getDefault());
                }
            }
        }
        return equ3;
    }
    
    /**
     * Turns a polyline into a solid band of width n. Each segment gets a left and a right offset
     * copy at n/2; at each joint the inner side is trimmed to the crossing of the offset lines and
     * the outer side is joined by a rational arc through that crossing with weight 1/√2, the
     * circular weight for a right-angle corner. Straight caps close both ends and the curves are
     * coerced into a solid. Example: the segment (0,0)–(4,0) with n 2 gives offsets along y = 1
     * and y = -1.
     */
    public static Geom drawPath(final double[] array, final double[] array2, final double n, final int n2) throws FlException {
        final double[][] array3 = new double[array.length - 1][2];
        final double[][] array4 = new double[array.length - 1][2];
        final double[][] array5 = new double[array.length - 1][2];
        final double[][] array6 = new double[array.length - 1][2];
        final ArrayList<Geom2> list = new ArrayList<Geom2>(2 * array.length + 2);
        final double n3 = 1.0 / Math.sqrt(2.0);
        for (int i = 0; i < array.length - 1; ++i) {
            // Left normal (-dy, dx) of the segment, scaled to length n/2; for each segment
            // array3/array4 hold x/y of the left offset endpoints and array5/array6 those of the
            // right.
            final double[] normal = { array2[i] - array2[i + 1], array[i + 1] - array[i] };
            final double[] mul = FlArrayUtil.mul(normal, n / 2.0 / FlArrayUtil.norm(normal));
            array3[i][0] = array[i] + mul[0];
            array3[i][1] = array[i + 1] + mul[0];
            array4[i][0] = array2[i] + mul[1];
            array4[i][1] = array2[i + 1] + mul[1];
            array5[i][0] = array[i] - mul[0];
            array5[i][1] = array[i + 1] - mul[0];
            array6[i][0] = array2[i] - mul[1];
            array6[i][1] = array2[i + 1] - mul[1];
        }
        // Start cap: a straight piece from the right offset start to the left offset start.
        list.add(Geom2.createCurve(new double[] { array5[0][0], array3[0][0] }, new double[] { array6[0][0], array4[0][0] }, new double[] { 1.0, 1.0 }));
        for (int j = 0; j < array3.length - 1; ++j) {
            final double atan2 = Math.atan2(array2[j + 1] - array2[j], array[j + 1] - array[j]);
            // The next segment's direction expressed in the current segment's frame, so this is
            // the signed turn angle, positive for a left turn.
            final double atan3 = Math.atan2((array[j + 2] - array[j + 1]) * Math.sin(-atan2) + (array2[j + 2] - array2[j + 1]) * Math.cos(-atan2), (array[j + 2] - array[j + 1]) * Math.cos(-atan2) - (array2[j + 2] - array2[j + 1]) * Math.sin(-atan2));
            final double[] lineCrossing = lineCrossing(array3[j], array4[j], array3[j + 1], array4[j + 1]);
            final double[] lineCrossing2 = lineCrossing(array5[j], array6[j], array5[j + 1], array6[j + 1]);
            // Joints whose offset points already coincide are left alone. Otherwise the right side
            // is trimmed to its crossing for right turns and near-straight joints, the left side
            // for left turns and near-straight joints.
            if (array3[j][1] != array3[j + 1][0]) {
                if (atan3 < 0.01) {
                    array5[j][1] = lineCrossing2[0];
                    array6[j][1] = lineCrossing2[1];
                    array5[j + 1][0] = lineCrossing2[0];
                    array6[j + 1][0] = lineCrossing2[1];
                }
                if (atan3 > -0.01) {
                    array3[j][1] = lineCrossing[0];
                    array4[j][1] = lineCrossing[1];
                    array3[j + 1][0] = lineCrossing[0];
                    array4[j + 1][0] = lineCrossing[1];
                }
            }
            list.add(Geom2.createCurve(array3[j], array4[j], new double[] { 1.0, 1.0 }));
            list.add(Geom2.createCurve(array5[j], array6[j], new double[] { 1.0, 1.0 }));
            // The outer side of a turn gets the arc through its offset lines' crossing: the right
            // side on left turns, the left side on right turns.
            if (atan3 > 0.01) {
                list.add(Geom2.createCurve(new double[] { array5[j][1], lineCrossing2[0], array5[j + 1][0] }, new double[] { array6[j][1], lineCrossing2[1], array6[j + 1][0] }, new double[] { 1.0, n3, 1.0 }));
            }
            else if (atan3 < -0.01) {
                list.add(Geom2.createCurve(new double[] { array3[j][1], lineCrossing[0], array3[j + 1][0] }, new double[] { array4[j][1], lineCrossing[1], array4[j + 1][0] }, new double[] { 1.0, n3, 1.0 }));
            }
        }
        // Last offset pieces, then a straight end cap from the right end to the left end.
        list.add(Geom2.createCurve(array3[array3.length - 1], array4[array4.length - 1], new double[] { 1.0, 1.0 }));
        list.add(Geom2.createCurve(array5[array5.length - 1], array6[array6.length - 1], new double[] { 1.0, 1.0 }));
        list.add(Geom2.createCurve(new double[] { array5[array5.length - 1][1], array3[array3.length - 1][1] }, new double[] { array6[array6.length - 1][1], array4[array4.length - 1][1] }, new double[] { 1.0, 1.0 }));
        final Geom[] array15 = new Geom[list.size()];
        list.toArray(array15);
        return Geom.coerce(array15, 2, 2, Geom.getEmptyInProp(), Geom.getOutProp()).del(Geom.getEmptyInProp(), Geom.getOutProp());
    }
    
    /**
     * Turns a set of line geometries into solid outlines. The lines are unioned, then chains of
     * connected edges with the same "symbol" value are walked vertex by vertex; each finished
     * chain is widened by createPathOutline using the symbol's shape and sizes, and gets the "pol"
     * value of the first group plus, when a "layer" exists, that layer and the net of the chain's
     * first edge. prop's "out" is set to "ct".
     */
    public static EquGeom[] convertToSolidLines(final EquGeom[] array, final Prop prop, final ArrayList list) throws FlException {
        final ArrayList<EquGeom> list2 = new ArrayList<EquGeom>();
        if (array.length > 0) {
            prop.initVectorString("out", new String[] { "ct" });
            final EquGeom csg = EquGeom.csg(array, 2, prop, new ArrayList());
            final Geom geom = csg.getGeom();
            final int[][] vertexEdges = new JGeom(geom).geomAdj().getAdjacency(0, 1);
            final int[][] edgInt = geom.getEdgInt();
            final double[][] edgParam = geom.getEdgParam();
            final Equ equ = csg.getEqu(1);
            final Coeff value = equ.get("symbol");
            final String plain = equ.get("pol").get(0).getPlain(0, 0);
            final Coeff value2 = equ.get("net");
            final int n = (equ.get("layer") == null) ? -1 : equ.get("layer").get(0).getInt();
            final int[] ind = equ.getInd();
            final FlIntList list3 = new FlIntList();
            final FlIntList list4 = new FlIntList();
            final FlIntList list5 = new FlIntList();
            // Vertices not yet finished. list4 gathers the vertices the current chain finishes,
            // list3 the vertices it visits, list5 its signed 1-based edge numbers (negative when
            // walked against the edge direction).
            int[] range = FlArrayUtil.range(0, 1, vertexEdges.length - 1);
            // findStartEdge returns a vertex, one with a single edge when any is left, so open
            // chains are walked from an end.
            int i = findStartEdge(range, vertexEdges);
            // n2 is the edge being followed (-1 between chains); n3 is the chain's first edge,
            // whose symbol and net describe the chain.
            int n2 = -1;
            int n3 = -1;
            while (range.length > 0) {
                list3.add(i);
                final int[] array2 = vertexEdges[i];
                // Chain start: take the first unused edge at the vertex and mark it used (-1). The
                // vertex is finished when that was its last unused edge or none was left.
                if (n2 < 0 && array2.length > 0) {
                    int n4;
                    for (n4 = 0; n4 < array2.length; ++n4) {
                        if (array2[n4] >= 0) {
                            n2 = array2[n4];
                            array2[n4] = -1;
                            break;
                        }
                    }
                    if (n4 >= array2.length - 1) {
                        list4.add(i);
                    }
                    n3 = n2;
                }
                else if (array2.length > 2) {
                    final double[] array3 = new double[array2.length];
                    boolean b = true;
                    final boolean b2 = edgInt[0][n2] - 1 == i;
                    final double[] array4 = edgeNormals(geom, n2, edgParam, b2)[b2 ? 0 : 1];
                    for (int j = 0; j < array2.length; ++j) {
                        if (array2[j] != n2 && array2[j] < 0) {
                            array3[j] = 2.0;
                        }
                        else if (array2[j] != n2 && value.get(ind[array2[j]]).equals(value.get(ind[n2]))) {
                            array3[j] = FlArrayUtil.dot(array4, edgeNormals(geom, array2[j], edgParam, edgInt[1][array2[j]] - 1 == i)[0]);
                            b = false;
                        }
                        else if (!value.get(ind[array2[j]]).equals(value.get(ind[n2]))) {
                            array3[j] = -2.0;
                            b = false;
                        }
                        else {
                            array2[j] = -1;
                            array3[j] = -2.0;
                        }
                    }
                    final int maxIndex = FlArrayUtil.maxIndex(array3);
                    if (array3[maxIndex] == 2.0) {
                        n2 = -1;
                        if (b) {
                            list4.add(i);
                        }
                    }
                    else {
                        n2 = array2[maxIndex];
                        array2[maxIndex] = -1;
                    }
                }
                else if (array2.length == 2) {
                    final int n6 = (array2[0] == n2) ? 1 : 0;
                    if (array2[n6] == -1) {
                        n2 = -1;
                        list4.add(i);
                    }
                    else if (value.get(ind[array2[n6]]).equals(value.get(ind[n2]))) {
                        n2 = array2[n6];
                        array2[n6] = -1;
                        list4.add(i);
                    }
                    else {
                        n2 = -1;
                    }
                    array2[(n6 == 0) ? 1 : 0] = -1;
                }
                else if (array2.length == 1) {
                    n2 = -1;
                    array2[0] = -1;
                    list4.add(i);
                }
                else {
                    list4.add(i);
                }
                // Chain finished: build its outline if it started with an edge.
                if (n2 < 0) {
                    if (n3 >= 0) {
                        // The symbol text is split into its name and numbers; a name missing from
                        // ODX_SYMBOLS falls back to symbol 0 with size 1.
                        final String[][] strSplitNumbers = FlStringUtil.strSplitNumbers(value.get(ind[n3]).getPlain(0, 0));
                        int index = FlStringUtil.indexOf(ODBppXFormat.ODX_SYMBOLS, strSplitNumbers[0][0]);
                        if (index < 0) {
                            index = 0;
                            strSplitNumbers[1] = new String[] { "1" };
                        }
                        final double[] sizes = FlParser.parseDouble(strSplitNumbers[1]);
                        try {
                            final EquGeom equGeom = new EquGeom(createPathOutline(csg.getGeom(), list5.toArray(), sizes, index, prop));
                            initPolCoeffs(equGeom, plain);
                            if (n >= 0) {
                                initCoeffs(equGeom, n);
                                initNetCoeff(equGeom, value2.get(ind[n3]).getPlain(0, 0));
                            }
                            list2.add(equGeom);
                        }
                        catch (FlException ex) {
                            // If the chain cannot be outlined as a whole, each edge is outlined
                            // alone and passed back through list with the net "error" plus list's
                            // size, instead of joining the result.
                            ECADReader.getRunLog().addWarning(FlLocale.getErrorString("Failed_to_create_solids_from_a_group_of_lines_Returned_as_separate_lines"));
                            for (int k = 0; k < list5.size(); ++k) {
                                final EquGeom equGeom2 = new EquGeom(createPathOutline(csg.getGeom(), new int[] { list5.get(k) }, sizes, index, prop));
                                initPolCoeffs(equGeom2, plain);
                                if (n >= 0) {
                                    initCoeffs(equGeom2, n);
                                    initNetCoeff(equGeom2, "error" + list.size());
                                }
                                list.add(equGeom2);
                            }
                        }
                    }
                    // Drops the finished vertices and starts the next chain from the remaining
                    // ones.
                    range = FlArrayUtil.setdiff(range, list4.toArray());
                    list4.clear();
                    list3.clear();
                    list5.clear();
                    i = findStartEdge(range, vertexEdges);
                    n3 = -1;
                }
                else {
                    // Moves to the edge's far vertex; vertex numbers in edgInt are 1-based.
                    final boolean b3 = edgInt[1][n2] - 1 == i;
                    list5.add(b3 ? (-(n2 + 1)) : (n2 + 1));
                    i = b3 ? (edgInt[0][n2] - 1) : (edgInt[1][n2] - 1);
                }
            }
        }
        final EquGeom[] array5 = new EquGeom[list2.size()];
        list2.toArray(array5);
        return array5;
    }
    
    /**
     * Returns the first vertex in array that has exactly one edge, else the first vertex, or -1
     * when array is empty.
     */
    private static int findStartEdge(final int[] array, final int[][] array2) {
        int n = (array.length > 0) ? array[0] : -1;
        for (int i = 0; i < array.length; ++i) {
            if (array2[array[i]].length == 1) {
                n = array[i];
                break;
            }
        }
        return n;
    }
    
    /**
     * Builds the outline of a path of edges (signed 1-based edge numbers in array) widened to the
     * last value of array2. It keeps an upper (left) and a lower (right) list of offset points
     * and, for each gap between consecutive points, an arc entry: a centre with turn sign, or an
     * empty array for a straight link. Open paths get end caps from addODBppHalfSymbol with symbol
     * n; closed paths repeat their first points. polygon assembles the lower side forward and the
     * upper side backward.
     */
    public static Geom createPathOutline(final Geom geom, final int[] array, final double[] array2, final int n, final Prop prop) throws FlException {
        final int[][] edgInt = geom.getEdgInt();
        final double[][] edgParam = geom.getEdgParam();
        final double[][] vtxCoord = geom.getVtxCoord();
        final int length = array.length;
        final int n2 = Math.abs(array[0]) - 1;
        final int n3 = Math.abs(array[length - 1]) - 1;
        // Path width is the last symbol size, e.g. the diameter of a round symbol or the across
        // size of a rectangle.
        final double n4 = array2[array2.length - 1];
        // the path is closed when it ends in the vertex where it starts
        final boolean b = edgInt[(array[0] < 0) ? 1 : 0][n2] == edgInt[(array[length - 1] < 0) ? 0 : 1][n3];
        final FlDoubleList list = new FlDoubleList();
        final FlDoubleList list2 = new FlDoubleList();
        final FlDoubleList list3 = new FlDoubleList();
        final FlDoubleList list4 = new FlDoubleList();
        final ArrayList upperArcs = new ArrayList();
        final ArrayList lowerArcs = new ArrayList();
        final ArrayList<double[][][]> list5 = new ArrayList<double[][][]>();
        // A closed path starts from its last edge's end, so the first joint handled is the wrap
        // from the last edge to the first; an open path starts at the first edge's start.
        final int n5 = b ? n3 : n2;
        final boolean b1 = array[b ? (length - 1) : 0] < 0;
        final int n7 = b ? 1 : 0;
        // Unit tangent along the walk (edgeNormals gives tangents at the traversal start [0] and
        // end [1]); mul is its left perpendicular scaled to half the width.
        double[] array3 = edgeNormals(geom, n5, edgParam, b1)[n7];
        final double[] mul = FlArrayUtil.mul(new double[] { -array3[1], array3[0] }, n4 / 2.0);
        double[][] endpoints = edgeEndpoints(n5, edgInt, vtxCoord, b1);
        double[] array4 = { mul[0] + endpoints[n7][0], mul[1] + endpoints[n7][1] };
        double[] array5 = { -mul[0] + endpoints[n7][0], -mul[1] + endpoints[n7][1] };
        double norm = FlArrayUtil.norm(FlArrayUtil.subtract(endpoints[1], endpoints[0]));
        if (!b) {
            addODBppHalfSymbol(n, array2, true, endpoints[0], array3, list5);
        }
        for (int i = 0; i < length; ++i) {
            final int n8 = Math.abs(array[i]) - 1;
            final boolean b2 = array[i] < 0;
            final double[][] normals = edgeNormals(geom, n8, edgParam, b2);
            // dot is the cosine and n9 the signed sine of the turn from the previous tangent to
            // this edge's start tangent; n9 < 0 is a right turn.
            final double dot = FlArrayUtil.dot(array3, normals[0]);
            final double n9 = array3[0] * normals[0][1] - array3[1] * normals[0][0];
            // Left perpendiculars at both ends of this edge; array6 and array7 hold the left and
            // right offset endpoints.
            final double[] mul2 = FlArrayUtil.mul(new double[] { -normals[0][1], normals[0][0], -normals[1][1], normals[1][0] }, n4 / 2.0);
            endpoints = edgeEndpoints(n8, edgInt, vtxCoord, b2);
            final double[][] array6 = { { mul2[0] + endpoints[0][0], mul2[1] + endpoints[0][1] }, { mul2[2] + endpoints[1][0], mul2[3] + endpoints[1][1] } };
            final double[][] array7 = { { -mul2[0] + endpoints[0][0], -mul2[1] + endpoints[0][1] }, { -mul2[2] + endpoints[1][0], -mul2[3] + endpoints[1][1] } };
            final double norm2 = FlArrayUtil.norm(FlArrayUtil.subtract(endpoints[1], endpoints[0]));
            final boolean b3 = Math.abs(n9) < 1.0E-9;
            // Miter points: crossings of the previous and current offset tangent lines; for
            // parallel tangents (|sine| < 1e-9) the previous offset point is used.
            double[] lineCrossing = b3 ? array4 : lineCrossing(new double[] { array4[0], array4[0] + array3[0] }, new double[] { array4[1], array4[1] + array3[1] }, new double[] { array6[0][0], array6[0][0] + normals[0][0] }, new double[] { array6[0][1], array6[0][1] + normals[0][1] });
            double[] lineCrossing2 = b3 ? array5 : lineCrossing(new double[] { array5[0], array5[0] + array3[0] }, new double[] { array5[1], array5[1] + array3[1] }, new double[] { array7[0][0], array7[0][0] + normals[0][0] }, new double[] { array7[0][1], array7[0][1] + normals[0][1] });
            // n10 is the squared miter setback (w/2 · tan(θ/2))², since tan²(θ/2) = (1 - cos θ)/(1
            // + cos θ). b4 and b5 tell whether it reaches past this or the previous edge. Example:
            // width 2 with a 90° turn gives setback 1, so an edge of length 0.5 sets b4.
            final double n10 = (dot > -1.0) ? (n4 * n4 / 4.0 * (1.0 - dot) / (1.0 + dot)) : Double.POSITIVE_INFINITY;
            final boolean b4 = n10 >= norm2 * norm2;
            final boolean b5 = n10 >= norm * norm;
            // When the previous edge is too short for the setback, the plain offset start points
            // replace the miter points.
            if (b5) {
                lineCrossing = array6[0];
                lineCrossing2 = array7[0];
            }
            boolean b6 = true;
            // Real turn (over 0.01 rad): the outer side keeps both offset points and records an
            // arc around the vertex; the inner side uses the miter point, or both offset points
            // joined straight when the setback overruns this edge.
            if (dot < Math.cos(0.01)) {
                if (n9 < 0.0) {
                    list.add(array4[0]);
                    list2.add(array4[1]);
                    upperArcs.add(new double[] { endpoints[0][0], endpoints[0][1], n9 });
                    list.add(array6[0][0]);
                    list2.add(array6[0][1]);
                    if (b4) {
                        list3.add(array5[0]);
                        list4.add(array5[1]);
                        lowerArcs.add(new double[0]);
                        list3.add(array7[0][0]);
                        list4.add(array7[0][1]);
                    }
                    else {
                        list3.add(lineCrossing2[0]);
                        list4.add(lineCrossing2[1]);
                    }
                }
                else {
                    list3.add(array5[0]);
                    list4.add(array5[1]);
                    lowerArcs.add(new double[] { endpoints[0][0], endpoints[0][1], n9 });
                    list3.add(array7[0][0]);
                    list4.add(array7[0][1]);
                    if (b4) {
                        list.add(array4[0]);
                        list2.add(array4[1]);
                        upperArcs.add(new double[0]);
                        list.add(array6[0][0]);
                        list2.add(array6[0][1]);
                    }
                    else {
                        list.add(lineCrossing[0]);
                        list2.add(lineCrossing[1]);
                    }
                }
            }
            else if (b4) {
                b6 = false;
            }
            else if (b5) {
                upperArcs.remove(upperArcs.size() - 1);
                lowerArcs.remove(lowerArcs.size() - 1);
            }
            else {
                list.add(lineCrossing[0]);
                list2.add(lineCrossing[1]);
                list3.add(lineCrossing2[0]);
                list4.add(lineCrossing2[1]);
            }
            // Inside the edge: if its start and end tangents differ (a curved edge), both sides
            // get an arc around the crossing of the edge's end normals, otherwise straight links;
            // then tangent, offset points and length advance to the edge's end. Each edge adds as
            // many points as arc entries per side, so after the final point arc j spans points j
            // and j+1.
            if (b6) {
                if (FlArrayUtil.dot(normals[0], normals[1]) < Math.cos(0.01)) {
                    final double n11 = normals[0][0] * normals[1][1] - normals[0][1] * normals[1][0];
                    final double[] lineCrossing3 = lineCrossing(new double[] { array6[0][0], array7[0][0] }, new double[] { array6[0][1], array7[0][1] }, new double[] { array6[1][0], array7[1][0] }, new double[] { array6[1][1], array7[1][1] });
                    upperArcs.add(new double[] { lineCrossing3[0], lineCrossing3[1], n11 });
                    lowerArcs.add(new double[] { lineCrossing3[0], lineCrossing3[1], n11 });
                }
                else {
                    upperArcs.add(new double[0]);
                    lowerArcs.add(new double[0]);
                }
                array3 = normals[1];
                array4 = array6[1];
                array5 = array7[1];
                norm = norm2;
            }
        }
        // Closed: repeat the first points to close both sides. Open: end at the last offset
        // points.
        if (b) {
            list.add(list.get(0));
            list2.add(list2.get(0));
            list3.add(list3.get(0));
            list4.add(list4.get(0));
        }
        else {
            list.add(array4[0]);
            list2.add(array4[1]);
            list3.add(array5[0]);
            list4.add(array5[1]);
        }
        // Lower side forward: each entry becomes an arc from point j to j+1 around its centre,
        // clockwise when the recorded sign is negative, or a straight piece; the end cap follows.
        for (int j = 0; j < lowerArcs.size(); ++j) {
            final double[] array14 = (double[])lowerArcs.get(j);
            if (array14.length > 0) {
                list5.add(getCurveData(new double[] { array14[0], list3.get(j), list3.get(j + 1) }, new double[] { array14[1], list4.get(j), list4.get(j + 1) }, array14[2] < 0.0));
            }
            else {
                list5.add(getCurveData(new double[] { list3.get(j), list3.get(j + 1) }, new double[] { list4.get(j), list4.get(j + 1) }, false));
            }
        }
        if (!b) {
            addODBppHalfSymbol(n, array2, false, endpoints[1], array3, list5);
        }
        // Upper side backward so the outline forms one loop; walking it reversed also reverses the
        // clockwise test.
        for (int k = upperArcs.size() - 1; k >= 0; --k) {
            final double[] array15 = (double[])upperArcs.get(k);
            if (array15.length > 0) {
                list5.add(getCurveData(new double[] { array15[0], list.get(k + 1), list.get(k) }, new double[] { array15[1], list2.get(k + 1), list2.get(k) }, array15[2] >= 0.0));
            }
            else {
                list5.add(getCurveData(new double[] { list.get(k + 1), list.get(k) }, new double[] { list2.get(k + 1), list2.get(k) }, false));
            }
        }
        return polygon(list5, 2, prop);
    }
    
    /**
     * Returns the edge's two vertex coordinates in walking order; b (walked reversed) swaps start
     * and end. edgInt holds 1-based vertex numbers.
     */
    private static double[][] edgeEndpoints(final int n, final int[][] array, final double[][] array2, final boolean b) {
        return new double[][] { { array2[0][array[b ? 1 : 0][n] - 1], array2[1][array[b ? 1 : 0][n] - 1] }, { array2[0][array[b ? 0 : 1][n] - 1], array2[1][array[b ? 0 : 1][n] - 1] } };
    }
    
    /**
     * Converts points to rational quadratic pieces [piece][start, control, end][x, y, w]. Two
     * points give one straight piece with weights 1. Three points (centre, start, end) give a
     * circular arc from start to end, clockwise when b is true, split into 1 to 4 equal pieces of
     * about a quarter turn or less, each with its control point at the crossing of its end
     * tangents. Equal start and end give a full circle in four pieces; pieces under 0.01 rad yield
     * an empty array.
     */
    public static double[][][] getCurveData(final double[] array, final double[] array2, final boolean b) {
        if (array.length == 3 && array2.length == 3) {
            final double[] array3 = new double[3];
            final double[] array4 = new double[3];
            final boolean b2 = array[1] == array[2] && array2[1] == array2[2];
            final double[] array5 = { array[1] - array[0], array2[1] - array2[0], 0.0 };
            final double[] array6 = { array[2] - array[0], array2[2] - array2[0], 0.0 };
            FlArrayUtil.cross(array5, ECADFormat.EZ, array3, true);
            FlArrayUtil.cross(array6, ECADFormat.EZ, array4, true);
            final double[] array7 = new double[3];
            // max is the cosine and max2 the signed sine of the angle from the start radius to the
            // end radius (the tangents are the radii turned by the same right angle), both clamped
            // to [-1, 1] for acos.
            final double max = Math.max(Math.min(FlArrayUtil.dot(array3, array4), 1.0), -1.0);
            FlArrayUtil.cross(array3, array4, array7, false);
            final double max2 = Math.max(Math.min(FlArrayUtil.dot(array7, ECADFormat.EZ), 1.0), -1.0);
            final boolean b3 = Math.abs(max) < Math.sin(0.01);
            final boolean b4 = Math.abs(max2) < Math.sin(0.01);
            int n;
            double n2;
            // Going the short way (direction matching the sign of max2) the sweep is acos(max), in
            // 1 piece up to a quarter turn or 2 above; going the long way it is 2π - acos(max), in
            // 3 pieces below three quarters or 4 otherwise. Near-right-angle and near-straight
            // flags (within sin 0.01) settle the boundary cases.
            if (!b2 && (!(b ^ max2 < 0.0) || !b3 && !(max >= 0.0))) {
                if (!(b ^ max2 < 0.0) && (b3 || max >= 0.0)) {
                    n = 1;
                    n2 = Math.acos(max) / n;
                }
                else if (!b4 && b ^ max2 <= 0.0 || !(max < 0.0)) {
                    n = 3;
                    n2 = (6.283185307179586 - Math.acos(max)) / n;
                }
                else {
                    n = 2;
                    n2 = Math.acos(max) / n;
                }
            }
            else {
                n = 4;
                n2 = (6.283185307179586 - Math.acos(max)) / n;
            }
            if (n2 < 0.01) {
                return new double[0][][];
            }
            final FlDoubleList list = new FlDoubleList(new double[] { array[1] });
            final FlDoubleList list2 = new FlDoubleList(new double[] { array2[1] });
            final ArrayList<double[]> list3 = new ArrayList<double[]>();
            double[] array8 = FlArrayUtil.copy(array5);
            list3.add(array3);
            // Intermediate points: the start radius is rotated by the piece angle (negative when
            // clockwise), and each point's tangent is stored with it.
            for (int i = 0; i < n - 1; ++i) {
                final double[] array9 = new double[3];
                array8 = FlArrayUtil.multiply(FlArrayUtil.rotate2D(b ? (-n2) : n2), array8);
                FlArrayUtil.cross(new double[] { array8[0], array8[1], 0.0 }, ECADFormat.EZ, array9, true);
                list3.add(array9);
                list.add(array[0] + array8[0]);
                list2.add(array2[0] + array8[1]);
            }
            list3.add(array4);
            list.add(array[2]);
            list2.add(array2[2]);
            final double[][][] array10 = new double[n][3][3];
            // cos(n2/2) makes each piece an exact circular arc. Example: a quarter circle is one
            // piece with middle weight cos(π/4) ≈ 0.707.
            final double cos = Math.cos(n2 / 2.0);
            for (int j = 0; j < n; ++j) {
                array10[j][0] = new double[] { list.get(j), list2.get(j), 1.0 };
                array10[j][2] = new double[] { list.get(j + 1), list2.get(j + 1), 1.0 };
                final double[] array11 = list3.get(j);
                final double[] array12 = list3.get(j + 1);
                final double[] lineCrossing = lineCrossing(new double[] { array10[j][0][0], array10[j][0][0] + array11[0] }, new double[] { array10[j][0][1], array10[j][0][1] + array11[1] }, new double[] { array10[j][2][0], array10[j][2][0] + array12[0] }, new double[] { array10[j][2][1], array10[j][2][1] + array12[1] });
                array10[j][1] = new double[] { lineCrossing[0], lineCrossing[1], cos };
            }
            return array10;
        }
        return new double[][][] { { { array[0], array2[0], 1.0 }, { array[1], array2[1], 1.0 } } };
    }
    
    /**
     * Turns a list of curve-piece arrays, as getCurveData returns them, into a geometry. For n ≥ 0
     * each piece becomes a curve and all are coerced to dimension n; when this gives several
     * subdomains, only those next to an input curve on the side chosen below are kept. For
     * negative n the pieces become the edges of one chain, closed when its last point meets its
     * first, coerced to dimension -n. prop is altered.
     */
    public static Geom2 polygon(final ArrayList list, final int n, final Prop prop) throws FlException {
        final int size = list.size();
        if (n >= 0) {
            final ArrayList<Geom2> list2 = new ArrayList<Geom2>(size);
            for (int i = 0; i < size; ++i) {
                // permute reorders [piece][point][coord] into [piece][coord][point], the x, y and
                // weight rows createCurve takes.
                final double[][][] permute = FlArrayUtil.permute((double[][][])list.get(i), new int[] { 0, 2, 1 });
                for (int j = 0; j < permute.length; ++j) {
                    list2.add(Geom2.createCurve(permute[j][0], permute[j][1], permute[j][2]));
                }
            }
            final Geom2[] array = new Geom2[list2.size()];
            list2.toArray(array);
            final Prop outProp = Geom.getOutProp();
            // The "ct" output relates result edges to input curves, and geomassoc keeps the
            // association used below.
            prop.initVectorString("out", new String[] { "ct" });
            prop.init("geomassoc", "on");
            final Geom2 geom2 = (Geom2)Geom.coerce(array, 2, n, prop, outProp);
            if (geom2.getNumSub() > 1) {
                final FlIntList list3 = new FlIntList();
                final int[][] edgInt = geom2.getEdgInt();
                // idx[0] holds result edges and idx[1] the input curve each came from; the kept
                // subdomain is in edgInt row 2 when the edge's end vertex maps to vertex 1 of its
                // input curve, row 3 otherwise.
                final int[][] idx = outProp.getSparse("ct").getIdx();
                for (int k = 0; k < array.length; ++k) {
                    final int[] assocInvertInd = array[k].getAssocInvertInd(geom2, 0);
                    final int[] find = FlArrayUtil.find(idx[1], k);
                    for (int l = 0; l < find.length; ++l) {
                        list3.add(edgInt[(assocInvertInd[edgInt[1][idx[0][find[l]]] - 1] == 1) ? 2 : 3][idx[0][find[l]]]);
                    }
                }
                final Prop emptyInProp = Geom.getEmptyInProp();
                emptyInProp.initVectorInt("subdomain", FlArrayUtil.setdiff(FlArrayUtil.range(1, 1, geom2.getNumSub()), list3.toArray()));
                return (Geom2)geom2.del(emptyInProp, Geom.getOutProp());
            }
            if (geom2.getNumSub() == 2) {
                final Prop emptyInProp2 = Geom.getEmptyInProp();
                emptyInProp2.initVectorInt("subdomain", new int[] { 2 });
                return (Geom2)geom2.del(emptyInProp2, Geom.getOutProp());
            }
            return geom2;
        }
        else {
            // Chain mode: one vertex per piece start, plus the final point when the chain is open;
            // edge k runs from vertex k+1 to k+2 (1-based), and on a closed chain the last edge
            // returns to vertex 1. Edge parameters run from 0 to 1 and the third coordinate row is
            // NaN.
            final ArrayList<MfdBezierCurve> list4 = new ArrayList<MfdBezierCurve>(size);
            final FlDoubleList[] array2 = { new FlDoubleList(size), new FlDoubleList(size), new FlDoubleList(size) };
            final FlIntList list5 = new FlIntList(size);
            double[] array3 = new double[2];
            boolean b = true;
            for (int n2 = 0; n2 < size; ++n2) {
                final double[][][] array4 = (double[][][])list.get(n2);
                if (n2 == 0) {
                    array3 = array4[0][0];
                }
                for (int n3 = 0; n3 < array4.length; ++n3) {
                    list4.add(new MfdBezierCurve(array4[n3]));
                    array2[0].add(array4[n3][0][0]);
                    array2[1].add(array4[n3][0][1]);
                    array2[2].add(Double.NaN);
                    list5.add(-1);
                }
                final double[] array5 = array4[array4.length - 1][array4[array4.length - 1].length - 1];
                if (n2 == size - 1 && (array3[0] != array5[0] || array3[1] != array5[1])) {
                    array2[0].add(array5[0]);
                    array2[1].add(array5[1]);
                    array2[2].add(Double.NaN);
                    list5.add(-1);
                    b = false;
                }
            }
            final Manifold[] array6 = new Manifold[list4.size()];
            list4.toArray(array6);
            final double[][] array7 = new double[3][];
            for (int n4 = 0; n4 < array2.length; ++n4) {
                array7[n4] = array2[n4].toArray();
            }
            final int[][] array8 = { list5.toArray() };
            final double[][] array9 = new double[3][list4.size()];
            final int[][] array10 = new int[5][list4.size()];
            for (int n5 = 0; n5 < list4.size(); ++n5) {
                array9[0][n5] = 0.0;
                array9[1][n5] = 1.0;
                array9[2][n5] = Double.NaN;
                array10[0][n5] = n5 + 1;
                array10[1][n5] = ((b && n5 + 1 == list4.size()) ? 1 : (n5 + 2));
                array10[2][n5] = 0;
                array10[3][n5] = 0;
                array10[4][n5] = n5 + 1;
            }
            return (Geom2)Geom.coerce(new Geom[] { new Geom2(1, array7, array8, array9, array10, array6, Geom.getOutProp()) }, 2, -n, Geom.getEmptyInProp(), Geom.getOutProp());
        }
    }
    
    /**
     * Appends the curve pieces of one end cap at point to list and returns the cap's size across
     * the path. b true means the path's start and uses the left perpendicular of direction; false
     * means the end and uses the right one. Symbol 0 is a half circle of diameter array[0]; 1 a
     * square of side array[0]; 2 a rectangle with array[0] along the path and array[1] across;
     * other symbols are logged and drawn as 0.
     */
    public static double addODBppHalfSymbol(final int n, double[] array, final boolean b, final double[] point, final double[] direction, final ArrayList list) throws FlException {
        final double[] array2 = b ? new double[] { -direction[1], direction[0] } : new double[] { direction[1], -direction[0] };
        switch (n) {
            case 0: {
                // Half circle around point, from point + perp·d/2 to point - perp·d/2,
                // counterclockwise.
                final double[] array3 = { point[0] + array[0] / 2.0 * array2[0], point[1] + array[0] / 2.0 * array2[1] };
                list.add(getCurveData(new double[] { point[0], array3[0], array3[0] - array2[0] * array[0] }, new double[] { point[1], array3[1], array3[1] - array2[1] * array[0] }, false));
                return array[0];
            }
            case 1: {
                array = new double[] { array[0], array[0] };
                break;
            }
            case 2: {
                break;
            }
            default: {
                FlLogger.println("Builts-in symbol '" + ODBppXFormat.ODX_SYMBOLS[n] + "' not supported for lines." + "Uses round symbol instead.");
                return addODBppHalfSymbol(0, array, b, point, direction, list);
            }
        }
        // Rectangle cap: from point + perp·h/2 out by w/2 (backwards at the start, forwards at the
        // end), across by h, and back to point - perp·h/2, as three straight pieces.
        final double[] array4 = { point[0] + array[1] / 2.0 * array2[0], point[1] + array[1] / 2.0 * array2[1] };
        final double[] array5 = { array4[0], array4[0] - array2[1] * array[0] / 2.0, array4[0] - array2[1] * array[0] / 2.0 - array2[0] * array[1], array4[0] - array2[0] * array[1] };
        final double[] array6 = { array4[1], array4[1] + array2[0] * array[0] / 2.0, array4[1] + array2[0] * array[0] / 2.0 - array2[1] * array[1], array4[1] - array2[1] * array[1] };
        for (int i = 0; i < array5.length - 1; ++i) {
            list.add(getCurveData(new double[] { array5[i], array5[i + 1] }, new double[] { array6[i], array6[i + 1] }, true));
        }
        return array[1];
    }
    
    /**
     * Returns cap pieces in the symbol's own frame at the origin, mirrored by b: symbol 0 a half
     * circle of diameter array[0], 1 handled as 2 with both sizes array[0], 2 one straight piece
     * at x = ±array[0]/2 spanning array[1]; others fall back to a round cap of size 1.
     */
    public static ArrayList drawODBppHalfSymbol(final int n, double[] array, final boolean b) throws FlException {
        final ArrayList<double[][][]> list = new ArrayList<double[][][]>();
        final double n2 = b ? -1.0 : 1.0;
        switch (n) {
            case 0: {
                list.add(getCurveData(new double[] { 0.0, 0.0, 0.0 }, new double[] { 0.0, -n2 * array[0] / 2.0, n2 * array[0] / 2.0 }, true));
                break;
            }
            // Falls through into case 2 with the square's side used for both sizes.
            case 1: {
                array = new double[] { array[0], array[0] };
            }
            case 2: {
                final double[] array2 = { n2 * array[0] / 2.0, n2 * array[0] / 2.0 };
                final double[] array3 = { n2 * array[1] / 2.0, -n2 * array[1] / 2.0 };
                for (int i = 0; i < array2.length - 1; ++i) {
                    list.add(getCurveData(new double[] { array2[i], array2[i + 1] }, new double[] { array3[i], array3[i + 1] }, true));
                }
                break;
            }
            default: {
                return drawODBppHalfSymbol(0, new double[] { 1.0 }, b);
            }
        }
        return list;
    }
    
    /**
     * Draws an ODB++ built-in pad symbol centred at the origin. array[0] names the symbol, looked
     * up in ODX_SYMBOLS, and array2 holds its numeric sizes; some cases read option strings
     * further on in array. Composite shapes are unioned or subtracted through Geom.comp with ns/sf
     * settings, and ring and spoke cases recurse into simpler symbols. A missing size or option
     * raises ArrayIndexOutOfBoundsException and is reported as a syntax error.
     */
    public static Geom2 drawODBppSymbol(String[] array, double[] array2) throws FlException {
        final ArrayList<double[][][]> list = new ArrayList<double[][][]>();
        final Prop prop = new Prop();
        try {
            final int index = FlStringUtil.indexOf(ODBppXFormat.ODX_SYMBOLS, array[0]);
            switch (index) {
                // Circle of diameter array2[0].
                case 0: {
                    return new Circ(2, array2[0] / 2.0, "center", ECADFormat.ORIGIN_2D, 0.0, null);
                }
                // Square of side array2[0]: the size is doubled up and drawn by the rectangle code
                // after the switch.
                case 1: {
                    array2 = new double[] { array2[0], array2[0] };
                    break;
                }
                // Rectangle: width, height and optional corner size and corner digits, drawn after
                // the switch.
                case 2: {
                    break;
                }
                // Capsule along x: two end circles with the shorter side as diameter joined by a
                // rectangle. Example: 10 by 4 gives circles of diameter 4 at x = ±3 and a 6 by 4
                // rectangle.
                case 3: {
                    final Geom2[] array3 = (array2[0] > array2[1]) ? new Geom2[] { new Circ(2, array2[1] / 2.0, "center", new double[] { -(array2[0] - array2[1]) / 2.0, 0.0 }, 0.0, null), new Circ(2, array2[1] / 2.0, "center", new double[] { (array2[0] - array2[1]) / 2.0, 0.0 }, 0.0, null), new Rect(2, array2[0] - array2[1], array2[1], "center", ECADFormat.ORIGIN_2D, 0.0, null) } : new Geom2[] { new Circ(2, array2[0] / 2.0, "center", new double[] { -(array2[1] - array2[0]) / 2.0, 0.0 }, 0.0, null), new Circ(2, array2[0] / 2.0, "center", new double[] { (array2[1] - array2[0]) / 2.0, 0.0 }, 0.0, null), new Rect(2, array2[1] - array2[0], array2[0], "center", ECADFormat.ORIGIN_2D, 0.0, null) };
                    prop.initVectorString("ns", new String[] { "g1", "g2", "g3" });
                    prop.init("sf", "g1+g2+g3");
                    prop.init("edge", "all");
                    return (Geom2)Geom.comp(array3, 2, prop, Geom.getOutProp());
                }
                // Diamond through (±w/2, 0) and (0, ±h/2).
                case 4: {
                    final double[] array4 = { array2[0] / 2.0, 0.0, -array2[0] / 2.0, 0.0, array2[0] / 2.0 };
                    final double[] array5 = { 0.0, array2[1] / 2.0, 0.0, -array2[1] / 2.0, 0.0 };
                    for (int i = 0; i < array4.length - 1; ++i) {
                        list.add(getCurveData(new double[] { array4[i], array4[i + 1] }, new double[] { array5[i], array5[i + 1] }, false));
                    }
                    return polygon(list, 2, Geom.getEmptyInProp());
                }
                // Octagon: a w by h rectangle with each corner cut back by array2[2] along both
                // sides.
                case 5: {
                    final double[] array6 = { array2[0] / 2.0, array2[0] / 2.0 - array2[2], -array2[0] / 2.0 + array2[2], -array2[0] / 2.0, -array2[0] / 2.0, -array2[0] / 2.0 + array2[2], array2[0] / 2.0 - array2[2], array2[0] / 2.0, array2[0] / 2.0 };
                    final double[] array7 = { array2[1] / 2.0 - array2[2], array2[1] / 2.0, array2[1] / 2.0, array2[1] / 2.0 - array2[2], -array2[1] / 2.0 + array2[2], -array2[1] / 2.0, -array2[1] / 2.0, -array2[1] / 2.0 + array2[2], array2[1] / 2.0 - array2[2] };
                    for (int j = 0; j < array6.length - 1; ++j) {
                        list.add(getCurveData(new double[] { array6[j], array6[j + 1] }, new double[] { array7[j], array7[j + 1] }, false));
                    }
                    return polygon(list, 2, Geom.getEmptyInProp());
                }
                // Ring: circle of diameter array2[0] minus circle of diameter array2[1].
                case 6: {
                    final Geom2[] array8 = { new Circ(2, array2[0] / 2.0, "center", ECADFormat.ORIGIN_2D, 0.0, null), new Circ(2, array2[1] / 2.0, "center", ECADFormat.ORIGIN_2D, 0.0, null) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array8, 2, prop, Geom.getOutProp());
                }
                // Converts its sizes (outer, inner, ...) into the rectangle-ring form (outer,
                // outer, (outer - inner)/2, ...) and falls through. Example: 10, 6 becomes 10, 10,
                // 2.
                case 7: {
                    final double[] array9 = new double[array2.length + 1];
                    array9[0] = array2[0];
                    for (int k = 0; k < array2.length; ++k) {
                        array9[k + 1] = ((k == 1) ? ((array2[0] - array2[k]) / 2.0) : array2[k]);
                    }
                    array2 = array9;
                }
                // Rectangle ring: w by h minus (w - 2t) by (h - 2t) with t = array2[2], both drawn
                // as "RECT" with the string at index 1 removed. Corner values after t carry over;
                // the inner one becomes array2[3] - t and is only passed when positive. If the
                // inner box has no area only the outer one is drawn.
                case 9: {
                    final FlDoubleList list2 = new FlDoubleList(new double[] { array2[0], array2[1] });
                    final FlDoubleList list3 = new FlDoubleList(new double[] { array2[0] - 2.0 * array2[2], array2[1] - 2.0 * array2[2] });
                    final FlStringList list4 = new FlStringList(array);
                    list4.set(0, "RECT");
                    list4.remove(1);
                    if (array2.length > 3) {
                        list2.add(array2[3]);
                        if (array2[3] - array2[2] > 0.0) {
                            list3.add(array2[3] - array2[2]);
                        }
                    }
                    if (array2.length > 4) {
                        list2.add(array2[4]);
                        if (array2[3] - array2[2] > 0.0) {
                            list3.add(array2[4]);
                        }
                    }
                    if (list3.get(0) <= 0.0 || list3.get(1) <= 0.0) {
                        list2.remove(2);
                        return drawODBppSymbol(list4.toArray(), list2.toArray());
                    }
                    final Geom2[] array10 = { drawODBppSymbol(list4.toArray(), list2.toArray()), drawODBppSymbol(list4.toArray(), list3.toArray()) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array10, 2, prop, Geom.getOutProp());
                }
                // Square of side array2[0] minus circle of diameter array2[1], drawn through
                // symbols "S" and "R".
                case 8: {
                    final Geom2[] array11 = { drawODBppSymbol(new String[] { "S" }, new double[] { array2[0] }), drawODBppSymbol(new String[] { "R" }, new double[] { array2[1] }) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array11, 2, prop, Geom.getOutProp());
                }
                // Oval ring: an oval minus one smaller by 2·array2[2] each way, or only the outer
                // oval when the inner one would have no area.
                case 10: {
                    if (array2[0] - 2.0 * array2[2] <= 0.0 || array2[1] - 2.0 * array2[2] <= 0.0) {
                        return drawODBppSymbol(new String[] { "OVAL", "X" }, new double[] { array2[0], array2[1] });
                    }
                    final Geom2[] array12 = { drawODBppSymbol(new String[] { "OVAL", "X" }, new double[] { array2[0], array2[1] }), drawODBppSymbol(new String[] { "OVAL", "X" }, new double[] { array2[0] - 2.0 * array2[2], array2[1] - 2.0 * array2[2] }) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array12, 2, prop, Geom.getOutProp());
                }
                // Hexagon with points on the x axis: width w, height h, the slanted sides starting
                // array2[2] in from each point.
                case 11: {
                    final double[] array13 = { array2[0] / 2.0, array2[0] / 2.0 - array2[2], -array2[0] / 2.0 + array2[2], -array2[0] / 2.0, -array2[0] / 2.0 + array2[2], array2[0] / 2.0 - array2[2], array2[0] / 2.0 };
                    final double[] array14 = { 0.0, array2[1] / 2.0, array2[1] / 2.0, 0.0, -array2[1] / 2.0, -array2[1] / 2.0, 0.0 };
                    for (int l = 0; l < array13.length - 1; ++l) {
                        list.add(getCurveData(new double[] { array13[l], array13[l + 1] }, new double[] { array14[l], array14[l + 1] }, false));
                    }
                    return polygon(list, 2, Geom.getEmptyInProp());
                }
                // The same hexagon turned so its points lie on the y axis.
                case 12: {
                    final double[] array15 = { 0.0, array2[0] / 2.0, array2[0] / 2.0, 0.0, -array2[0] / 2.0, -array2[0] / 2.0, 0.0 };
                    final double[] array16 = { array2[1] / 2.0, array2[1] / 2.0 - array2[2], -array2[1] / 2.0 + array2[2], -array2[1] / 2.0, -array2[1] / 2.0 + array2[2], array2[1] / 2.0 - array2[2], array2[1] / 2.0 };
                    for (int n = 0; n < array15.length - 1; ++n) {
                        list.add(getCurveData(new double[] { array15[n], array15[n + 1] }, new double[] { array16[n], array16[n + 1] }, false));
                    }
                    return polygon(list, 2, Geom.getEmptyInProp());
                }
                // Circle of diameter array2[0] with the quadrants x, y > 0 and x, y < 0 removed by
                // two squares of half that side.
                case 13: {
                    final Geom2[] array17 = { drawODBppSymbol(new String[] { "R" }, new double[] { array2[0] }), new Square(2, array2[0] / 2.0, "corner", ECADFormat.ORIGIN_2D, 0.0, null), new Square(2, array2[0] / 2.0, "corner", new double[] { -array2[0] / 2.0, -array2[0] / 2.0 }, 0.0, null) };
                    prop.initVectorString("ns", new String[] { "g1", "g2", "g3" });
                    prop.init("sf", "g1-g2-g3");
                    return (Geom2)Geom.comp(array17, 2, prop, Geom.getOutProp());
                }
                // The same with a square in place of the circle.
                case 14: {
                    final Geom2[] array18 = { drawODBppSymbol(new String[] { "S" }, new double[] { array2[0] }), new Square(2, array2[0] / 2.0, "corner", ECADFormat.ORIGIN_2D, 0.0, null), new Square(2, array2[0] / 2.0, "corner", new double[] { -array2[0] / 2.0, -array2[0] / 2.0 }, 0.0, null) };
                    prop.initVectorString("ns", new String[] { "g1", "g2", "g3" });
                    prop.init("sf", "g1-g2-g3");
                    return (Geom2)Geom.comp(array18, 2, prop, Geom.getOutProp());
                }
                // Triangle with base w at y = -h/2 and apex at (0, h/2).
                case 15: {
                    final double[] array19 = { array2[0] / 2.0, 0.0, -array2[0] / 2.0, array2[0] / 2.0 };
                    final double[] array20 = { -array2[1] / 2.0, array2[1] / 2.0, -array2[1] / 2.0, -array2[1] / 2.0 };
                    for (int n2 = 0; n2 < array19.length - 1; ++n2) {
                        list.add(getCurveData(new double[] { array19[n2], array19[n2 + 1] }, new double[] { array20[n2], array20[n2 + 1] }, false));
                    }
                    return polygon(list, 2, Geom.getEmptyInProp());
                }
                // Half capsule: a rectangle from x = -w/2 up to the centre of a circle whose far
                // side ends at x = w/2.
                case 16: {
                    final Geom2[] array21 = (array2[0] > array2[1]) ? new Geom2[] { new Circ(2, array2[1] / 2.0, "center", new double[] { (array2[0] - array2[1]) / 2.0, 0.0 }, 0.0, null), new Rect(2, array2[0] - array2[1] / 2.0, array2[1], "corner", new double[] { -array2[0] / 2.0, -array2[1] / 2.0 }, 0.0, null) } : new Geom2[] { new Circ(2, array2[0] / 2.0, "center", new double[] { (array2[1] - array2[0]) / 2.0, 0.0 }, 0.0, null), new Rect(2, array2[1] - array2[0] / 2.0, array2[0], "corner", new double[] { -array2[0] / 2.0, -array2[1] / 2.0 }, 0.0, null) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1+g2");
                    prop.init("edge", "all");
                    return (Geom2)Geom.comp(array21, 2, prop, Geom.getOutProp());
                }
                // Round ring (outer array2[0], inner array2[1]) minus array2[3] rectangles at
                // array2[2] degrees whose width is array2[4] plus half the ring width; the corners
                // made by the cut are then rounded with radius (outer - inner)/5.
                case 17: {
                    final Geom[] array22 = { drawODBppSymbol(new String[] { "DONUT_R", "X" }, new double[] { array2[0], array2[1] }), drawRectRing(array2[2], (int)array2[3], array2[4] + (array2[0] - array2[1]) / 2.0, 1.2 * array2[0]) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    final Geom diff = Geom.csg(array22, 2, prop, Geom.getOutProp(), true);
                    // Points of the result with no associated ring vertex (-1) are the new corners
                    // created by the cut; only those are rounded.
                    final int[] find = FlArrayUtil.find(array22[0].getAssocInvertInd(diff, 0), -1);
                    final Prop prop2 = new Prop();
                    prop2.initVectorInt("point", find);
                    prop2.init("radii", (array2[0] - array2[1]) / 5.0);
                    return (Geom2)diff.fillet(prop2, Geom.getOutProp());
                }
                // The same cut without the extra width or rounding.
                case 18: {
                    final Geom[] array23 = { drawODBppSymbol(new String[] { "DONUT_R", "X" }, new double[] { array2[0], array2[1] }), drawRectRing(array2[2], (int)array2[3], array2[4], 1.2 * array2[0]) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array23, 2, prop, Geom.getOutProp());
                }
                // Square ring from the first two sizes (spoke values at indices 2 to 4 removed)
                // minus spokes. With 4 spokes or a 45° angle the pieces are placed by
                // drawRotatedCopies at 45° steps: for symbol 20 squares turned 45° and pushed out
                // by array2[1]/√2 - array2[4], for 19 bars of width array2[4]; otherwise
                // drawRectRing cuts them.
                case 20:
                case 19: {
                    final FlStringList list5 = new FlStringList(FlStringUtil.copy(array));
                    final FlDoubleList list6 = new FlDoubleList(FlArrayUtil.copy(array2));
                    list5.set(0, "DONUT_S");
                    for (int n3 = 0; n3 < 3; ++n3) {
                        list5.remove(2);
                        list6.remove(2);
                    }
                    Geom[] array24;
                    if (array2[3] == 4.0 || array2[2] == 45.0) {
                        final boolean b = index == 20;
                        final Rect rect = b ? new Square(2, array2[0] / 2.0, "corner", ECADFormat.ORIGIN_2D, -0.7853981633974483, null) : new Rect(2, array2[0], array2[4], "corner", new double[] { 0.0, -array2[4] / 2.0 }, 0.0, null);
                        final double n4 = b ? (array2[1] / Math.sqrt(2.0) - array2[4]) : 0.0;
                        array24 = new Geom[] { drawODBppSymbol(list5.toArray(), list6.toArray()), drawRotatedCopies(rect, 45.0, 4, n4, true) };
                    }
                    else {
                        array24 = new Geom[] { drawODBppSymbol(list5.toArray(), list6.toArray()), drawRectRing(array2[2], (int)array2[3], array2[4], 2.0 * array2[0]) };
                    }
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array24, 2, prop, Geom.getOutProp());
                }
                // Square ring with round inside ("DONUT_SR") minus spokes from drawRectRing.
                case 21: {
                    final Geom[] array25 = { drawODBppSymbol(new String[] { "DONUT_SR", "X" }, new double[] { array2[0], array2[1] }), drawRectRing(array2[2], (int)array2[3], array2[4], 2.0 * array2[0]) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array25, 2, prop, Geom.getOutProp());
                }
                // Rectangular ring "DONUT_RC" (spoke values removed) minus spokes; with 4 spokes
                // or 45° two pairs of pieces, at +45° and -45°, are placed by drawRotatedCopies at
                // distance (array2[0] - array2[1])/2.
                case 23:
                case 22: {
                    final FlStringList list7 = new FlStringList(FlStringUtil.copy(array));
                    final FlDoubleList list8 = new FlDoubleList(FlArrayUtil.copy(array2));
                    list7.set(0, "DONUT_RC");
                    for (int n5 = 0; n5 < 3; ++n5) {
                        list7.remove(2);
                        list8.remove(2);
                    }
                    if (array2[3] == 4.0 || array2[2] == 45.0) {
                        final boolean b2 = index == 23;
                        final double n6 = (array2[0] - array2[1]) / 2.0;
                        final Geom geom = b2 ? new Square(2, Math.max(array2[0], array2[1]) / 2.0, "corner", ECADFormat.ORIGIN_2D, -0.7853981633974483, null).move(new double[] { (array2[1] / 2.0 - array2[5]) * Math.sqrt(2.0) - array2[4], 0.0 }, Geom.getEmptyInProp(), Geom.getOutProp()) : new Rect(2, Math.max(array2[0], array2[1]), array2[4], "corner", new double[] { 0.0, -array2[4] / 2.0 }, 0.0, null);
                        final Geom[] array26 = { drawODBppSymbol(list7.toArray(), list8.toArray()), drawRotatedCopies(geom.rotate(0.7853981633974483, ECADFormat.ORIGIN_2D, Geom.getEmptyInProp(), Geom.getOutProp()), 0.0, 2, n6, true), drawRotatedCopies(geom.rotate(-0.7853981633974483, ECADFormat.ORIGIN_2D, Geom.getEmptyInProp(), Geom.getOutProp()), 0.0, 2, n6, true) };
                        prop.initVectorString("ns", new String[] { "g1", "g2", "g3" });
                        prop.init("sf", "g1-g2-g3");
                        return (Geom2)Geom.comp(array26, 2, prop, Geom.getOutProp());
                    }
                    final Geom[] array27 = { drawODBppSymbol(list7.toArray(), list8.toArray()), drawRectRing(array2[2], (int)array2[3], array2[4], 2.0 * array2[0]) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array27, 2, prop, Geom.getOutProp());
                }
                // Oval ring "DONUT_O" with thickness array2[5] minus spokes from drawRectRing.
                case 24: {
                    final Geom[] array28 = { drawODBppSymbol(new String[] { "DONUT_O", "X" }, new double[] { array2[0], array2[1], array2[5] }), drawRectRing(array2[2], (int)array2[3], array2[4], 2.0 * array2[0]) };
                    prop.initVectorString("ns", new String[] { "g1", "g2" });
                    prop.init("sf", "g1-g2");
                    return (Geom2)Geom.comp(array28, 2, prop, Geom.getOutProp());
                }
                // Ellipse with axes array2[0] and array2[1].
                case 25: {
                    return new Ellip(2, array2[0] / 2.0, array2[1] / 2.0, "center", ECADFormat.ORIGIN_2D, 0.0, null);
                }
                // array2[2] concentric rings of thickness array2[0], the first with mean diameter
                // 2·array2[1] and each next 2·array2[1] + array2[0] larger, unioned with four bars
                // of width array2[3] and length array2[4] at array2[5] degrees.
                case 26: {
                    final Geom[] array29 = new Geom[(int)array2[2] + 1];
                    double n7 = 0.0;
                    final String[] array30 = new String[array29.length];
                    String s = "";
                    for (int n8 = 0; n8 < array29.length; ++n8) {
                        if (n8 < array29.length - 1) {
                            array29[n8] = drawODBppSymbol(new String[] { "DONUT_R", "X" }, new double[] { n7 + 2.0 * array2[1] + array2[0], n7 + 2.0 * array2[1] - array2[0] });
                        }
                        else {
                            array29[n8] = drawRectRing(array2[5], 4, array2[3], array2[4]);
                        }
                        n7 += 2.0 * array2[1] + array2[0];
                        array30[n8] = "g" + (n8 + 1);
                        s = s + ((n8 > 0) ? "+" : "") + array30[n8];
                    }
                    prop.initVectorString("ns", array30);
                    prop.init("sf", s);
                    prop.init("edge", "all");
                    return (Geom2)Geom.comp(array29, 2, prop, Geom.getOutProp());
                }
                // Unknown symbol: logged and drawn as symbol 0 with the same sizes.
                default: {
                    FlLogger.println("Built-in symbol '" + ODBppXFormat.ODX_SYMBOLS[index] + "' not supported yet.Uses round symbol instead.");
                    return drawODBppSymbol(new String[] { ODBppXFormat.ODX_SYMBOLS[0] }, array2);
                }
            }
            // Shared rectangle code for symbols 1 and 2: a w by h outline as four straight pieces.
            final double[] array32 = { array2[0] / 2.0, -array2[0] / 2.0, -array2[0] / 2.0, array2[0] / 2.0, array2[0] / 2.0 };
            final double[] array31 = { array2[1] / 2.0, array2[1] / 2.0, -array2[1] / 2.0, -array2[1] / 2.0, array2[1] / 2.0 };
            for (int n9 = 0; n9 < array32.length - 1; ++n9) {
                list.add(getCurveData(new double[] { array32[n9], array32[n9 + 1] }, new double[] { array31[n9], array31[n9 + 1] }, false));
            }
            Geom geom = polygon(list, 2, Geom.getEmptyInProp());
            // A third size rounds the corners (fillet), or chamfers them when array[2] is "XC". A
            // fourth size lists the corners by its decimal digits 1 to 4, mapped through
            // CORNERS2POINTS; without it all four points 0..3 are used. Example: 13 selects
            // corners 1 and 3.
            if (array2.length > 2) {
                if (array2.length > 3) {
                    final FlIntList list9 = new FlIntList();
                    for (int n10 = 0; n10 < 4; ++n10) {
                        if (hasDigit((int)array2[3], n10 + 1)) {
                            list9.add(ODBppXFormat.CORNERS2POINTS[n10]);
                        }
                    }
                    prop.initVectorInt("point", list9.toArray());
                }
                else {
                    prop.initVectorInt("point", new int[] { 0, 1, 2, 3 });
                }
                if (array[2].equals("XC")) {
                    prop.init("dist1", array2[2]);
                    prop.init("dist2", array2[2]);
                    geom = geom.chamfer(prop, Geom.getOutProp());
                }
                else {
                    prop.init("radii", array2[2]);
                    geom = geom.fillet(prop, Geom.getOutProp());
                }
            }
            return (Geom2)geom;
        }
        catch (ArrayIndexOutOfBoundsException ex) {
            throw new FlException("Syntax_error_in_ODB++_built-in_symbol_definition");
        }
    }
    
    /**
     * Union of n2 rectangles of length n4 and width n3 centred at the origin, the first turned n
     * degrees and each next 360/n2 degrees further. Example: n 45 and n2 4 give 45°, 135°, 225°
     * and 315°.
     */
    private static Geom drawRectRing(final double n, final int n2, final double n3, final double n4) throws FlException {
        final double n5 = 6.283185307179586 / n2;
        final Prop prop = new Prop();
        final Geom[] array = new Geom[n2];
        final String[] array2 = new String[n2];
        String s = "";
        for (int i = 0; i < n2; ++i) {
            array[i] = new Rect(2, n4, n3, "center", ECADFormat.ORIGIN_2D, n * 3.141592653589793 / 180.0 + i * n5, null);
            array2[i] = "g" + (i + 1);
            s = s + ((i > 0) ? "+" : "") + array2[i];
        }
        prop.initVectorString("ns", array2);
        prop.init("sf", s);
        prop.init("edge", "all");
        return Geom.comp(array, 2, prop, Geom.getOutProp());
    }
    
    /**
     * Union of n2 copies of geom, each moved n3 along x and then rotated about the origin by n
     * degrees plus i·360/n2. With b true the copy turns with its position; with b false it is
     * first rotated by -n degrees plus i·360/n2.
     */
    private static Geom drawRotatedCopies(final Geom geom, final double n, final int n2, final double n3, final boolean b) throws FlException {
        final double n4 = 6.283185307179586 / n2;
        final Prop prop = new Prop();
        final Geom[] array = new Geom[n2];
        final String[] array2 = new String[n2];
        String s = "";
        for (int i = 0; i < n2; ++i) {
            if (b) {
                array[i] = geom.getCopy();
            }
            else {
                array[i] = geom.rotate(-n * 3.141592653589793 / 180.0 + i * n4, ECADFormat.ORIGIN_2D, Geom.getEmptyInProp(), Geom.getOutProp());
            }
            array[i] = array[i].move(new double[] { n3, 0.0 }, Geom.getEmptyInProp(), Geom.getOutProp()).rotate(n * 3.141592653589793 / 180.0 + i * n4, ECADFormat.ORIGIN_2D, Geom.getEmptyInProp(), Geom.getOutProp());
            array2[i] = "g" + (i + 1);
            s = s + ((i > 0) ? "+" : "") + array2[i];
        }
        prop.initVectorString("ns", array2);
        prop.init("sf", s);
        return Geom.comp(array, 2, prop, Geom.getOutProp());
    }
    
    /**
     * Creates the three ECAD file filters on the first call and returns the same array on later
     * calls.
     */
    public static FlFileFilter[] getECADFilters() {
        if (ECADUtil.filters == null) {
            ECADUtil.filters = new FlFileFilter[] { new FlFileFilter(28), new FlFileFilter(47), new FlFileFilter(49) };
        }
        return ECADUtil.filters;
    }
    
    /**
     * Whether the decimal digits of n include n2, scanning from the last digit. Example:
     * hasDigit(124, 2) sees 4, then 2, and returns true; n below 1 gives false.
     */
    private static boolean hasDigit(int n, final int n2) {
        int n3 = -1;
        while (n >= 1 && n3 != n2) {
            n3 = n % 10;
            n /= 10;
        }
        return n3 == n2;
    }
    
    /**
     * Returns unit tangents of edge n at its two parameter ends, [0] at the start of the walk and
     * [1] at its end. edgeDeriv gives first derivatives per coordinate at the edge's start and end
     * parameters; for a reversed walk (b) the two are swapped and negated so both point along the
     * walk.
     */
    private static double[][] edgeNormals(final Geom geom, final int n, final double[][] array, final boolean b) throws FlException {
        final double[] array2 = { array[0][n], array[1][n] };
        final double[][][] deriv = geom.edgeDeriv(new int[] { n, n }, array2, 1);
        final double[][] array3 = new double[2][3];
        for (int i = 0; i < deriv.length; ++i) {
            array3[b ? 1 : 0][i] = b ? -deriv[i][0][1] : deriv[i][0][1];
            array3[b ? 0 : 1][i] = b ? -deriv[i][1][1] : deriv[i][1][1];
        }
        array3[0] = FlArrayUtil.normalize(array3[0]);
        array3[1] = FlArrayUtil.normalize(array3[1]);
        return array3;
    }
    
    /**
     * Runs Geom.comp and, if it throws, composes pairwise instead. With more than two objects each
     * next one is combined with the running result, narrowing ns to the two names and sf to the
     * text from the first name to the second; with exactly two a failed pair keeps the first
     * object and adds the second to list. Example: ns g1, g2, g3 with sf "g1-g2-g3" tries "g1-g2",
     * then "g2-g3" with the result in the role of g2. prop's ns and sf are changed.
     */
    public static Geom comp(final Geom[] array, final int n, final Prop prop, final ArrayList list) throws FlException {
        Geom geom;
        try {
            geom = Geom.comp(array, n, prop, Geom.getOutProp());
        }
        catch (FlException ex) {
            geom = array[0].duplicate();
            String[] arrayString = null;
            String s = null;
            if (prop.got("ns") && prop.got("sf")) {
                arrayString = prop.getVectorString("ns");
                s = prop.getString("sf");
            }
            if (array.length > 2) {
                for (int i = 1; i < array.length; ++i) {
                    if (arrayString != null) {
                        prop.setVectorString("ns", FlStringUtil.arrayInd(arrayString, new int[] { i - 1, i }));
                        prop.set("sf", s.substring(s.indexOf(arrayString[i - 1]), s.indexOf(arrayString[i]) + arrayString[i].length()));
                    }
                    geom = comp(new Geom[] { geom, array[i] }, n, prop, list);
                }
            }
            else if (array.length == 2) {
                list.add(array[1]);
            }
        }
        return geom;
    }
    
    /**
     * Subtracts array[1..] from array[0]: names g1..gn and the formula "g1-g2-...-gn" are written
     * into prop and comp does the work, including its pairwise fallback.
     */
    public static Geom subcomp(final Geom[] array, final int n, final Prop prop, final ArrayList list) throws FlException {
        final String[] array2 = new String[array.length];
        array2[0] = "g1";
        String str = array2[0];
        for (int i = 1; i < array.length; ++i) {
            array2[i] = "g" + (i + 1);
            str = str + "-" + array2[i];
        }
        prop.setVectorString("ns", array2);
        prop.set("sf", str);
        return comp(array, n, prop, list);
    }
    
    /**
     * Writes the geometries through FlLoad to s under the names g1..gn.
     */
    public static void save(final String s, final Geom[] array) throws FlException {
        final String[] array2 = new String[array.length];
        for (int i = 0; i < array.length; ++i) {
            array2[i] = "g" + (i + 1);
        }
        new FlLoad(s, array, array2, "").save();
    }
    
    /**
     * Walks a closed loop of edges starting along edge n (0-based) and returns signed 1-based edge
     * numbers, negative when walked against the edge. At a vertex with more than two edges it
     * takes the edge with the smallest turn score when b is false, the largest when true; with two
     * it continues on the other; any other count throws. The walk stops on returning to n's start
     * vertex or after as many edges as the geometry has.
     */
    public static int[] findOutline(int n, final boolean b, final Geom geom) throws FlException {
        final int[][] edgInt = geom.getEdgInt();
        final int[][] vertexEdges = new JGeom(geom).geomAdj().getAdjacency(0, 1);
        // n2 is the loop's start vertex and n3 the vertex reached so far, both 0-based; array is
        // the arriving tangent there.
        final int n2 = edgInt[0][n] - 1;
        int n3 = edgInt[1][n] - 1;
        final double[][] edgParam = geom.getEdgParam();
        double[] array = edgeNormals(geom, n, edgParam, false)[1];
        final FlIntList list = new FlIntList(new int[] { n + 1 });
        while (list.size() < edgInt[0].length) {
            final int[] array2 = vertexEdges[n3];
            if (array2.length > 2) {
                int n4 = -1;
                // Turn scores lie in [0, 4], so the starting -1 or 5 loses to any candidate edge.
                double n5 = b ? -1.0 : 5.0;
                for (int i = 0; i < array2.length; ++i) {
                    final int n6 = array2[i];
                    if (n6 != n) {
                        final boolean b2 = edgInt[1][n6] - 1 == n3;
                        final double[] array3 = edgeNormals(geom, n6, edgParam, b2)[b2 ? 1 : 0];
                        final double[] array4 = new double[3];
                        // Turn score: n7 is the cosine between the reversed arriving tangent and
                        // the leaving tangent; with a positive cross product the score is 1 - n7
                        // in [0, 2], otherwise 3 + n7 in [2, 4]. Example: straight ahead gives n7
                        // = -1 and cross 0, score 2; going back along the arriving direction gives
                        // 4.
                        final double n7 = -FlArrayUtil.dot(array, array3);
                        FlArrayUtil.cross(array3, array, array4, false);
                        final double n8 = (array4[2] > 0.0) ? (1.0 - n7) : (3.0 + n7);
                        if ((!b && n8 < n5) || (b && n8 > n5)) {
                            n5 = n8;
                            n4 = n6;
                        }
                    }
                }
                n = n4;
            }
            else {
                if (array2.length != 2) {
                    throw new FlException("Failed_to_resolve_subdomain_relations");
                }
                n = ((array2[0] == n) ? array2[1] : array2[0]);
            }
            // b3: the chosen edge ends at the current vertex, so it is walked reversed and its
            // start vertex becomes the next one.
            final boolean b3 = edgInt[1][n] - 1 == n3;
            array = edgeNormals(geom, n, edgParam, b3)[b3 ? 0 : 1];
            n3 = (b3 ? (edgInt[0][n] - 1) : (edgInt[1][n] - 1));
            list.add(b3 ? (-(n + 1)) : (n + 1));
            if (n3 == n2) {
                break;
            }
        }
        return list.toArray();
    }
}
