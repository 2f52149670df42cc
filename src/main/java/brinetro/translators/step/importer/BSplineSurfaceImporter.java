/*
 * Converts a STEP B-spline surface into a triangle mesh. handleBSplineSurface reads the degrees
 * and control-point references from the B_SPLINE_SURFACE parameters, and the multiplicities and
 * knots from B_SPLINE_SURFACE_WITH_KNOTS. It also reads weights when the entity carries
 * RATIONAL_B_SPLINE_SURFACE. It then resolves the points, checks degrees and knot counts, expands
 * the knot vectors and samples the surface on a regular (u,v) grid through findSpan and
 * computeBasisFunctions. The sampled grid is turned into triangles in u-major order. A missing or
 * non-list parameter yields null, and inconsistent counts throw IllegalArgumentException.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BSplineSurfaceImporter {
    private BSplineSurfaceImporter() {} // Prevent instantiation

    /**
     * Parameter lists are positional: degrees at 0 and 1 and the point grid at 2, then
     * multiplicities for u and v, then knots for u and v.
     */
    public static ObjectInfo handleBSplineSurface(STEPEntity faceEntity,
                                                  STEPEntity surfaceEntity,
                                                  Map<String, STEPEntity> entities,
                                                  String name,
                                                  CoordinateSystem coords) {
        // Get B_SPLINE_SURFACE parameters
        List<Object> bSplineSurfaceParams = surfaceEntity.getParametersForType("B_SPLINE_SURFACE");
        if (bSplineSurfaceParams == null) return null;

        // Degrees arrive as numeric strings; a non-String value throws ClassCastException and a
        // non-numeric one throws NumberFormatException.
        int uDegree = Integer.parseInt((String) bSplineSurfaceParams.get(0));
        int vDegree = Integer.parseInt((String) bSplineSurfaceParams.get(1));
        List<Object> controlPointsListParam = bSplineSurfaceParams.get(2) instanceof List ?
            (List<Object>) bSplineSurfaceParams.get(2) : null;

        if (controlPointsListParam == null) return null;

        // Get B_SPLINE_SURFACE_WITH_KNOTS parameters
        List<Object> bSplineSurfaceWithKnotsParams = surfaceEntity.getParametersForType("B_SPLINE_SURFACE_WITH_KNOTS");
        if (bSplineSurfaceWithKnotsParams == null) return null;

        List<Object> uMultiplicitiesParam = bSplineSurfaceWithKnotsParams.get(0) instanceof List ?
            (List<Object>) bSplineSurfaceWithKnotsParams.get(0) : null;
        List<Object> vMultiplicitiesParam = bSplineSurfaceWithKnotsParams.get(1) instanceof List ?
            (List<Object>) bSplineSurfaceWithKnotsParams.get(1) : null;
        List<Object> uKnotsParam = bSplineSurfaceWithKnotsParams.get(2) instanceof List ?
            (List<Object>) bSplineSurfaceWithKnotsParams.get(2) : null;
        List<Object> vKnotsParam = bSplineSurfaceWithKnotsParams.get(3) instanceof List ?
            (List<Object>) bSplineSurfaceWithKnotsParams.get(3) : null;

        if (uMultiplicitiesParam == null || vMultiplicitiesParam == null ||
            uKnotsParam == null || vKnotsParam == null) return null;

        // Check if the surface type is RATIONAL_B_SPLINE_SURFACE
        boolean isRational = surfaceEntity.getAllTypes().contains("RATIONAL_B_SPLINE_SURFACE");

        // Stays null for a non-rational surface, or when the rational parameters are absent, and
        // evaluation then uses weight 1 for every point.
        List<List<Double>> weightsData = null;
        if (isRational) {
            // Get RATIONAL_B_SPLINE_SURFACE parameters
            List<Object> rationalParams = surfaceEntity.getParametersForType("RATIONAL_B_SPLINE_SURFACE");
            if (rationalParams != null && rationalParams.size() > 0) {
                Object weightsDataParamObj = rationalParams.get(0);
                weightsData = processWeightsData(weightsDataParamObj);
            }
        }

        // Process control points
        List<List<Vec3>> controlPoints = processControlPoints(controlPointsListParam, entities, coords);

        if (controlPoints == null || controlPoints.isEmpty()) return null;

        int nCtrlPtsU = controlPoints.size();
        // The V count is taken from the first row, because processControlPoints rejects rows of
        // differing raw length.
        int nCtrlPtsV = controlPoints.get(0).size();

        // Degree check
        if (uDegree < 0 || uDegree >= nCtrlPtsU)
            throw new IllegalArgumentException("Invalid U degree");
        // A degree must be below the point count in its direction, so degree 3 needs at least 4
        // control points.
        if (vDegree < 0 || vDegree >= nCtrlPtsV)
            throw new IllegalArgumentException("Invalid V degree");

        // Number of knots check
        if (countKnots(uKnotsParam, uMultiplicitiesParam) != (long) nCtrlPtsU + uDegree + 1)
            throw new IllegalArgumentException("Invalid U knot vector length");
        // The expanded knot count must equal points + degree + 1. For example, 4 points of degree
        // 3 need 8 knots, such as knots (0,1) with multiplicities (4,4). The sum is compared as a
        // long, so large multiplicities cannot wrap.
        if (countKnots(vKnotsParam, vMultiplicitiesParam) != (long) nCtrlPtsV + vDegree + 1)
            throw new IllegalArgumentException("Invalid V knot vector length");

        // Process knot vectors
        double[] uKnotsArray = generateFullKnotVector(uKnotsParam, uMultiplicitiesParam);
        // Expansion runs only after the counts have been validated, so each array has exactly
        // points + degree + 1 entries.
        double[] vKnotsArray = generateFullKnotVector(vKnotsParam, vMultiplicitiesParam);

        // Meshing parameters
        int numEvalPointsU = Math.max(10, uDegree * 3);
        // Uses at least 10 samples per direction, or 3 per degree once the degree exceeds 3, so
        // degree 5 gives 15. Having at least two samples also keeps the step divisor in evaluation
        // nonzero.
        int numEvalPointsV = Math.max(10, vDegree * 3);

        // Evaluate B-spline surface
        List<Vec3> surfacePoints = evaluateBSplineSurface(controlPoints, weightsData, uKnotsArray, vKnotsArray,
                                                          uDegree, vDegree, isRational, numEvalPointsU, numEvalPointsV);

        // Generate mesh
        ObjectInfo info = createMeshFromSurfacePoints(surfacePoints, name, coords, numEvalPointsU, numEvalPointsV);
        return info;
    }

    // Count the knots of the full knot vector from their multiplicities
    private static long countKnots(List<Object> knotsParam, List<Object> multiplicitiesParam) {
        // Multiplicities pair with knots by index, so a multiplicity list shorter than the knot
        // list throws IndexOutOfBoundsException. A negative multiplicity is rejected here, before
        // expansion could treat it as zero.
        long count = 0;
        for (int i = 0; i < knotsParam.size(); i++) {
            int mult = Integer.parseInt((String) multiplicitiesParam.get(i));
            if (mult < 0)
                throw new IllegalArgumentException("Invalid knot multiplicity");
            count += mult;
        }
        return count;
    }

    // Generate full knot vector by expanding knots with their multiplicities
    private static double[] generateFullKnotVector(List<Object> knotsParam, List<Object> multiplicitiesParam) {
        // Each knot is repeated by its multiplicity; knots (0, 0.5, 1) with multiplicities (3,1,3)
        // give (0,0,0,0.5,1,1,1).
        List<Double> knotVector = new ArrayList<>();
        for (int i = 0; i < knotsParam.size(); i++) {
            double knot = Double.parseDouble((String) knotsParam.get(i));
            int mult = Integer.parseInt((String) multiplicitiesParam.get(i));
            for (int j = 0; j < mult; j++) {
                knotVector.add(knot);
            }
        }
        return knotVector.stream().mapToDouble(Double::doubleValue).toArray();
    }

    // Process control points from STEP parameters
    private static List<List<Vec3>> processControlPoints(List<Object> controlPointsListParam, Map<String, STEPEntity> entities, CoordinateSystem coords) {
        // Outer rows are indexed by u and inner entries by v, matching
        // controlPoints.get(indexU).get(indexV) during evaluation. The value -1 marks that no row
        // has been seen yet.
        List<List<Vec3>> controlPoints = new ArrayList<>();
        int numControlPointsV = -1;
        for (Object rowObj : controlPointsListParam) {
            if (!(rowObj instanceof List)) continue;
            List<Object> rowList = (List<Object>) rowObj;
            if (numControlPointsV == -1) {
                numControlPointsV = rowList.size();
            } else if (numControlPointsV != rowList.size()) {
                throw new IllegalArgumentException("Inconsistent number of control points in V direction");
            }
            List<Vec3> rowPoints = new ArrayList<>();
            for (Object pointRefObj : rowList) {
                // Non-string references, unresolved references, entities that are not
                // CARTESIAN_POINT and coordinate lists shorter than 3 are skipped without error,
                // so a row can end up shorter than its raw size.
                if (!(pointRefObj instanceof String)) continue;
                String pointRef = (String) pointRefObj;
                STEPEntity pointEntity = entities.get(pointRef);
                if (pointEntity != null && "CARTESIAN_POINT".equals(pointEntity.getType())) {
                    // Coordinates come from parameter index 1, and only the first three values are
                    // used.
                    List<Object> coordinateList = pointEntity.getListParameter(1);
                    if (coordinateList != null && coordinateList.size() >= 3) {
                        double x = Double.parseDouble((String) coordinateList.get(0));
                        double y = Double.parseDouble((String) coordinateList.get(1));
                        double z = Double.parseDouble((String) coordinateList.get(2));
                        Vec3 point = new Vec3(x, y, z);
                        // When a coordinate system is given, the mesh is placed at it, so points
                        // are mapped from world space into its local space.
                        if (coords != null) {
                            point = coords.toLocal().times(point);
                        }
                        rowPoints.add(point);
                    }
                }
            }
            controlPoints.add(rowPoints);
        }
        return controlPoints;
    }

    // Process weights data from RATIONAL_B_SPLINE_SURFACE
    private static List<List<Double>> processWeightsData(Object weightsDataParamObj) {
        // A non-list value yields null. Non-list rows and non-string entries are skipped, so the
        // weight grid follows the same u-then-v layout as the control points.
        if (!(weightsDataParamObj instanceof List)) return null;
        List<Object> weightsDataParam = (List<Object>) weightsDataParamObj;
        List<List<Double>> weightsData = new ArrayList<>();
        for (Object rowObj : weightsDataParam) {
            if (!(rowObj instanceof List)) continue;
            List<Object> rowList = (List<Object>) rowObj;
            List<Double> rowWeights = new ArrayList<>();
            for (Object weightObj : rowList) {
                if (!(weightObj instanceof String)) continue;
                String weightStr = (String) weightObj;
                double weight = Double.parseDouble(weightStr);
                rowWeights.add(weight);
            }
            weightsData.add(rowWeights);
        }
        return weightsData;
    }

    // Evaluate B-spline surface on a regular parameter grid using its basis functions
    private static List<Vec3> evaluateBSplineSurface(List<List<Vec3>> controlPoints, List<List<Double>> weightsData,
                                                     double[] uKnotsArray, double[] vKnotsArray, int uDegree, int vDegree,
                                                     boolean isRational, int numEvalPointsU, int numEvalPointsV) {
        // The point grid is assumed to be non-empty, which the caller checks before calling.
        int nCtrlPtsU = controlPoints.size();
        int nCtrlPtsV = controlPoints.get(0).size();

        List<Vec3> surfacePoints = new ArrayList<>();

        // Define parametric range
        double uStart = uKnotsArray[uDegree];
        // The valid domain runs from U[p] to U[length-p-1]. For the knots (0,0,0,0,1,1,1,1) with
        // p=3, this is U[3]=0 to U[4]=1.
        double uEnd = uKnotsArray[uKnotsArray.length - uDegree - 1];
        double vStart = vKnotsArray[vDegree];
        double vEnd = vKnotsArray[vKnotsArray.length - vDegree - 1];

        for (int ui = 0; ui < numEvalPointsU; ui++) {
            // Samples are evenly spaced and include both ends. With 10 samples, ui=9 gives exactly
            // uEnd.
            double u = uStart + (double) ui / (numEvalPointsU - 1) * (uEnd - uStart);

            // n is the index of the last control point, so the span is clamped to at most that
            // index.
            int spanU = findSpan(nCtrlPtsU - 1, uDegree, u, uKnotsArray);
            double[] Nu = computeBasisFunctions(spanU, u, uDegree, uKnotsArray);

            for (int vi = 0; vi < numEvalPointsV; vi++) {
                double v = vStart + (double) vi / (numEvalPointsV - 1) * (vEnd - vStart);

                int spanV = findSpan(nCtrlPtsV - 1, vDegree, v, vKnotsArray);
                double[] Nv = computeBasisFunctions(spanV, v, vDegree, vKnotsArray);

                Vec3 numerator = new Vec3(0, 0, 0);
                double denominator = 0.0;

                // In a span only p+1 basis functions are nonzero, so only control points spanU-p
                // through spanU (and likewise for v) contribute.
                for (int l = 0; l <= vDegree; l++) {
                    double Nv_l = Nv[l];
                    int indexV = spanV - vDegree + l;

                    for (int k = 0; k <= uDegree; k++) {
                        double Nu_k = Nu[k];
                        int indexU = spanU - uDegree + k;

                        Vec3 Pkl = controlPoints.get(indexU).get(indexV);

                        double weight = 1.0;
                        if (isRational && weightsData != null) {
                            weight = weightsData.get(indexU).get(indexV);
                        }

                        double basis = Nu_k * Nv_l * weight;

                        numerator = numerator.plus(Pkl.times(basis));
                        denominator += basis;
                    }
                }

                Vec3 S;
                // Rational points are divided by the weighted basis sum. Non-rational points use
                // the numerator directly, because their weights are all 1. A zero sum leaves the
                // point undivided.
                if (isRational && denominator != 0.0) {
                    S = numerator.times(1.0 / denominator);
                } else {
                    S = numerator;
                }

                // Points are appended u-major, so sample (ui, vi) sits at index ui*numEvalPointsV
                // + vi, which the mesh builder relies on.
                surfacePoints.add(S);
            }
        }
        return surfacePoints;
    }

    // Create mesh from evaluated surface points
    private static ObjectInfo createMeshFromSurfacePoints(List<Vec3> surfacePoints, String name, CoordinateSystem coords, int numEvalPointsU, int numEvalPointsV) {
        // Create triangle faces
        List<int[]> faceIndices = new ArrayList<>();
        // Each grid cell is split into two triangles, so a 10 by 10 grid yields 9*9*2 = 162 faces.
        // For numEvalPointsV = 10 and cell (0,0), the corners are v0=0, v1=10, v2=11 and v3=1.
        for (int i = 0; i < numEvalPointsU - 1; i++) {
            for (int j = 0; j < numEvalPointsV - 1; j++) {
                int v0 = i * numEvalPointsV + j;
                int v1 = (i + 1) * numEvalPointsV + j;
                int v2 = (i + 1) * numEvalPointsV + (j + 1);
                int v3 = i * numEvalPointsV + (j + 1);

                faceIndices.add(new int[]{v0, v1, v2});
                faceIndices.add(new int[]{v0, v2, v3});
            }
        }

        // Create mesh
        if (!surfacePoints.isEmpty() && !faceIndices.isEmpty()) {
            // The mesh is placed with the same coords that processControlPoints used to map points
            // into local space.
            Vec3[] vertexArray = surfacePoints.toArray(new Vec3[0]);
            int[][] faceArray = faceIndices.toArray(new int[0][]);

            TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);
            return new ObjectInfo(mesh, coords, name);
        }
        return null;
    }

    // Find the knot span index
    private static int findSpan(int n, int p, double u, double[] U) {
        // Returns the span s with U[s] <= u < U[s+1]. u at or past U[n+1] clamps to n, so the
        // domain end still falls in the last nonzero span. Example: U=(0,0,0,0,0.5,1,1,1,1), n=4,
        // p=3, u=0.7 gives low=3, high=5, mid=4, and U[4]=0.5 <= 0.7 < U[5]=1, so the result is 4.
        if (u >= U[n + 1]) return n;
        if (u <= U[p]) return p;

        int low = p;
        int high = n + 1;
        int mid = (low + high) / 2;

        while (u < U[mid] || u >= U[mid + 1]) {
            if (u < U[mid])
                high = mid;
            else
                low = mid;
            mid = (low + high) / 2;
        }
        return mid;
    }

    // Compute the basis functions using the Cox-de Boor recursion formula
    private static double[] computeBasisFunctions(int i, double u, int p, double[] U) {
        // N[r] ends up holding basis function i-p+r at u, built up one degree per pass of j. left
        // and right cache distances to neighbouring knots so that each pass reuses the previous
        // one. Example with p=1, U[i]=0, U[i+1]=1, u=0.25: left[1]=0.25, right[1]=0.75, temp=1,
        // giving N=(0.75, 0.25).
        double[] N = new double[p + 1];
        double[] left = new double[p + 1];
        double[] right = new double[p + 1];

        N[0] = 1.0;
        for (int j = 1; j <= p; j++) {
            left[j] = u - U[i + 1 - j];
            right[j] = U[i + j] - u;
            double saved = 0.0;
            for (int r = 0; r < j; r++) {
                double temp = N[r] / (right[r + 1] + left[j - r]);
                N[r] = saved + right[r + 1] * temp;
                saved = left[j - r] * temp;
            }
            N[j] = saved;
        }
        return N;
    }
}
