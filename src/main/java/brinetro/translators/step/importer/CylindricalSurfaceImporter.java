package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.GeometricEdge;
import brinetro.translators.step.model.STEPEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Static helpers that turn STEP shell and surface entities into Cylinder objects. Each handler
 * returns null when a reference is missing or has the wrong type. A numeric parameter that is not
 * a String, or that does not parse, throws instead.
 */
public class CylindricalSurfaceImporter {

    /**
     * Handles the CLOSED_SHELL and CYLINDRICAL_SURFACE to create a cylinder ObjectInfo.
     *
     * @param shellEntity the CLOSED_SHELL STEPEntity
     * @param entities    map of all STEP entities
     * @param name        name of the object
     * @return ObjectInfo if the shell contains a cylinder, null otherwise
     */
    public static ObjectInfo handleCylindricalSurface(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name) {
        // Check if the shell contains only one advanced_face with cylindrical_surface
        if (!isCylindricalShell(shellEntity, entities)) return null;

        // NaN and null act as "not found" markers, checked after the loop.
        double radius = Double.NaN;
        double height = Double.NaN;
        CoordinateSystem coords = null;

        // isCylindricalShell has already confirmed there is exactly one cylindrical face. This
        // loop therefore assigns radius, coords and height only once, and faces of other types are
        // skipped.
        List<Object> faceRefs = shellEntity.getListParameter(1);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            String faceRef = (String) faceRefObj;
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null || !"CYLINDRICAL_SURFACE".equals(surfaceEntity.getType())) continue;

            // Extract radius
            Object radiusObj = surfaceEntity.getParameter(2);
            // Parameter 2 must be a String. Any other type throws ClassCastException, and a
            // malformed number throws NumberFormatException, rather than yielding null.
            radius = Double.parseDouble((String) radiusObj);

            // Get position
            Object positionRefObj = surfaceEntity.getParameter(1);
            String positionRef = (String) positionRefObj;
            STEPEntity positionEntity = entities.get(positionRef);
            coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

            // Extract height from the face bounds
            height = extractHeightFromBounds(faceEntity, entities, coords.getZDirection());
        }

        // radius stays NaN if no face matched. height is NaN when the face bounds gave no usable
        // edge endpoints.
        if (Double.isNaN(radius) || Double.isNaN(height) || coords == null) {
            return null;
        }

        // Create a Cylinder instance
        Cylinder cylinder = new Cylinder(
                height,   // height
                radius,  // radius bottom
                radius,   // radius top
                1.0        // ratio
        );
        return new ObjectInfo(cylinder, coords, name);
    }

    /**
     * Handles the CLOSED_SHELL and CONICAL_SURFACE to create a cone ObjectInfo.
     *
     * @param shellEntity the CLOSED_SHELL STEPEntity
     * @param entities    map of all STEP entities
     * @param name        name of the object
     * @return ObjectInfo if the shell contains a cone, null otherwise
     */
    public static ObjectInfo handleConicalSurface(STEPEntity shellEntity, Map<String, STEPEntity> entities, String name) {
        // Check if the shell contains only one advanced_face with conical_surface
        if (!isConicalShell(shellEntity, entities)) return null;

        double baseRadius = Double.NaN;
        double topRadius = Double.NaN;
        double height = Double.NaN;
        double semiAngle = Double.NaN;
        CoordinateSystem coords = null;

        // isConicalShell has guaranteed exactly one conical face, so the values below come from
        // that single face.
        List<Object> faceRefs = shellEntity.getListParameter(1);
        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            String faceRef = (String) faceRefObj;
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null || !"CONICAL_SURFACE".equals(surfaceEntity.getType())) continue;

            // Extract radius and semi-angle
            Object radiusObj = surfaceEntity.getParameter(2);
            // This is the radius at the surface's placement point, which becomes the top radius
            // below.
            double placementRadius = Double.parseDouble((String) radiusObj);
            Object semiAngleObj = surfaceEntity.getParameter(3);
            // Math.tan reads this value in radians.
            semiAngle = Double.parseDouble((String) semiAngleObj);

            // Get position
            Object positionRefObj = surfaceEntity.getParameter(1);
            String positionRef = (String) positionRefObj;
            STEPEntity positionEntity = entities.get(positionRef);
            coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);

            // Extract height from the face bounds
            height = extractHeightFromBounds(faceEntity, entities, coords.getZDirection());

            // Calculate base radius and top radius
            baseRadius = placementRadius + height * Math.tan(semiAngle);
            topRadius = placementRadius;
        }

        // semiAngle is not checked here. A NaN semiAngle already makes baseRadius NaN.
        if (Double.isNaN(baseRadius) || Double.isNaN(topRadius) || Double.isNaN(height) || coords == null) {
            return null;
        }

        // Create a Cylinder instance with different top and bottom radii
        double ratio = topRadius / baseRadius;
        Cylinder cone = new Cylinder(
                height,
                baseRadius,
                baseRadius,
                ratio
        );
        return new ObjectInfo(cone, coords, name);
    }

    /**
     * Checks if the shell contains exactly one CYLINDRICAL_SURFACE.
     *
     * @param shellEntity the CLOSED_SHELL STEPEntity
     * @param entities    map of all STEP entities
     * @return true if shell contains only one CYLINDRICAL_SURFACE, false otherwise
     */
    private static boolean isCylindricalShell(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        int cylinderFaceCount = 0;

        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            String faceRef = (String) faceRefObj;
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null || !"CYLINDRICAL_SURFACE".equals(surfaceEntity.getType())) continue;

            cylinderFaceCount++;
        }

        // Zero or several cylindrical faces both give false, so the handler returns null for
        // shells that mix more than one such face.
        return cylinderFaceCount == 1;
    }

    /**
     * Checks if the shell contains exactly one CONICAL_SURFACE.
     *
     * @param shellEntity the CLOSED_SHELL STEPEntity
     * @param entities    map of all STEP entities
     * @return true if shell contains only one CONICAL_SURFACE, false otherwise
     */
    private static boolean isConicalShell(STEPEntity shellEntity, Map<String, STEPEntity> entities) {
        List<Object> faceRefs = shellEntity.getListParameter(1);
        int conicalFaceCount = 0;

        for (Object faceRefObj : faceRefs) {
            if (!(faceRefObj instanceof String)) continue;
            String faceRef = (String) faceRefObj;
            STEPEntity faceEntity = entities.get(faceRef);
            if (faceEntity == null || !"ADVANCED_FACE".equals(faceEntity.getType())) continue;

            STEPEntity surfaceEntity = getSurfaceEntity(faceEntity, entities);
            if (surfaceEntity == null || !"CONICAL_SURFACE".equals(surfaceEntity.getType())) continue;

            conicalFaceCount++;
        }

        // Zero or several conical faces both give false, so the handler returns null.
        return conicalFaceCount == 1;
    }

    /**
     * Retrieves the surface entity referenced by the face.
     *
     * @param faceEntity the ADVANCED_FACE STEPEntity
     * @param entities   map of all STEP entities
     * @return the surface STEPEntity or null if not found
     */
    private static STEPEntity getSurfaceEntity(STEPEntity faceEntity, Map<String, STEPEntity> entities) {
        // Parameter 2 of an ADVANCED_FACE is read as the surface reference. A non-String value
        // gives null rather than an error.
        Object surfaceRefObj = faceEntity.getParameter(2);
        if (!(surfaceRefObj instanceof String)) return null;
        String surfaceRef = (String) surfaceRefObj;
        return entities.get(surfaceRef);
    }

    /**
     * Extracts the height by analyzing the bounds of the face.
     *
     * @param faceEntity the ADVANCED_FACE STEPEntity
     * @param entities   map of all STEP entities
     * @param axis       the unit direction of the surface's axis
     * @return the height of the cylinder or NaN if not determinable
     */
    private static double extractHeightFromBounds(STEPEntity faceEntity, Map<String, STEPEntity> entities, Vec3 axis) {
        // Height is the spread of edge endpoints along the surface's own axis. Only endpoints are
        // used, so an edge that bulges between them adds nothing. For example, with the axis along
        // Z, edges spanning z = 2 to z = 12 give 10.
        List<Object> boundRefs = faceEntity.getListParameter(1);
        // A face with no bounds has no measurable height.
        if (boundRefs == null || boundRefs.isEmpty()) return Double.NaN;

        double minZ = Double.POSITIVE_INFINITY;
        double maxZ = Double.NEGATIVE_INFINITY;

        for (Object boundRefObj : boundRefs) {
            if (!(boundRefObj instanceof String)) continue;
            String boundRef = (String) boundRefObj;
            STEPEntity faceBoundEntity = entities.get(boundRef);
            if (faceBoundEntity == null) continue;

            // Assuming FACE_BOUND has parameter referencing EDGE_LOOP
            Object loopRefObj = faceBoundEntity.getParameter(1);
            if (!(loopRefObj instanceof String)) continue;
            String loopRef = (String) loopRefObj;
            STEPEntity loopEntity = entities.get(loopRef);
            if (loopEntity == null) continue;

            // EDGE_LOOP's first parameter is a list of ORIENTED_EDGEs
            List<Object> edgeRefs = loopEntity.getListParameter(1);
            if (edgeRefs == null) continue;

            for (Object edgeRefObj : edgeRefs) {
                if (!(edgeRefObj instanceof String)) continue;
                String edgeRef = (String) edgeRefObj;
                STEPEntity edgeEntity = entities.get(edgeRef);
                if (edgeEntity == null) continue;

                GeometricEdge loopEdge = STEPImporterUtils.processOrientedEdge(edgeEntity, entities);
                if (loopEdge == null) continue;

                // The positions along the axis give the cylinder's height
                Vec3 start = loopEdge.getStartPoint();
                Vec3 end = loopEdge.getEndPoint();
                minZ = Math.min(minZ, Math.min(start.dot(axis), end.dot(axis)));
                maxZ = Math.max(maxZ, Math.max(start.dot(axis), end.dot(axis)));
            }
        }

        // Both limits keep their starting infinities only when no edge was processed. In that case
        // the result is NaN rather than an infinite difference.
        if (minZ == Double.POSITIVE_INFINITY || maxZ == Double.NEGATIVE_INFINITY) return Double.NaN;
        return maxZ - minZ;
    }

    /**
     * Handles the import of an ELLIPTICAL_SURFACE (B-spline surface) and creates an elliptical cone ObjectInfo.
     *
     * @param faceEntity    the ADVANCED_FACE STEPEntity that references the B-spline surface
     * @param surfaceEntity the B-spline surface STEPEntity
     * @param entities      map of all STEP entities
     * @param name          name of the object
     * @return ObjectInfo with Cylinder if the B-spline surface forms an elliptical cone, null otherwise
     */
    public static ObjectInfo handleEllipticalSurface(STEPEntity faceEntity, STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name) {
        // Only the entity type is tested. Whether the points really form an ellipse is not
        // checked.
        if (!isEllipticalSurface(surfaceEntity)) return null;

        // Extract control points from the B-spline surface
        List<List<Vec3>> controlPoints = extractControlPoints(surfaceEntity, entities);
        // At least a bottom row and a top row are needed.
        if (controlPoints == null || controlPoints.size() < 2) return null;

        // Determine if it's an elliptical cone or cylinder based on control points
        boolean isCone = isEllipticalCone(controlPoints);
        // Surfaces whose top row does not collapse to one point are not imported.
        if (!isCone) return null; // For simplicity, handle only cones

        // Assuming the first row represents the bottom base and the last row the top cap
        List<Vec3> bottomRow = controlPoints.get(0);
        // Rows are taken in the order they appear in the parameter list.
        List<Vec3> topRow = controlPoints.get(controlPoints.size() - 1);

        // Calculate the center of the bottom base as the average of the bottom row points
        Vec3 baseCenter = computeCenter(bottomRow);

        // Calculate the apex of the cone
        Vec3 apexPoint = topRow.get(0); // Assuming apex is a single point
        // The axis runs from the bottom-row centroid to the first top-row point. Height is the
        // length of that same vector.
        Vec3 axisVector = apexPoint.minus(baseCenter).getNormal();
        double height = apexPoint.minus(baseCenter).length();

        // For a cone, the top can be considered as a point (apex), hence topRx and topRz are zero
        double topRx = 0, topRz = 0;

        // Calculate ratio (topRadius / bottomRadius)
        double ratio = 0;

        // Create the coordinate system
        // The Z-axis aligns with the axisVector, and X and Y need to be orthogonal
        Vec3 xDirection = bottomRow.get(0).minus(baseCenter).getNormal(); // Arbitrary X
        // The X direction comes from the first bottom-row point. The Y direction is its cross
        // product with the axis, so both lie across the axis.
        Vec3 upDirection = xDirection.cross(axisVector).getNormal();      // Perpendicular Y
        CoordinateSystem coords = new CoordinateSystem(
                baseCenter,      // Origin at base center
                axisVector,      // Z-axis along axis vector
                upDirection      // Y-axis as cross product
        );
        // Estimate ellipse radii from bottom row, along the local X and Y axes
        double bottomRx = computeEllipseRadiusX(bottomRow, baseCenter, coords.getXDirection());
        double bottomRz = computeEllipseRadiusZ(bottomRow, baseCenter, coords.getUpDirection());
        // Create a Cylinder instance
        Cylinder cone = new Cylinder(
                height,          // Height of the cone
                bottomRx,        // Bottom radius X
                bottomRz,        // Bottom radius Z
                ratio      // Ratio (topRadius / bottomRadius)
        );
        // Create ObjectInfo
        ObjectInfo info = new ObjectInfo(cone, coords, name);
        return info;
    }

    /**
     * Determines if the B-spline surface is elliptical based on the surface type.
     *
     * @param surfaceEntity the B-spline surface STEPEntity
     * @return true if the surface is elliptical, false otherwise
     */
    private static boolean isEllipticalSurface(STEPEntity surfaceEntity) {
        // For simplicity, assume that if surface type is B-spline, it's elliptical
        return surfaceEntity.getType().equals("B_SPLINE_SURFACE_WITH_KNOTS") ||
                surfaceEntity.getType().equals("RATIONAL_B_SPLINE_SURFACE");
    }

    /**
     * Extracts control points from the B-spline surface.
     *
     * @param surfaceEntity the B-spline surface STEPEntity
     * @param entities      map of all STEP entities
     * @return 2D list of control points or null if extraction fails
     */
    private static List<List<Vec3>> extractControlPoints(STEPEntity surfaceEntity, Map<String, STEPEntity> entities) {
        // Rows that are not lists are skipped. Points that are not CARTESIAN_POINTs with three
        // coordinates are dropped, so rows can differ in length. A row can also end up empty and
        // is still added.
        List<List<Vec3>> controlPoints = new ArrayList<>();

        // Assuming the control points are in a 2D list parameter
        Object controlPointsListObj = surfaceEntity.getParameter(3);
        if (!(controlPointsListObj instanceof List)) return null;
        List<Object> controlPointsRows = (List<Object>) controlPointsListObj;

        for (Object rowObj : controlPointsRows) {
            if (!(rowObj instanceof List)) continue;
            List<Object> pointRefs = (List<Object>) rowObj;
            List<Vec3> controlPointsRow = new ArrayList<>();
            for (Object pointRefObj : pointRefs) {
                if (!(pointRefObj instanceof String)) continue;
                String pointRef = (String) pointRefObj;
                STEPEntity pointEntity = entities.get(pointRef);
                if (pointEntity == null || !"CARTESIAN_POINT".equals(pointEntity.getType())) continue;

                List<Object> coords = pointEntity.getListParameter(1);
                if (coords == null || coords.size() != 3) continue;

                // Each coordinate must be a String, or the cast throws.
                double x = Double.parseDouble((String) coords.get(0));
                double y = Double.parseDouble((String) coords.get(1));
                double z = Double.parseDouble((String) coords.get(2));
                controlPointsRow.add(new Vec3(x, y, z));
            }
            controlPoints.add(controlPointsRow);
        }

        return controlPoints;
    }

    /**
     * Determines if the control points form an elliptical cone.
     *
     * @param controlPoints 2D list of control points
     * @return true if forms an elliptical cone, false otherwise
     */
    private static boolean isEllipticalCone(List<List<Vec3>> controlPoints) {
        // Simple heuristic: bottom row is elliptical, top row converges to a point
        // Check if the number of rows is at least 2
        if (controlPoints.size() < 2) return false;

        // Check if all points in the top row are the same (apex)
        List<Vec3> bottomRow = controlPoints.get(0);
        // An empty top row makes get(0) throw IndexOutOfBoundsException.
        List<Vec3> topRow = controlPoints.get(controlPoints.size() - 1);

        boolean isApex = true;
        Vec3 apexPoint = topRow.get(0);
        // Every top-row point is compared with the first through equals. The bottom row is not
        // examined.
        for (Vec3 point : topRow) {
            if (!point.equals(apexPoint)) {
                isApex = false;
                break;
            }
        }

        return isApex;
    }

    /**
     * Largest offset from the center along the unit direction xDir (the local X axis), which is
     * the semi-axis for points on the ellipse or for its control polygon. For points at x = 3 and
     * x = −3 around a center at 0, this gives 3. An empty list gives 0.
     */
    private static double computeEllipseRadiusX(List<Vec3> points, Vec3 center, Vec3 xDir) {
        double radius = 0;
        for (Vec3 point : points) {
            radius = Math.max(radius, Math.abs(point.minus(center).dot(xDir)));
        }
        return radius;
    }

    /**
     * Same measure along the unit direction yDir (the local Y axis), the cylinder's second radius.
     */
    private static double computeEllipseRadiusZ(List<Vec3> points, Vec3 center, Vec3 yDir) {
        double radius = 0;
        for (Vec3 point : points) {
            radius = Math.max(radius, Math.abs(point.minus(center).dot(yDir)));
        }
        return radius;
    }

    /**
     * Arithmetic mean of the points. A closed row repeats its first point at the end, and that
     * point is counted once. An empty list divides by zero and yields NaN components.
     */
    private static Vec3 computeCenter(List<Vec3> points) {
        if (points.size() > 1 && points.get(points.size() - 1).equals(points.get(0)))
            points = points.subList(0, points.size() - 1);
        double sumX = 0, sumY = 0, sumZ = 0;
        for (Vec3 point : points) {
            sumX += point.x;
            sumY += point.y;
            sumZ += point.z;
        }
        int count = points.size();
        return new Vec3(sumX / count, sumY / count, sumZ / count);
    }

    /**
     * Handles the import of a SURFACE_OF_LINEAR_EXTRUSION and creates an elliptical cylinder ObjectInfo.
     *
     * @param faceEntity    the ADVANCED_FACE STEPEntity that references the SURFACE_OF_LINEAR_EXTRUSION
     * @param surfaceEntity the SURFACE_OF_LINEAR_EXTRUSION STEPEntity
     * @param entities      map of all STEP entities
     * @param name          name of the object
     * @return ObjectInfo with Cylinder if the extrusion is elliptical, null otherwise
     */
    public static ObjectInfo handleSurfaceOfLinearExtrusion(STEPEntity faceEntity, STEPEntity surfaceEntity, Map<String, STEPEntity> entities, String name) {
        // Step 1: Extract the swept curve
        Object sweptCurveRefObj = surfaceEntity.getParameter(1);
        // Each reference in the chain (swept curve, VECTOR, DIRECTION) must resolve to the
        // expected type, or null is returned.
        if (!(sweptCurveRefObj instanceof String)) return null;
        String sweptCurveRef = (String) sweptCurveRefObj;
        STEPEntity sweptCurveEntity = entities.get(sweptCurveRef);
        if (sweptCurveEntity == null) return null;

        // Step 2: Extract the extrusion direction
        Object extrusionDirectionRefObj = surfaceEntity.getParameter(2);
        if (!(extrusionDirectionRefObj instanceof String)) return null;
        String extrusionDirectionRef = (String) extrusionDirectionRefObj;
        STEPEntity extrusionDirectionEntity = entities.get(extrusionDirectionRef);
        if (extrusionDirectionEntity == null || !"VECTOR".equals(extrusionDirectionEntity.getType())) return null;

        Object directionRefObj = extrusionDirectionEntity.getParameter(1);
        if (!(directionRefObj instanceof String)) return null;
        String directionRef = (String) directionRefObj;
        STEPEntity directionEntity = entities.get(directionRef);
        if (directionEntity == null || !"DIRECTION".equals(directionEntity.getType())) return null;

        List<Object> directionRatios = directionEntity.getListParameter(1);
        // The direction must have exactly three ratios.
        if (directionRatios == null || directionRatios.size() != 3) return null;

        double dx = Double.parseDouble((String) directionRatios.get(0));
        double dy = Double.parseDouble((String) directionRatios.get(1));
        double dz = Double.parseDouble((String) directionRatios.get(2));
        // Normalizing lets the dot products in computeExtrusionHeight read as lengths along the
        // extrusion. A zero-length direction makes those lengths meaningless.
        Vec3 extrusionDirection = new Vec3(dx, dy, dz).getNormal();

        // Step 3: Determine if the swept curve is an ELLIPSE
        if ("ELLIPSE".equals(sweptCurveEntity.getType())) {
            // Extract position
            Object positionRefObj = sweptCurveEntity.getParameter(1);
            if (!(positionRefObj instanceof String)) return null;
            String positionRef = (String) positionRefObj;
            STEPEntity positionEntity = entities.get(positionRef);
            CoordinateSystem coords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
            if (coords == null) return null;

            // Extract radii
            Object radiusXObj = sweptCurveEntity.getParameter(2);
            Object radiusYObj = sweptCurveEntity.getParameter(3);
            // Both radii are passed through unchanged, so a circle is the case where they are
            // equal.
            double radiusX = Double.parseDouble((String) radiusXObj);
            double radiusY = Double.parseDouble((String) radiusYObj);

            // For elliptical cylinder, radiusX and radiusY can be different
            // Assuming circular cylinder if radiusX == radiusY, else elliptical

            // Extract height from bounds or other properties
            double height = computeExtrusionHeight(faceEntity, entities, extrusionDirection);
            // Without edge endpoints on the face no cylinder is built.
            if (Double.isNaN(height)) return null;

            // Create Cylinder
            Cylinder cylinder = new Cylinder(
                    height,
                    radiusX,
                    radiusY,
                    1.0 // ratio
            );

            // Optionally, set high poly or low poly
            cylinder.setLowPoly(false);
            // The meshes are cleared after the poly setting changes, so the next mesh is built
            // with the new setting.
            cylinder.clearCachedMeshes();

            // Adjust coordinate system to match the extrusion direction
            coords.setOrientation(extrusionDirection, coords.getUpDirection());

            return new ObjectInfo(cylinder, coords, name);
        }

        // Handle other types of curves if needed
        return null;
    }

    /**
     * Computes the extrusion height by analyzing the bounds of the face.
     *
     * @param faceEntity        the ADVANCED_FACE STEPEntity
     * @param entities          map of all STEP entities
     * @param extrusionDirection the normalized direction vector of extrusion
     * @return the height of the extrusion or NaN if not determinable
     */
    private static double computeExtrusionHeight(STEPEntity faceEntity, Map<String, STEPEntity> entities, Vec3 extrusionDirection) {
        List<Object> boundRefs = faceEntity.getListParameter(1);
        if (boundRefs == null || boundRefs.isEmpty()) return Double.NaN;

        double minProj = Double.POSITIVE_INFINITY;
        double maxProj = Double.NEGATIVE_INFINITY;

        for (Object boundRefObj : boundRefs) {
            if (!(boundRefObj instanceof String)) continue;
            String boundRef = (String) boundRefObj;
            STEPEntity faceBoundEntity = entities.get(boundRef);
            if (faceBoundEntity == null) continue;

            // Assuming FACE_BOUND has parameter referencing EDGE_LOOP
            Object loopRefObj = faceBoundEntity.getParameter(1);
            if (!(loopRefObj instanceof String)) continue;
            String loopRef = (String) loopRefObj;
            STEPEntity loopEntity = entities.get(loopRef);
            if (loopEntity == null) continue;

            // EDGE_LOOP's first parameter is a list of ORIENTED_EDGEs
            List<Object> edgeRefs = loopEntity.getListParameter(1);
            if (edgeRefs == null) continue;

            for (Object edgeRefObj : edgeRefs) {
                if (!(edgeRefObj instanceof String)) continue;
                String edgeRef = (String) edgeRefObj;
                STEPEntity edgeEntity = entities.get(edgeRef);
                if (edgeEntity == null) continue;

                GeometricEdge loopEdge = STEPImporterUtils.processOrientedEdge(edgeEntity, entities);
                if (loopEdge == null) continue;

                Vec3 start = loopEdge.getStartPoint();
                Vec3 end = loopEdge.getEndPoint();

                // The dot product with the unit direction gives each endpoint's signed position
                // along the extrusion. For example, with direction (0,0,2), endpoints at z = 0 and
                // z = 8 project to 0 and 8, giving a height of 8.
                double startProj = start.dot(extrusionDirection);
                double endProj = end.dot(extrusionDirection);

                minProj = Math.min(minProj, Math.min(startProj, endProj));
                maxProj = Math.max(maxProj, Math.max(startProj, endProj));
            }
        }

        // Both limits stay infinite only when no edge contributed, and that case yields NaN.
        if (minProj == Double.POSITIVE_INFINITY || maxProj == Double.NEGATIVE_INFINITY) return Double.NaN;
        return maxProj - minProj;
    }
}
