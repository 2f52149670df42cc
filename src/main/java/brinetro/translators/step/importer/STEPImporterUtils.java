package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;
import brinetro.translators.step.model.GeometricEdge;
import brinetro.translators.step.model.LoopEdge;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class STEPImporterUtils {

    /**
     * Builds a placement from AXIS2_PLACEMENT_3D parameters 1 to 3: location, axis and reference
     * direction. An omitted ($) axis or reference direction takes its default; any other missing,
     * non-reference or short entry returns a default CoordinateSystem rather than null, so callers
     * cannot tell a failed lookup from an identity placement.
     * Non-numeric coordinates still throw NumberFormatException.
     */
    public static CoordinateSystem extractCoordinateSystem(STEPEntity axisPlacement, Map<String, STEPEntity> entities) {
        // Check if axisPlacement is null or not of type AXIS2_PLACEMENT_3D
        if (axisPlacement == null || !axisPlacement.getType().equals("AXIS2_PLACEMENT_3D")) {
            return new CoordinateSystem(); // Return default coordinate system
        }

        // Extract location reference (parameter 1)
        Object locationRefObj = axisPlacement.getParameter(1);
        // Extract axis reference (parameter 2)
        Object axisRefObj = axisPlacement.getParameter(2);
        // Extract ref_direction reference (parameter 3)
        Object refDirRefObj = axisPlacement.getParameter(3);

        if (!(locationRefObj instanceof String)) {
            return new CoordinateSystem();
        }

        if (!(axisRefObj instanceof String)) {
            return new CoordinateSystem();
        }

        if (!(refDirRefObj instanceof String)) {
            return new CoordinateSystem();
        }

        String locationRef = (String) locationRefObj;
        String axisRef = (String) axisRefObj;
        String refDirRef = (String) refDirRefObj;

        STEPEntity location = entities.get(locationRef);
        STEPEntity axis = entities.get(axisRef);
        STEPEntity refDir = entities.get(refDirRef);

        // The axis and the reference direction may be omitted ($): the axis is then +Z, and the
        // reference direction +X, or +Y for an axis along X.
        if (location == null || (axis == null && !"$".equals(axisRef)) || (refDir == null && !"$".equals(refDirRef))) {
            return new CoordinateSystem();
        }

        List<Object> coords = location.getListParameter(1);
        List<Object> axisDir = axis == null ? List.of("0", "0", "1") : axis.getListParameter(1);
        List<Object> refDirVec = refDir == null ? List.of("1", "0", "0") : refDir.getListParameter(1);

        if (coords == null || coords.size() < 3 ||
                axisDir == null || axisDir.size() < 3 ||
                refDirVec == null || refDirVec.size() < 3) {
            return new CoordinateSystem();
        }

        double x = Double.parseDouble((String) coords.get(0));
        double y = Double.parseDouble((String) coords.get(1));
        double z = Double.parseDouble((String) coords.get(2));
        Vec3 origin = new Vec3(x, y, z);

        double ax = Double.parseDouble((String) axisDir.get(0));
        double ay = Double.parseDouble((String) axisDir.get(1));
        double az = Double.parseDouble((String) axisDir.get(2));
        Vec3 zDir = new Vec3(ax, ay, az);

        double rx = Double.parseDouble((String) refDirVec.get(0));
        double ry = Double.parseDouble((String) refDirVec.get(1));
        double rz = Double.parseDouble((String) refDirVec.get(2));
        Vec3 xDir = new Vec3(rx, ry, rz);
        if (refDir == null && zDir.cross(xDir).length() == 0) {
            xDir = Vec3.vy();
        }

        // The constructor takes the local Y (up) direction, which is Z x X.
        return new CoordinateSystem(origin, zDir, zDir.cross(xDir));
    }

    /**
     * Processes an ORIENTED_EDGE entity for planar faces.
     *
     * @param orientedEdgeEntity The ORIENTED_EDGE entity to process.
     * @param entities           Collection of all parsed STEPEntity objects.
     * @param vertices           The shared list of vertices.
     * @param vertexIndexMap     Map to track unique vertex indices.
     * @return A LoopEdge containing the start and end vertex indices, or null if
     *         processing fails.
     */
    public static LoopEdge processOrientedEdge(STEPEntity orientedEdgeEntity, Map<String, STEPEntity> entities,
            List<Vec3> vertices, Map<String, Integer> vertexIndexMap) {
        // Parameter 3 contains the reference to the EDGE_CURVE entity
        Object edgeElementRefObj = orientedEdgeEntity.getParameter(3);
        if (!(edgeElementRefObj instanceof String)) {
            return null; // Reference is not a string; invalid data
        }
        String edgeElementRef = (String) edgeElementRefObj;

        // Resolve the reference to get the EDGE_CURVE entity
        STEPEntity edgeCurveEntity = entities.get(edgeElementRef);

        if (edgeCurveEntity == null || !"EDGE_CURVE".equals(edgeCurveEntity.getType())) {
            return null; // EDGE_CURVE entity not found or invalid type
        }

        // Extract the orientation from the ORIENTED_EDGE (parameter 4)
        String orientedEdgeOrientationStr = (String) orientedEdgeEntity.getParameter(4);
        boolean orientedEdgeOrientation = parseLogicalValue(orientedEdgeOrientationStr);

        // Extract the start and end vertex references from the EDGE_CURVE
        Object edgeStartRefObj = edgeCurveEntity.getParameter(1);
        Object edgeEndRefObj = edgeCurveEntity.getParameter(2);

        if (!(edgeStartRefObj instanceof String) || !(edgeEndRefObj instanceof String)) {
            return null; // References are not strings; invalid data
        }

        String edgeStartRef = (String) edgeStartRefObj;
        String edgeEndRef = (String) edgeEndRefObj;

        STEPEntity startVertexEntity = entities.get(edgeStartRef);
        STEPEntity endVertexEntity = entities.get(edgeEndRef);

        if (startVertexEntity == null || !"VERTEX_POINT".equals(startVertexEntity.getType()) ||
                endVertexEntity == null || !"VERTEX_POINT".equals(endVertexEntity.getType())) {
            return null; // VERTEX_POINT entities not found or invalid type
        }

        // Extract coordinates from the VERTEX_POINT entities
        Vec3 startPoint = getVertexPointCoordinates(startVertexEntity, entities);
        Vec3 endPoint = getVertexPointCoordinates(endVertexEntity, entities);

        if (startPoint == null || endPoint == null) {
            return null; // Failed to get coordinates
        }

        // Only the ORIENTED_EDGE orientation reverses the edge; the EDGE_CURVE same_sense
        // relates the curve to the edge and leaves its start and end as they are.
        boolean overallOrientation = orientedEdgeOrientation;

        // Add vertices to the shared list and get their indices
        int startIndex = addVertex(startPoint, vertices, vertexIndexMap);
        int endIndex = addVertex(endPoint, vertices, vertexIndexMap);

        // Create LoopEdge with correct orientation
        LoopEdge loopEdge = new LoopEdge();
        if (overallOrientation) {
            loopEdge.setStartIndex(startIndex);
            loopEdge.setEndIndex(endIndex);
        } else {
            loopEdge.setStartIndex(endIndex);
            loopEdge.setEndIndex(startIndex);
        }

        return loopEdge;
    }

    /**
     * Adds a vertex to the shared list and returns its index.
     * Ensures that duplicate vertices are not added.
     *
     * @param point          The vertex point to add.
     * @param vertices       The shared list of vertices.
     * @param vertexIndexMap Map to track unique vertex indices.
     * @return The index of the vertex in the list.
     */
    public static int addVertex(Vec3 point, List<Vec3> vertices, Map<String, Integer> vertexIndexMap) {
        // Deduplication uses the exact text of Vec3.toString, so points that differ only by
        // rounding noise become separate vertices. The map and list must only change together,
        // since each stored index is the list size at insertion.
        String key = point.toString(); // Use string representation as key
        if (vertexIndexMap.containsKey(key)) {
            return vertexIndexMap.get(key);
        } else {
            // For example, with 5 vertices present a new point gets index 5 and the list grows to
            // 6.
            int index = vertices.size();
            vertices.add(point);
            vertexIndexMap.put(key, index);
            return index;
        }
    }

    /**
     * Processes an ORIENTED_EDGE entity and extracts the corresponding
     * GeometricEdge.
     * Handles the orientation information accurately.
     *
     * @param orientedEdgeEntity The ORIENTED_EDGE entity to process.
     * @param entities           Collection of all parsed STEPEntity objects.
     * @return A GeometricEdge containing the start and end points, or null if
     *         processing fails.
     */
    public static GeometricEdge processOrientedEdge(STEPEntity orientedEdgeEntity, Map<String, STEPEntity> entities) {
        // Parameter 3 contains the reference to the EDGE_CURVE entity
        Object edgeElementRefObj = orientedEdgeEntity.getParameter(3);
        if (!(edgeElementRefObj instanceof String)) {
            return null; // Reference is not a string; invalid data
        }
        String edgeElementRef = (String) edgeElementRefObj;

        // Resolve the reference to get the EDGE_CURVE entity
        STEPEntity edgeCurveEntity = entities.get(edgeElementRef);

        if (edgeCurveEntity == null || !"EDGE_CURVE".equals(edgeCurveEntity.getType())) {
            return null; // EDGE_CURVE entity not found or invalid type
        }

        // Extract the orientation from the ORIENTED_EDGE (parameter 4)
        String orientedEdgeOrientationStr = (String) orientedEdgeEntity.getParameter(4);
        boolean orientedEdgeOrientation = parseLogicalValue(orientedEdgeOrientationStr);

        // Extract the start and end vertex references from the EDGE_CURVE
        Object edgeStartRefObj = edgeCurveEntity.getParameter(1);
        Object edgeEndRefObj = edgeCurveEntity.getParameter(2);

        if (!(edgeStartRefObj instanceof String) || !(edgeEndRefObj instanceof String)) {
            return null; // References are not strings; invalid data
        }

        String edgeStartRef = (String) edgeStartRefObj;
        String edgeEndRef = (String) edgeEndRefObj;

        STEPEntity startVertexEntity = entities.get(edgeStartRef);
        STEPEntity endVertexEntity = entities.get(edgeEndRef);

        if (startVertexEntity == null || !"VERTEX_POINT".equals(startVertexEntity.getType()) ||
                endVertexEntity == null || !"VERTEX_POINT".equals(endVertexEntity.getType())) {
            return null; // VERTEX_POINT entities not found or invalid type
        }

        // Extract coordinates from the VERTEX_POINT entities
        Vec3 startPoint = getVertexPointCoordinates(startVertexEntity, entities);
        Vec3 endPoint = getVertexPointCoordinates(endVertexEntity, entities);

        if (startPoint == null || endPoint == null) {
            return null; // Failed to get coordinates
        }

        // Same orientation rule as the LoopEdge overload: only the ORIENTED_EDGE reverses.
        boolean overallOrientation = orientedEdgeOrientation;

        // If the overall orientation is reversed, swap the start and end points
        if (!overallOrientation) {
            // Swap start and end points
            return new GeometricEdge(endPoint, startPoint);
        } else {
            return new GeometricEdge(startPoint, endPoint);
        }
    }

    /**
     * Parses a logical value from the STEP format.
     *
     * @param logicalValue The string representation of the logical value (e.g.,
     *                     '.T.', '.F.', '.U.').
     * @return True for '.T.', False for '.F.'.
     * @throws IllegalArgumentException if the logical value is not recognized.
     */
    public static boolean parseLogicalValue(String logicalValue) {
        // Matching ignores case, so .t. counts as true. A null argument matches neither branch and
        // reaches the throw.
        if (".T.".equalsIgnoreCase(logicalValue)) {
            return true;
        } else if (".F.".equalsIgnoreCase(logicalValue)) {
            return false;
        } else {
            // The .U. value also ends up here, and the methods in this class do not catch it.
            throw new IllegalArgumentException("Invalid logical value: " + logicalValue);
        }
    }

    /**
     * Retrieves the coordinates from a VERTEX_POINT entity.
     * The VERTEX_POINT entity contains a reference to a CARTESIAN_POINT entity,
     * which holds the actual coordinate data.
     *
     * @param vertexEntity The VERTEX_POINT entity.
     * @param entities     Collection of all parsed STEPEntity objects.
     * @return A Vec3 representing the vertex coordinates, or null if failed to
     *         retrieve.
     */
    public static Vec3 getVertexPointCoordinates(STEPEntity vertexEntity, Map<String, STEPEntity> entities) {
        // Parameter 1 of VERTEX_POINT contains the reference to the CARTESIAN_POINT
        // entity
        Object pointRefObj = vertexEntity.getParameter(1);
        if (!(pointRefObj instanceof String)) {
            return null; // Reference is not a string; invalid data
        }
        String pointRef = (String) pointRefObj;

        // Resolve the reference to get the CARTESIAN_POINT entity
        STEPEntity pointEntity = entities.get(pointRef);

        if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) {
            return null; // CARTESIAN_POINT entity not found or invalid type
        }

        // Extract coordinates from CARTESIAN_POINT entity (parameter 1 should be a list
        // of coordinates)
        List<Object> coords = pointEntity.getListParameter(1);
        // Only the first three entries are read and extra entries are ignored. Unlike
        // extractCartesianPoint, a non-numeric entry throws NumberFormatException rather than
        // returning null.
        if (coords == null || coords.size() < 3) {
            return null; // Coordinates not found or insufficient data
        }

        // Assuming 3D coordinates are stored as strings, convert them to double
        double x = Double.parseDouble((String) coords.get(0));
        double y = Double.parseDouble((String) coords.get(1));
        double z = Double.parseDouble((String) coords.get(2));

        return new Vec3(x, y, z);
    }

    /**
     * Samples the surface on a fixed 20 by 20 parameter grid and triangulates it. Degrees come
     * from parameters 1 and 2, control-point rows from 3, multiplicities from 8 and 9, and
     * distinct knots from 10 and 11. A missing list parameter throws instead of returning null.
     */
    public static ObjectInfo handleBSplineSurface(STEPEntity faceEntity, STEPEntity surfaceEntity,
            Map<String, STEPEntity> entities,
            List<Vec3> vertices, List<int[]> faceIndices,
            Map<String, Integer> vertexIndexMap, String name, CoordinateSystem coords) {

        // Extract degrees
        int uDegree = Integer.parseInt((String) surfaceEntity.getParameter(1));
        int vDegree = Integer.parseInt((String) surfaceEntity.getParameter(2));

        // Get control points list
        List<Object> controlPointsListParam = surfaceEntity.getListParameter(3);

        // Get knot multiplicities
        List<Object> uMultiplicitiesParam = surfaceEntity.getListParameter(8);
        List<Object> vMultiplicitiesParam = surfaceEntity.getListParameter(9);

        // Get knots
        List<Object> uKnotsParam = surfaceEntity.getListParameter(10);
        List<Object> vKnotsParam = surfaceEntity.getListParameter(11);

        // Expand knots with multiplicities
        List<Double> uKnotVector = new ArrayList<>();
        // Each distinct knot is repeated by its multiplicity. For example, knots (0, 1) with
        // multiplicities (4, 4) give [0,0,0,0,1,1,1,1], the clamped vector for degree 3 with 4
        // control points. The multiplicity list must be at least as long as the knot list.
        for (int i = 0; i < uKnotsParam.size(); i++) {
            double knot = Double.parseDouble((String) uKnotsParam.get(i));
            int mult = Integer.parseInt((String) uMultiplicitiesParam.get(i));
            for (int j = 0; j < mult; j++) {
                uKnotVector.add(knot);
            }
        }

        List<Double> vKnotVector = new ArrayList<>();
        for (int i = 0; i < vKnotsParam.size(); i++) {
            double knot = Double.parseDouble((String) vKnotsParam.get(i));
            int mult = Integer.parseInt((String) vMultiplicitiesParam.get(i));
            for (int j = 0; j < mult; j++) {
                vKnotVector.add(knot);
            }
        }

        // Convert knot vectors to arrays
        double[] uKnotsArray = uKnotVector.stream().mapToDouble(Double::doubleValue).toArray();
        double[] vKnotsArray = vKnotVector.stream().mapToDouble(Double::doubleValue).toArray();

        // Collect control points
        int numControlPointsU = controlPointsListParam.size();
        int numControlPointsV = -1;
        List<List<Vec3>> controlPoints = new ArrayList<>();

        for (int i = 0; i < numControlPointsU; i++) {
            Object rowObj = controlPointsListParam.get(i);
            if (rowObj instanceof List) {
                @SuppressWarnings("unchecked")
                List<Object> rowList = (List<Object>) rowObj;

                // The first list row fixes the V count, and later rows must match it. Rows that
                // are not lists are skipped and do not count toward U.
                if (numControlPointsV == -1) {
                    numControlPointsV = rowList.size();
                } else {
                    if (numControlPointsV != rowList.size()) {
                        throw new IllegalArgumentException("Inconsistent number of control points in V direction");
                    }
                }

                List<Vec3> rowPoints = new ArrayList<>();
                for (Object pointRefObj : rowList) {
                    // Unresolved or non-point references are skipped, so a row can hold fewer
                    // points than the count checked above.
                    if (!(pointRefObj instanceof String)) {
                        continue;
                    }
                    String pointRef = (String) pointRefObj;
                    STEPEntity pointEntity = entities.get(pointRef);
                    if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) {
                        continue;
                    }
                    // Extract coordinates from CARTESIAN_POINT
                    List<Object> coordinateList = pointEntity.getListParameter(1);
                    if (coordinateList != null && coordinateList.size() >= 3) {
                        double x = Double.parseDouble((String) coordinateList.get(0));
                        double y = Double.parseDouble((String) coordinateList.get(1));
                        double z = Double.parseDouble((String) coordinateList.get(2));
                        Vec3 point = new Vec3(x, y, z);
                        rowPoints.add(point);
                    }
                }
                controlPoints.add(rowPoints);
            }
        }

        int nCtrlPtsU = controlPoints.size();
        // Throws if no row was a list.
        int nCtrlPtsV = controlPoints.get(0).size();

        int p = uDegree;
        int q = vDegree;

        int numEvalPointsU = 20; // Adjust as needed
        int numEvalPointsV = 20;

        List<Vec3> surfacePoints = new ArrayList<>();

        // Ensure u and v are within the knot vector ranges
        double uStart = uKnotsArray[p];
        double uEnd = uKnotsArray[uKnotsArray.length - p - 1];
        double vStart = vKnotsArray[q];
        double vEnd = vKnotsArray[vKnotsArray.length - q - 1];

        // Evaluate the surface
        for (int ui = 0; ui < numEvalPointsU; ui++) {
            // ui=19 lands exactly on uEnd. findSpan maps that end value to the last span instead
            // of running past it.
            double u = uStart + (ui / (double) (numEvalPointsU - 1)) * (uEnd - uStart);
            double[] Nu = computeBasisFunctions(u, p, uKnotsArray, nCtrlPtsU);

            for (int vi = 0; vi < numEvalPointsV; vi++) {
                double v = vStart + (vi / (double) (numEvalPointsV - 1)) * (vEnd - vStart);
                double[] Nv = computeBasisFunctions(v, q, vKnotsArray, nCtrlPtsV);

                Vec3 S = new Vec3(0.0, 0.0, 0.0);

                // Every control point is summed, though only (p+1) by (q+1) coefficients are
                // nonzero.
                for (int k = 0; k < nCtrlPtsU; k++) {
                    for (int l = 0; l < nCtrlPtsV; l++) {
                        Vec3 Pkl = controlPoints.get(k).get(l);
                        double coeff = Nu[k] * Nv[l];
                        S = S.plus(Pkl.times(coeff));
                    }
                }
                surfacePoints.add(S);
            }
        }

        // Add surfacePoints to vertices and create faces
        int vertexOffset = vertices.size();
        vertices.addAll(surfacePoints);

        int numUPoints = numEvalPointsU;
        int numVPoints = numEvalPointsV;

        for (int i = 0; i < numUPoints - 1; i++) {
            for (int j = 0; j < numVPoints - 1; j++) {
                // Row-major grid: point (i, j) sits at offset + i*20 + j. Each cell splits into
                // two triangles that share the v0-v2 diagonal. With offset 0 the first cell gives
                // (0, 20, 21) and (0, 21, 1). The 400 points yield 19*19*2 = 722 triangles.
                int v0 = vertexOffset + i * numVPoints + j;
                int v1 = vertexOffset + (i + 1) * numVPoints + j;
                int v2 = vertexOffset + (i + 1) * numVPoints + (j + 1);
                int v3 = vertexOffset + i * numVPoints + (j + 1);

                faceIndices.add(new int[] { v0, v1, v2 });
                faceIndices.add(new int[] { v0, v2, v3 });
            }
        }

        // Check if vertices and faceIndices are not empty
        if (vertices.isEmpty() || faceIndices.isEmpty()) {
            return null; // Return null if there's no valid geometry
        }

        // Convert vertices and faceIndices to TriangleMesh and create ObjectInfo
        Vec3[] vertexArray = vertices.toArray(new Vec3[0]);
        int[][] faceArray = faceIndices.toArray(new int[0][]);

        TriangleMesh mesh = new TriangleMesh(vertexArray, faceArray);

        ObjectInfo info = new ObjectInfo(
                mesh,
                coords,
                name);

        return info;
    }

    // Helper methods for B-spline computations
    private static double[] computeBasisFunctions(double u, int p, double[] knots, int nCtrlPts) {
        // Spreads the p+1 nonzero basis values into an array over all control points, at positions
        // span-p through span. The rest stay zero.
        double[] N = new double[nCtrlPts];
        int span = findSpan(nCtrlPts - 1, p, u, knots);
        double[] basis = basisFuns(span, u, p, knots);
        int start = span - p;
        for (int i = 0; i <= p; i++) {
            N[start + i] = basis[i];
        }
        return N;
    }

    /**
     * Binary search for the span i with U[i] <= u < U[i+1], where n is the last control-point
     * index. A value at or beyond U[n+1] returns n and one at or before U[p] returns p, so the
     * domain end points stay inside valid spans. The loop needs a non-decreasing knot vector to
     * terminate.
     */
    private static int findSpan(int n, int p, double u, double[] U) {
        if (u >= U[n + 1]) {
            return n;
        }
        if (u <= U[p]) {
            return p;
        }
        int low = p;
        int high = n + 1;
        int mid = (low + high) / 2;
        while (u < U[mid] || u >= U[mid + 1]) {
            if (u < U[mid]) {
                high = mid;
            } else {
                low = mid;
            }
            mid = (low + high) / 2;
        }
        return mid;
    }

    /**
     * Computes the p+1 nonzero basis functions on span i with the triangular Cox-de Boor
     * recurrence; the results sum to 1. For example, p=1, U=[0,0,1,1], i=1 and u=0.25 give [0.75,
     * 0.25].
     */
    private static double[] basisFuns(int i, double u, int p, double[] U) {
        double[] N = new double[p + 1];
        double[] left = new double[p + 1];
        double[] right = new double[p + 1];
        N[0] = 1.0;
        for (int j = 1; j <= p; j++) {
            left[j] = u - U[i + 1 - j];
            right[j] = U[i + j] - u;
            double saved = 0.0;
            for (int r = 0; r < j; r++) {
                // The denominator equals U[i+1+r] - U[i+1-j+r]. It is positive whenever U[i] <
                // U[i+1].
                double temp = N[r] / (right[r + 1] + left[j - r]);
                N[r] = saved + right[r + 1] * temp;
                saved = left[j - r] * temp;
            }
            N[j] = saved;
        }
        return N;
    }

    public static Vec3 extractCartesianPoint(STEPEntity pointEntity) {
        // Check if the entity is of type CARTESIAN_POINT
        if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) {
            return null; // Invalid entity type
        }

        // Extract the second parameter (index 1), which contains the list '(1.0,
        // 1.0208, 0.15)'
        List<Object> coords = pointEntity.getListParameter(1);
        if (coords == null || coords.size() < 3) {
            return null; // Invalid coordinates
        }

        // A non-numeric coordinate returns null, but a non-String entry throws ClassCastException,
        // which this catch does not handle.
        try {
            // Extract x, y, z values and parse them to double
            double x = Double.parseDouble(((String) coords.get(0)).trim()); // X coordinate
            double y = Double.parseDouble(((String) coords.get(1)).trim()); // Y coordinate
            double z = Double.parseDouble(((String) coords.get(2)).trim()); // Z coordinate

            // Return the point as a Vec3 object
            return new Vec3(x, y, z);

        } catch (NumberFormatException e) {
            // Handle parsing errors
            return null; // Invalid format in coordinates
        }
    }

    public static Vec3 extractVector(STEPEntity vectorEntity, Map<String, STEPEntity> entities) {
        // Check if the entity is of type VECTOR
        if (vectorEntity == null || !"VECTOR".equals(vectorEntity.getType())) {
            return null; // Invalid entity type
        }

        // Extract the parameter at index 1, which contains the reference to
        // DIRECTION
        Object directionRefObj = vectorEntity.getParameter(1);
        if (!(directionRefObj instanceof String)) {
            return null; // Invalid direction reference
        }

        String directionRef = (String) directionRefObj;

        // Resolve the reference to the DIRECTION entity
        STEPEntity directionEntity = entities.get(directionRef);

        if (directionEntity == null || !"DIRECTION".equals(directionEntity.getType())) {
            return null; // DIRECTION entity not found or invalid type
        }

        // Extract the magnitude from the parameter at index 2 of the VECTOR
        // entity
        Object magnitudeObj = vectorEntity.getParameter(2);
        if (!(magnitudeObj instanceof String)) {
            return null; // Invalid magnitude format
        }

        double magnitude;
        try {
            magnitude = Double.parseDouble(((String) magnitudeObj).trim()); // Parse magnitude
        } catch (NumberFormatException e) {
            return null; // Invalid magnitude format
        }

        // Extract the direction ratios from the parameter at index 1 of the
        // DIRECTION entity
        List<Object> ratios = directionEntity.getListParameter(1);
        if (ratios == null || ratios.size() < 3) {
            return null; // Invalid direction ratios
        }

        try {
            // Parse x, y, z values
            double dx = Double.parseDouble(((String) ratios.get(0)).trim()); // X component of direction
            double dy = Double.parseDouble(((String) ratios.get(1)).trim()); // Y component of direction
            double dz = Double.parseDouble(((String) ratios.get(2)).trim()); // Z component of direction

            // Create a normalized direction vector and scale it by the magnitude
            Vec3 direction = new Vec3(dx, dy, dz).getNormal().times(magnitude);

            return direction;

        } catch (NumberFormatException e) {
            // Handle parsing errors
            return null; // Invalid format in direction ratios
        }
    }

}
