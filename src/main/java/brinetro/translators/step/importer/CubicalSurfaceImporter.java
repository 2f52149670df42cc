/*
 * Recognises a box-shaped solid in STEP data and returns it as a Cube. It follows a
 * MANIFOLD_SOLID_BREP to its CLOSED_SHELL and then to six ADVANCED_FACE entities on PLANE
 * surfaces. Corner positions are gathered from each face's first bound through its edge loop,
 * oriented edges, edge curves, vertex points and cartesian points. These go into one map keyed by
 * vertex reference, which processVertex fills. The corners are then measured in the first face's
 * plane frame to get the box size and centre. Any mismatch along the shell or face chain returns
 * null.
 */
package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility for importing box-shaped solids from STEP files.
 * Handles MANIFOLD_SOLID_BREP entities with six planar faces, returning null otherwise.
 */
public class CubicalSurfaceImporter {
    private CubicalSurfaceImporter() {} // Prevent instantiation

    /**
     * Handle a MANIFOLD_SOLID_BREP entity if it is a box (six faces, all planes).
     * Returns ObjectInfo representing a cube if all checks pass, otherwise null.
     */
    public static ObjectInfo handleCubicalSurface(
            STEPEntity manifoldSolidBrepEntity,
            Map<String, STEPEntity> entities,
            String name) {
        // The shell reference is read from parameter index 1.
        Object shellRef = manifoldSolidBrepEntity.getParameter(1);
        if (!(shellRef instanceof String)) return null;
        STEPEntity closedShellEntity = entities.get((String)shellRef);
        if (closedShellEntity == null || !"CLOSED_SHELL".equals(closedShellEntity.getType())) return null;

        Object facesObj = closedShellEntity.getParameter(1);
        if (!(facesObj instanceof List)) return null;
        List<String> faceRefs = (List<String>) facesObj;
        // Only the face count is tested here; each face's surface type is checked inside the loop.
        if (faceRefs.size() != 6) return null;

        // Keying by reference counts a shared corner once, even though each box corner lies on
        // three faces.
        Map<String, Vec3> vertexPositions = new HashMap<>();
        List<Vec3> faceNormals = new ArrayList<>();

        for (String faceRef : faceRefs) {
            STEPEntity advancedFaceEntity = entities.get(faceRef);
            if (!"ADVANCED_FACE".equals(advancedFaceEntity.getType())) return null;

            Object boundsObj = advancedFaceEntity.getParameter(1);
            if (!(boundsObj instanceof List)) return null;
            List<String> boundRefs = (List<String>) boundsObj;
            if (boundRefs.isEmpty()) return null;

            Object surfaceRef = advancedFaceEntity.getParameter(2);
            if (!(surfaceRef instanceof String)) return null;
            STEPEntity planeEntity = entities.get((String)surfaceRef);
            if (!"PLANE".equals(planeEntity.getType())) return null;

            // Only the first bound of each face is read; it may be a plain or an outer bound.
            STEPEntity faceBoundEntity = entities.get(boundRefs.get(0));
            if (!"FACE_BOUND".equals(faceBoundEntity.getType()) && !"FACE_OUTER_BOUND".equals(faceBoundEntity.getType())) return null;

            Object edgeLoopRef = faceBoundEntity.getParameter(1);
            if (!(edgeLoopRef instanceof String)) return null;
            STEPEntity edgeLoopEntity = entities.get((String)edgeLoopRef);
            if (!"EDGE_LOOP".equals(edgeLoopEntity.getType())) return null;

            Object edgeListObj = edgeLoopEntity.getParameter(1);
            if (!(edgeListObj instanceof List)) return null;
            List<String> orientedEdgeRefs = (List<String>) edgeListObj;

            for (String orientedEdgeRef : orientedEdgeRefs) {
                STEPEntity orientedEdgeEntity = entities.get(orientedEdgeRef);
                // Within the loop, entries of an unexpected type are skipped instead of rejecting
                // the solid, unlike the face-level checks above.
                if (!"ORIENTED_EDGE".equals(orientedEdgeEntity.getType())) continue;

                Object edgeCurveRef = orientedEdgeEntity.getParameter(3);
                if (!(edgeCurveRef instanceof String)) continue;
                STEPEntity edgeCurveEntity = entities.get((String)edgeCurveRef);
                if (!"EDGE_CURVE".equals(edgeCurveEntity.getType())) continue;

                // The edge element of an ORIENTED_EDGE is read from parameter 3, and its start and
                // end vertices from parameters 1 and 2.
                String startVertexRef = (String) edgeCurveEntity.getParameter(1);
                String endVertexRef = (String) edgeCurveEntity.getParameter(2);

                processVertex(startVertexRef, entities, vertexPositions);
                processVertex(endVertexRef, entities, vertexPositions);
            }

            // The plane's placement is optional here; only an AXIS2_PLACEMENT_3D reference
            // contributes its Z direction to faceNormals.
            Object placementRef = planeEntity.getParameter(1);
            if (placementRef instanceof String) {
                STEPEntity axis2PlacementEntity = entities.get((String)placementRef);
                if ("AXIS2_PLACEMENT_3D".equals(axis2PlacementEntity.getType())) {
                    CoordinateSystem planeCoords = STEPImporterUtils.extractCoordinateSystem(axis2PlacementEntity, entities);
                    faceNormals.add(planeCoords.getZDirection());
                }
            }
        }

        // The orientation comes from the first face's plane placement; the extents are measured
        // along its axes, and its origin is then replaced by the box center.
        STEPEntity firstFace = entities.get(faceRefs.get(0));
        STEPEntity planeEntity = entities.get((String)firstFace.getParameter(2));
        STEPEntity axis2PlacementEntity = entities.get((String)planeEntity.getParameter(1));
        CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(axis2PlacementEntity, entities);

        // min and max start at opposite extremes so the first vertex sets both. With no recorded
        // vertices, they keep these starting values.
        Vec3 minPoint = new Vec3(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE);
        Vec3 maxPoint = new Vec3(-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);
        for (Vec3 worldPoint : vertexPositions.values()) {
            // Vertices are mapped into the plane's local frame, so the extents follow that frame's
            // axes and not the world axes.
            Vec3 point = coords.toLocal().times(worldPoint);
            minPoint.x = Math.min(minPoint.x, point.x);
            minPoint.y = Math.min(minPoint.y, point.y);
            minPoint.z = Math.min(minPoint.z, point.z);
            maxPoint.x = Math.max(maxPoint.x, point.x);
            maxPoint.y = Math.max(maxPoint.y, point.y);
            maxPoint.z = Math.max(maxPoint.z, point.z);
        }
        Vec3 dimensions = maxPoint.minus(minPoint);
        // For example, local min (0,0,0) and max (2,4,6) give dimensions (2,4,6) and local center
        // (1,2,3), which is then placed in world space.
        Vec3 center = coords.fromLocal().times(minPoint.plus(dimensions.times(0.5)));
        coords.setOrigin(center);

        // The dimensions are expressed along the local axes of the first face's plane.
        Cube cubeObject = new Cube(dimensions.x, dimensions.y, dimensions.z);
        return new ObjectInfo(cubeObject, coords, name);
    }

    /**
     * A reference that is already recorded returns at once. A reference whose chain has the wrong
     * entity type, a non-string reference or a coordinate list of a length other than 3 leaves the
     * vertex unrecorded.
     */
    private static void processVertex(String vertexRef, Map<String, STEPEntity> entities, Map<String, Vec3> vertexPositions) {
        if (vertexPositions.containsKey(vertexRef)) return;
        STEPEntity vertexPointEntity = entities.get(vertexRef);
        if (!"VERTEX_POINT".equals(vertexPointEntity.getType())) return;

        Object cartesianPointRef = vertexPointEntity.getParameter(1);
        if (!(cartesianPointRef instanceof String)) return;
        STEPEntity cartesianPointEntity = entities.get((String)cartesianPointRef);
        if (!"CARTESIAN_POINT".equals(cartesianPointEntity.getType())) return;

        Object coordsObj = cartesianPointEntity.getParameter(1);
        if (coordsObj instanceof List) {
            List<String> coords = (List<String>) coordsObj;
            if (coords.size() == 3) {
                Vec3 position = new Vec3(Double.parseDouble(coords.get(0)), Double.parseDouble(coords.get(1)), Double.parseDouble(coords.get(2)));
                vertexPositions.put(vertexRef, position);
            }
        }
    }
}
