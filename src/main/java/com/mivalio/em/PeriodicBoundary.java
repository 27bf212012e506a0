/*
 * Sets up periodic boundary conditions between pairs of boundary groups that share a pair index.
 * setVarData runs first. It groups the periodic boundaries of each index and splits them into two
 * coplanar groups. It stores each group's outward normal in pairVectors, labels groups as source
 * (1) or destination (2) in srcdst, and defines the local boundary coordinates bnd1 and bnd2.
 * addPeriodicCoupling then builds an extrusion coupling that maps each dependent variable from
 * source to destination boundaries through those coordinates, rotating vector components when the
 * two groups are not parallel. setConstraints uses the mapped _per variables to tie destination
 * values to source values, with a sign chosen by the periodicity type.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplEquAssignOrZero;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.ExtrElemCpl;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VariableExpressionArray;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.geom.GeomInfo;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.view.GeomAdj;

import java.util.ArrayList;
import java.util.HashMap;

public class PeriodicBoundary extends FloatingPotential {
    /**
     * Per pair index, the outward unit normals of the first and second parallel boundary group
     * (slots 0 and 1), each a 3-vector; a zero vector marks a group whose normal could not be
     * found. Filled by checkParallelPairs during setVarData and read by transformVector, so
     * addPeriodicCoupling must run after setVarData.
     */
    private double[][][] pairVectors;

    public PeriodicBoundary(Fem fem, ApplMode mode) {
        super(fem, mode);
    }

    /**
     * Writes a constraint expression into constr, and its test-function form into constrf, for
     * each active boundary group whose srcdst is 2. Coefficients that arrive empty are first
     * padded per group with the constraint default and an empty value, which other groups keep.
     */
    public void setConstraints(FemEqu femEqu, ApplEqu applEqu) {
        Coeff constr = femEqu.get("constr");
        Coeff constrf = femEqu.get("constrf");
        Coeff perType = applEqu.get("pertype");
        Coeff srcDst = applEqu.get("srcdst");
        Coeff index = applEqu.get("index");
        String[] dims = applEqu.dimCompute();
        VectorVariable dimVector = new VectorVariable(dims);
        boolean fillConstr = constr.length() == 0;
        boolean fillConstrf = constrf.length() == 0;
        for (int bnd = 0; bnd < applEqu.length(); ++bnd) {
            if (fillConstr) {
                constr.set(bnd, constr.getDefault());
            }

            if (fillConstrf) {
                constrf.set(bnd, new CoeffValue(new String[0]));
            }

            VariableExpression expression = new VariableExpression(this.mode, new ApplEquAssignOrZero(applEqu, bnd), dims.length);
            // Only destinations are constrained; sources supply their values through the coupling
            // variables named after each dim plus _per and the pair index, defined in
            // addPeriodicCoupling.
            if (this.isActive(applEqu, bnd) && srcDst.get(bnd).getInt() == 2) {
                String pairIndex = index.get(bnd).getPlain(0, 0);
                VectorVariable periodicVector = new VectorVariable(this.mode, FlApiUtil.addString("", dims, "_per" + pairIndex));
                // (sym) builds each dim minus its mapped source value, so the destination equals
                // the source; (antisym) builds dim plus the mapped value, so the destination is
                // its negative.
                if (perType.get(bnd).get().equals("(sym)")) {
                    expression.appendVector(dimVector).append("-").appendVector(periodicVector);
                } else if (perType.get(bnd).get().equals("(antisym)")) {
                    expression.appendVector(dimVector).append("+").appendVector(periodicVector).toArray();
                }

                constr.set(bnd, new CoeffValue(expression.toArray()));
                constrf.set(bnd, new CoeffValue(FlApiUtil.vecCompFunc("test", expression.toArray())));
            }
        }

    }

    /**
     * Builds one extrusion coupling that carries every dependent variable from the source group to
     * the destination group of each periodic pair, then appends the inherited intBnd and that
     * coupling to couplings. Relies on srcdst, bnd1, bnd2 and pairVectors set by setVarData. With
     * useVecPos the boundary equation must be a VectorEqu, and the dims at its vector positions
     * are rotated between non-parallel groups.
     */
    public void addPeriodicCoupling(ArrayList couplings, boolean useVecPos) {
        int sDimMax = this.mode.getSDimMax();
        ApplEqu bndEqu = this.mode.getEqu(sDimMax - 1);
        int[] vecPos = new int[0];
        if (useVecPos) {
            vecPos = ((VectorEqu)bndEqu).getVecPosInDim();
        }

        String[] sDims = this.fem.getSDim().sDimCompute();
        String[] names = this.getNames();
        String referenceTag = this.fem.getReferenceTag();
        Coeff type = this.getTypeCoeff(bndEqu);
        Coeff srcDst = bndEqu.get("srcdst");
        Coeff index = bndEqu.get("index");
        ExtrElemCpl cpl = new ExtrElemCpl();
        Equ srcEqu = new CplEqu(sDimMax - 1);
        Equ dstEqu = new CplEqu(sDimMax - 1);
        HashMap transTypes = new HashMap();
        String[] dims = bndEqu.dimCompute();
        // Mapping coordinates shared by both sides of a pair: points are identified by their bnd1
        // and bnd2 values, with the third coordinate fixed at 0.
        String[] bndExprs = new String[]{this.mode.getAssign("bnd1"), this.mode.getAssign("bnd2"), "0"};
        this.setupSources(bndEqu);

        for (int pair = 0; pair < names.length; ++pair) {
            // Masks over the equation groups of this pair, split by srcdst: 1 marks a source, any
            // other value a destination.
            boolean[] isSrc = new boolean[bndEqu.length()];
            boolean[] isDst = new boolean[bndEqu.length()];

            int j;
            int[] vecInd;
            for (j = 0; j < bndEqu.length(); ++j) {
                if (type.get(j).getPlain(0, 0).equals("periodic") && index.get(j).getPlain(0, 0).equals(names[pair])) {
                    if (srcDst.get(j).getInt() == 1) {
                        isSrc[j] = true;
                    } else {
                        isDst[j] = true;
                    }
                }
            }

            String[] transformed = null;
            // When vector components exist, the whole vector is rotated once per pair;
            // transformed[i] is the rotated expression of the dim at vecPos[i].
            if (vecPos.length > 0) {
                VectorVariable vecVariable = new VectorVariable(FlStringUtil.arrayInd(dims, vecPos));
                transformed = this.transformVector(vecVariable, pair, sDims.length).toArray();
            }

            for (j = 0; j < dims.length; ++j) {
                // One coupled variable per dim and pair, e.g. dim u with pair index 1 gives the
                // assigned name of u_per1; source and destination coefficients share this name so
                // the coupling pairs them.
                Coeff srcCoeff = new Coeff(this.mode.getAssign(dims[j] + "_per" + names[pair]), cpl.srcCoeffSpec());
                Coeff dstCoeff = new Coeff(srcCoeff.getName(), cpl.dstCoeffSpec());
                // Position of dim j within vecPos, empty when j is not a vector component.
                vecInd = FlArrayUtil.find(vecPos, j);
                transTypes.put(srcCoeff.getName(), "local");

                for (int bnd = 0; bnd < bndEqu.length(); ++bnd) {
                    // Every group starts with an empty source expression and a zero destination
                    // weight over the plain space coordinates; only this pair's groups are
                    // overwritten below, so other boundaries contribute nothing to this variable.
                    srcCoeff.set(bnd, new CoeffValue(new String[][]{{srcCoeff.getName()}, {""}, sDims}));
                    dstCoeff.set(bnd, new CoeffValue(new String[][]{{"0"}, sDims}));
                    // Scalar dims, or all dims when no rotation was computed, are copied
                    // unchanged.
                    if (isSrc[bnd] && (transformed == null || vecInd.length == 0)) {
                        srcCoeff.set(bnd, new CoeffValue(new String[][]{{srcCoeff.getName()}, {dims[j]}, bndExprs}));
                    } else if (isSrc[bnd]) {
                        // Vector components use the rotated expression; if simplification throws,
                        // the unsimplified string is used instead.
                        try {
                            srcCoeff.set(bnd, new CoeffValue(new String[][]{{srcCoeff.getName()}, {CoreUtil.simplify(transformed[vecInd[0]])}, bndExprs}));
                        } catch (FlException e) {
                            srcCoeff.set(bnd, new CoeffValue(new String[][]{{srcCoeff.getName()}, {transformed[vecInd[0]]}, bndExprs}));
                        }
                    } else if (isDst[bnd]) {
                        // A weight of 1 marks destination groups, where the mapped value is
                        // evaluated at the same bnd1 and bnd2.
                        dstCoeff.set(bnd, new CoeffValue(new String[][]{{"1"}, bndExprs}));
                    }
                }

                srcEqu.set(srcCoeff.getName(), srcCoeff);
                dstEqu.set(dstCoeff.getName(), dstCoeff);
            }

            // Arguments for the inherited defineCoeffs: the pair's origin components rsrc or rdst
            // plus Asrc or Adst, all suffixed with the pair index; the space coordinates are
            // scaled by the geometry-suffixed A variable and the last entry by 1.
            FlStringList srcArgs = new FlStringList((new VectorVariable("rsrc" + names[pair], sDims)).toArray());
            srcArgs.add("Asrc" + names[pair]);
            FlStringList dstArgs = new FlStringList((new VectorVariable("rdst" + names[pair], sDims)).toArray());
            dstArgs.add("Adst" + names[pair]);
            FlStringList srcScale = new FlStringList(FlApiUtil.addStringAfter(sDims, "/" + this.geomSuffix("Asrc" + names[pair])));
            srcScale.add("1");
            FlStringList dstScale = new FlStringList(FlApiUtil.addStringAfter(sDims, "/" + this.geomSuffix("Adst" + names[pair])));
            dstScale.add("1");
            this.defineCoeffs(this.mode, bndEqu, srcScale.toArray(), srcArgs.toArray(), isSrc, referenceTag);
            this.defineCoeffs(this.mode, bndEqu, dstScale.toArray(), dstArgs.toArray(), isDst, referenceTag);
        }

        // Both coupling equations take the group index of bndEqu as reordered by setVarData.
        couplings.add(this.intBnd);
        srcEqu.setInd(bndEqu.getInd());
        dstEqu.setInd(bndEqu.getInd());
        cpl.addSource(srcEqu, sDimMax);
        cpl.addDestination(this.fem.getGeomNumber(), dstEqu, sDimMax);
        cpl.setTransType(transTypes);
        couplings.add(cpl);
    }

    /**
     * Validates each periodic pair and splits its boundaries into two coplanar groups. Returns
     * null on success, else {{pair, code}, boundaries}: code 0 when the boundaries disagree on
     * chsrcdst, index or pertype, 1 when they span more than two planes, 2 when they all lie in
     * one plane. On success map 0 and map 5 get the source and destination groups, and
     * directions[pair] gets the two group normals.
     */
    public int[][] checkParallelPairs(ApplEqu equ, Fem fem, ApplMode mode, Coeff chSrcDst, Coeff index, Coeff perType, double[][][] directions) {
        GeomAdj adj = fem.getGeomInfo().getAdj();
        double[][] vtxCoord = fem.getGeomInfo().getVtxCoord();
        String[] names = this.getNames();
        HashMap srcMap = this.getMap(0);
        HashMap dstMap = this.getMap(5);
        int[] ind = equ.getInd();
        boolean[] usage = mode.getEqu(mode.getSDimMax()).getUsage();

        for (int pair = 0; pair < names.length; ++pair) {
            int[] bnds = ((FlIntList)srcMap.get(names[pair])).toArray();
            // The first boundary's settings are the reference that every other boundary of the
            // pair must match.
            boolean isSrc = chSrcDst.get(ind[bnds[0]]).getInt() == 1;
            String pairType = perType.get(ind[bnds[0]]).getPlain(0, 0);

            for (int k = 1; k < bnds.length; ++k) {
                // The XOR is true when boundary k's chsrcdst==1 state differs from the first
                // boundary's.
                if ((isSrc ^ chSrcDst.get(ind[bnds[k]]).getInt() == 1) != false) {
                    return new int[][]{{pair, 0}, bnds};
                }

                if (!index.get(ind[bnds[k]]).getPlain(0, 0).equals(names[pair])) {
                    return new int[][]{{pair, 0}, bnds};
                }

                if (!perType.get(ind[bnds[k]]).getPlain(0, 0).equals(pairType)) {
                    return new int[][]{{pair, 0}, bnds};
                }
            }

            FlIntList remaining = new FlIntList();
            FlIntList firstGroup = new FlIntList();
            FlIntList secondGroup = new FlIntList();
            // The first pass keeps boundaries coplanar with the first one and the second pass
            // splits the rest; remaining.toArray() is evaluated before the call clears remaining,
            // so passing it again as the output list does not lose the input.
            directions[pair][0] = findParallelBnds(adj, vtxCoord, bnds, firstGroup, remaining, usage);
            directions[pair][1] = findParallelBnds(adj, vtxCoord, remaining.toArray(), secondGroup, remaining, usage);
            if (remaining.size() > 0) {
                return new int[][]{{pair, 1}, bnds};
            }

            if (secondGroup.size() == 0) {
                return new int[][]{{pair, 2}, bnds};
            }

            // When the reference boundary's chsrcdst is 1, the second group becomes the source and
            // the first the destination; otherwise the roles swap.
            srcMap.put(names[pair], isSrc ? secondGroup : firstGroup);
            dstMap.put(names[pair], isSrc ? firstGroup : secondGroup);
        }

        return null;
    }

    /**
     * Splits bnds into boundaries lying in one plane (parallel) and the rest (other), clearing
     * both lists first, and returns that plane's outward unit normal as a 3-vector, or zeros when
     * none was found. The plane is fixed by the first boundary's first vertex (origin), an edge
     * direction and the first later vertex not collinear with that edge. Each later unchecked
     * vertex must then satisfy |normal·dir| <= 1e-4, with dir its unit direction from the origin.
     */
    public static double[] findParallelBnds(GeomAdj adj, double[][] coords, int[] bnds, FlIntList parallel, FlIntList other, boolean[] usage) {
        parallel.clear();
        other.clear();
        int sDim = coords.length;
        if (sDim == 2) {
            // 2D coordinates get a zero z row so the cross products below work in 3D.
            coords = new double[][]{coords[0], coords[1], new double[coords[0].length]};
        }

        // In 2D a boundary is an edge, so the z axis serves as the edge direction and its cross
        // product with the edge gives an in-plane normal; e.g. an edge from (0,0) to (1,0) yields
        // a normal along ±y.
        double[] edgeDir = sDim == 2 ? new double[]{0.0D, 0.0D, 1.0D} : null;
        double[] origin = null;
        double[] normal = null;
        FlIntList visited = new FlIntList();

        for (int i = 0; i < bnds.length; ++i) {
            int[] vertices = adj.getAdjacent(sDim - 1, 0, bnds[i]);
            if (origin == null) {
                origin = FlArrayUtil.transpose(coords)[vertices[0]];
                visited.add(vertices[0]);
            }

            if (edgeDir == null) {
                double[] edge = FlArrayUtil.add(FlArrayUtil.transpose(coords)[vertices[1]], FlArrayUtil.negate(origin));
                // In 3D the direction from the first to the second vertex of the first boundary is
                // the reference edge.
                edgeDir = FlArrayUtil.mul(edge, 1.0D / FlArrayUtil.norm(edge));
                visited.add(vertices[1]);
            }

            boolean isParallel = true;

            for (int k = 0; k < vertices.length; ++k) {
                if (!visited.contains(vertices[k])) {
                    double[] dir = FlArrayUtil.add(FlArrayUtil.transpose(coords)[vertices[k]], FlArrayUtil.negate(origin));
                    dir = FlArrayUtil.mul(dir, 1.0D / FlArrayUtil.norm(dir));
                    if (normal == null) {
                        double[] crossProd = new double[3];
                        FlArrayUtil.cross(edgeDir, dir, crossProd, false);
                        double norm = FlArrayUtil.norm(crossProd);
                        // A cross product norm of at most 1e-4 means the vertex is nearly
                        // collinear with the edge and cannot fix a plane, so normal stays null and
                        // the next vertex is tried.
                        if (norm > 1.0E-4D) {
                            normal = setOutDirection(adj, coords, FlArrayUtil.mul(crossProd, 1.0D / norm), bnds[i], sDim, usage);
                        } else {
                            normal = null;
                        }

                        visited.add(vertices[k]);
                    } else if (Math.abs(FlArrayUtil.dot(normal, dir)) > 1.0E-4D) {
                        isParallel = false;
                    } else {
                        visited.add(vertices[k]);
                    }
                }
            }

            if (isParallel) {
                parallel.add(bnds[i]);
            } else {
                other.add(bnds[i]);
            }
        }

        if (normal == null) {
            normal = new double[3];
        }

        return normal;
    }

    /**
     * Returns normal or its negation, using the first adjacent domain, or the second when there
     * are two and the first is not in use per usage. The centroid of that domain's vertices minus
     * the boundary's first vertex gives a vector into the domain, which the returned normal
     * opposes.
     */
    public static double[] setOutDirection(GeomAdj adj, double[][] coords, double[] normal, int bnd, int sDim, boolean[] usage) {
        int[] vertices = adj.getAdjacent(sDim - 1, 0, bnd);
        double[] origin = FlArrayUtil.transpose(coords)[vertices[0]];
        int[] domains = adj.getAdjacent(sDim - 1, sDim, bnd);
        if (domains.length > 1 && !usage[domains[0]]) {
            domains[0] = domains[1];
        }

        int[] domainVertices = adj.getAdjacent(sDim, 0, domains[0]);
        double[] toCenter = new double[3];

        for (int k = 0; k < sDim; ++k) {
            toCenter[k] = FlArrayUtil.sum(FlArrayUtil.arrayInd(coords[k], domainVertices)) / (double)domainVertices.length - origin[k];
        }

        // Flip the normal so that it points away from the adjacent active domain
        return FlArrayUtil.dot(normal, toCenter) < 0.0D ? normal : FlArrayUtil.negate(normal);
    }

    /**
     * Returns as strings the coordinates of one corner of the boundary group bnds: in 3D the first
     * vertex of the first exterior edge, in 2D the first exterior entity used directly as a
     * vertex. setVarData passes the source group, so both sides of a pair aim at the same point.
     */
    public String[] getPairCoords(GeomAdj adj, GeomInfo info, ApplEqu equ, int sDim, int pair, int[] bnds) {
        String[] coords = new String[sDim];
        FlIntList exterior = Em_Util.portExterior(bnds, adj, sDim);
        int vertex;
        if (sDim == 3) {
            vertex = adj.getAdjacent(1, 0, exterior.get(0))[0];
        } else {
            vertex = exterior.get(0);
        }

        double[][] vtxCoord = info.getVtxCoord();

        for (int k = 0; k < sDim; ++k) {
            coords[k] = Double.toString(vtxCoord[k][vertex]);
        }

        return coords;
    }

    /**
     * Classifies periodic boundaries by index, validates and splits each pair, and reports
     * problems through raiseError. It then merges the group index with one source/destination
     * labelling per pair, and defines bnd1, bnd2 and, when kper exists, the kper vector. Returns
     * early without variables when no periodic boundary is found.
     */
    public void setVarData(VarData varData) throws FlException {
        int sDimMax = this.mode.getSDimMax();
        int nsDims = this.mode.getNSDims();
        ApplEqu bndEqu = varData.getEqu(sDimMax - 1);
        GeomInfo geomInfo = this.fem.getGeomInfo();
        GeomAdj adj = geomInfo.getAdj();
        Coeff chSrcDst = bndEqu.get("chsrcdst");
        Coeff srcDst = bndEqu.get("srcdst");
        Coeff type = this.getTypeCoeff(bndEqu);
        Coeff perType = bndEqu.get("pertype");
        Coeff index = bndEqu.get("index");
        String[] sDims = this.fem.getSDim().sDimCompute();
        String[] geomSDims = FlApiUtil.addStringAfter(sDims, "_g" + (this.fem.getGeomNumber() + 1));
        this.classifyPorts(bndEqu, false, "index", "periodic");
        String[] names = this.getNames();
        if (names.length == 0) {
            return;
        }
        // Allocated here, before checkParallelPairs fills it; transformVector reads it later.
        this.pairVectors = new double[names.length][2][3];
        int[][] error = this.checkParallelPairs(bndEqu, this.fem, this.mode, chSrcDst, index, perType, this.pairVectors);
        if (error != null) {
            String message;
            if (error[0][1] == 0) {
                message = "The_periodic_condition_does_not_have_unique_settings";
            } else if (error[0][1] == 1) {
                message = "More_than_two_groups_of_parallel_boundaries_could_be_found";
            } else {
                message = "A_Periodic_condition_needs_two_groups_of_parallel_boundaries";
            }

            this.raiseError(message, new String[]{"Periodic_pair_index"}, new String[]{names[error[0][0]]}, error[1]);
            // After an error, addName's result replaces names; error stays non-null, so the loop
            // below builds no coordinate expressions.
            names = this.addName(names[error[0][0]]);
        }

        HashMap srcMap = this.getMap(0);
        HashMap dstMap = this.getMap(5);
        // Row 0 is the current group index; row pair+1 labels that pair's source boundaries 1 and
        // destination boundaries 2, with every other entry left at 0.
        int[][] inds = new int[1 + names.length][bndEqu.getInd().length];
        inds[0] = bndEqu.getInd();

        for (int pair = 0; pair < names.length; ++pair) {
            int[] srcBnds = ((FlIntList)srcMap.get(names[pair])).toArray();
            if (!dstMap.containsKey(names[pair])) {
                this.raiseError("A_Periodic_condition_needs_two_groups_of_parallel_boundaries", new String[]{"Periodic_pair_index"}, new String[]{names[pair]}, srcBnds);
                names = this.addName(names[pair]);
            } else {
                int[] dstBnds = ((FlIntList)dstMap.get(names[pair])).toArray();
                FlArrayUtil.setInd(inds[pair + 1], srcBnds, 1);
                FlArrayUtil.setInd(inds[pair + 1], dstBnds, 2);
            }
        }

        // merged[0] becomes the group index, merged[1] the reordering applied to the equation and
        // to varData, and merged[2+pair] holds the 1/2 label of each group for that pair.
        int[][] merged = Equ.mergeInds(inds);
        bndEqu.setInd(merged[0]);
        bndEqu.reorder(merged[1]);
        varData.reorder(sDimMax - 1, merged[1]);
        VariableExpressionArray[] bndExprs = new VariableExpressionArray[]{new VariableExpressionArray(this.mode, bndEqu.length()), new VariableExpressionArray(this.mode, bndEqu.length())};
        VectorVariable position = new VectorVariable(sDims);
        VectorVariable normal = new VectorVariable(this.mode, "n", sDims);

        for (int bnd = 0; bnd < bndEqu.length(); ++bnd) {
            if (type.get(bnd).getPlain(0, 0).equals("periodic")) {
                String pairIndex = index.get(bnd).getPlain(0, 0);
                int pairPos = FlStringUtil.indexOf(names, pairIndex);
                if (pairPos >= 0 && error == null) {
                    boolean isSrc = merged[2 + pairPos][bnd] == 1;
                    // The label is stored in srcdst, which addPeriodicCoupling and setConstraints
                    // read.
                    srcDst.get(bnd).setInt(merged[2 + pairPos][bnd]);
                    VectorVariable origin = new VectorVariable(this.mode, "r" + (isSrc ? "src" : "dst") + pairIndex, geomSDims);
                    // Unit direction from the pair's source origin to a corner of the source
                    // group; destination boundaries rotate it by the angle between the two group
                    // normals so both sides get matching axes.
                    VectorVariable direction = (new VectorVariable(this.getPairCoords(adj, geomInfo, bndEqu, nsDims, pairPos, ((FlIntList)srcMap.get(pairIndex)).toArray()))).minus(new VectorVariable(this.mode, "rsrc" + pairIndex, geomSDims)).normalize();
                    if (!isSrc) {
                        direction = this.transformVector(direction, pairPos, nsDims);
                    }

                    // bnd1 is the distance along that direction from the side's own origin, rsrc
                    // or rdst.
                    bndExprs[0].get(bnd).append(direction.dot(position.minus(origin)));
                    if (nsDims == 3) {
                        if (isSrc) {
                            // In 3D bnd2 is measured along n×direction; the minus on destination
                            // boundaries keeps both faces in agreement when n points opposite ways
                            // on them, such as (1,0,0) and (-1,0,0). In 2D bnd2 is 0.
                            bndExprs[1].get(bnd).append(normal.cross(direction).dot(position.minus(origin)));
                        } else {
                            bndExprs[1].get(bnd).append("-").append(normal.cross(direction).dot(position.minus(origin)));
                        }
                    } else {
                        bndExprs[1].get(bnd).append("0");
                    }
                }
            }
        }

        if (names.length > 0) {
            varData.addVar("bnd1", sDimMax - 1, "#", bndExprs[0].toArray());
            varData.addVar("bnd2", sDimMax - 1, "#", bndExprs[1].toArray());
            if (bndEqu.get("kper") != null) {
                varData.addVector("kper", sDimMax - 1, "k-vector_for_Floquet_periodicity");
            }
        }

    }

    /**
     * Returns the coefficient named type, or, when the equation has none, the one named by the
     * mode's getBndType; in that case the mode must be an AcdcApplMode or the cast throws.
     */
    public Coeff getTypeCoeff(ApplEqu equ) {
        Coeff type = equ.get("type");
        if (type == null) {
            type = equ.get(((AcdcApplMode)this.mode).getBndType());
        }

        return type;
    }

    // Rotates the vector about the axis between the two boundary normals of the pair
    private VectorVariable transformVector(VectorVariable vector, int pair, int nsDims) {
        // Rodrigues rotation taking the first group normal onto the negated second normal: axis is
        // their cross product, sin its length and cos their dot product. E.g. outward normals
        // (1,0,0) and (-1,0,0) give sin 0, so the vector is returned unchanged; normals (1,0,0)
        // and (0,1,0) give sin 1 and cos 0, a quarter turn.
        double[] axis = new double[3];
        FlArrayUtil.cross(this.pairVectors[pair][0], FlArrayUtil.negate(this.pairVectors[pair][1]), axis, false);
        double sin = FlArrayUtil.norm(axis);
        if (sin > 1.0E-4D) {
            VectorVariable unitAxis = new VectorVariable(FlStringUtil.valueOf(FlArrayUtil.mul(axis, 1.0D / sin)));
            String sinStr = Double.toString(sin);
            String cosStr = Double.toString(FlArrayUtil.dot(this.pairVectors[pair][0], FlArrayUtil.negate(this.pairVectors[pair][1])));
            VectorVariable vector3D = vector.to3D(this.mode);
            VectorVariable rotated = vector3D.mul(cosStr).plus(unitAxis.cross(vector3D).mul(sinStr)).plus(unitAxis.mul(unitAxis.dot(vector3D)).mul("1-" + cosStr));
            // 2D vectors are lifted to 3D for the rotation and projected back into the plane.
            return nsDims == 2 ? rotated.inPlaneVector(this.mode) : rotated;
        } else {
            return vector;
        }
    }
}
