package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes one Cylinder object as a STEP manifold solid B-rep, appending numbered entity lines to
 * the writer.
 */
public class CylindricalSurfaceExporter {
    private CylindricalSurfaceExporter() {}

    /**
     * Entity ids come from the shared counter, which is advanced once per entity, so ids stay
     * unique across the file. geoContextId must be the id of a geometric representation context
     * written earlier. Returns the MANIFOLD_SOLID_BREP id.
     */
    public static int writeCylinder(
            Cylinder cylinder,
            ObjectInfo info,
            PrintWriter out,
            AtomicInteger entityId,
            int geoContextId
    ) {
        CoordinateSystem coords  = info.getCoords();

        // Each property is cast to Double and unboxed, so a null value or one that is not a Double
        // throws here.
        var rx     = (double) cylinder.getPropertyValue(0);
        var rz     = (double) cylinder.getPropertyValue(1);
        var ratio  = cylinder.getRatio();
        var height = (double) cylinder.getPropertyValue(3);

        // With rx = 5 and ratio = 0.5, topRx is 2.5.
        var topRx  = rx * ratio;
        var topRz  = rz * ratio;

        // These are exact floating-point comparisons, so any small difference picks the cone or
        // elliptical name.
        var isCylinder = ratio == 1;
        var isCircular = rx == rz;

        // The fallback applies only when the name is null. An empty name is kept as it is.
        String productName =
                cylinder.name != null ? cylinder.name :
                        isCylinder ?
                                (isCircular ? "Cylinder" : "Elliptical Cylinder") :
                                (isCircular ? "Circular Cone" : "Elliptical Cone");

        STEPExporterUtils.writeProductDefinition(out, entityId, productName);

        // The representation comes back as text holding placeholders, because the brep id is not
        // known until the geometry below has been written.
        String advancedBrepShapeRepresentationData = STEPExporterUtils.writeAdvancedBrepShapeRepresentation(out, entityId, info);

        Integer manifoldSolidBrepId;

        // A zero ratio (pointed cone) gets a tiny top radius instead of zero
        if (ratio == 0) {
            // With rx = 10, the top radius becomes 1e-11.
            manifoldSolidBrepId = writeCylinderGeometry(out, entityId, coords, rx, rz, ratio, height, rx * 0.000000000001, rz * 0.000000000001);
        } else {
            manifoldSolidBrepId = writeCylinderGeometry(out, entityId, coords, rx, rz, ratio, height, topRx, topRz);
        }

        // This is printed after the geometry so that the brep id can fill its placeholder. The
        // context placeholder already includes its '#'.
        out.print(advancedBrepShapeRepresentationData
                .replace("$MANIFOLD_SOLID_BREP-ID$", manifoldSolidBrepId.toString())
                .replace("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId)
        );

        return manifoldSolidBrepId;
    }

    /**
     * Writes a bottom disc, a top disc and a side face as one closed shell, along the object's own
     * Z axis. The ids in each group are reserved before printing so that the lines can reference
     * each other.
     */
    private static int writeCylinderGeometry(
            PrintWriter out,
            AtomicInteger entityId,
            CoordinateSystem coords,
            double rx,
            double rz,
            double ratio,
            double height,
            double topRx,
            double topRz
    ) {
        Vec3 center = coords.getOrigin(), zDir = coords.getZDirection(), xDir = coords.getXDirection();
        Vec3 top = center.plus(zDir.times(height));
        // Cordonnées des centres des bases
        int bottomCenterPointId = entityId.getAndIncrement();
        // The top centre sits height above the bottom along the object's Z. A negative height puts
        // it below.
        int topCenterPointId = entityId.getAndIncrement();

        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                bottomCenterPointId, center.x, center.y, center.z);
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                topCenterPointId, top.x, top.y, top.z);

        // Directions
        int directionZId = entityId.getAndIncrement();
        int directionXId = entityId.getAndIncrement();
        out.printf("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n", directionZId, zDir.x, zDir.y, zDir.z);
        // Both placements share these axes (the object's Z up, reference direction its X), so
        // angle zero on each circle lies along the object's X.
        out.printf("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n", directionXId, xDir.x, xDir.y, xDir.z);

        // Placements 3D
        int axis2Placement3DBottomId = entityId.getAndIncrement();
        int axis2Placement3DTopId = entityId.getAndIncrement();
        out.printf("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n",
                axis2Placement3DBottomId, bottomCenterPointId, directionZId, directionXId);
        out.printf("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n",
                axis2Placement3DTopId, topCenterPointId, directionZId, directionXId);

        // Cercles (ellipses with the x radius along X when the two radii differ)
        int circleBottomId = entityId.getAndIncrement();
        int circleTopId = entityId.getAndIncrement();
        out.printf(rx == rz ? "#%d=CIRCLE('',#%d,%.6f);%n" : "#%d=ELLIPSE('',#%d,%.6f,%.6f);%n",
                circleBottomId, axis2Placement3DBottomId, rx, rz);
        out.printf(rx == rz ? "#%d=CIRCLE('',#%d,%.6f);%n" : "#%d=ELLIPSE('',#%d,%.6f,%.6f);%n",
                circleTopId, axis2Placement3DTopId, topRx, topRz);

        // Points pour la ligne verticale
        int vertexBottomId = entityId.getAndIncrement();
        // These are the seam vertices at angle zero of each circle. They are the start and end
        // points of both circle edges.
        int vertexTopId = entityId.getAndIncrement();
        Vec3 seamBottom = center.plus(xDir.times(rx)), seamTop = top.plus(xDir.times(topRx));
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                vertexBottomId, seamBottom.x, seamBottom.y, seamBottom.z);
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                vertexTopId,  seamTop.x, seamTop.y, seamTop.z);

        // Points de vertex
        int vertexPointBottomId = entityId.getAndIncrement();
        int vertexPointTopId = entityId.getAndIncrement();
        out.printf("#%d=VERTEX_POINT('',#%d);%n", vertexPointBottomId, vertexBottomId);
        out.printf("#%d=VERTEX_POINT('',#%d);%n", vertexPointTopId, vertexTopId);

        // Ligne verticale (génératrice)
        int lineId = entityId.getAndIncrement();
        // The line's point repeats the bottom seam vertex, and it runs to the top seam vertex. The
        // unit vector makes the line parameter equal to the distance along the seam.
        int linePointId = entityId.getAndIncrement();
        int lineVectorId = entityId.getAndIncrement();
        int lineDirectionId = entityId.getAndIncrement();
        Vec3 seam = seamTop.minus(seamBottom).getNormal();
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n", linePointId, seamBottom.x, seamBottom.y, seamBottom.z);
        out.printf("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n", lineDirectionId, seam.x, seam.y, seam.z);
        out.printf("#%d=VECTOR('',#%d,1.);%n", lineVectorId, lineDirectionId);
        out.printf("#%d=LINE('',#%d,#%d);%n", lineId, linePointId, lineVectorId);

        // Edge curves
        int edgeCurveBottomId = entityId.getAndIncrement();
        int edgeCurveTopId = entityId.getAndIncrement();
        int edgeCurveSideId = entityId.getAndIncrement();
        // Each circle edge starts and ends at the same vertex, which makes it closed. The seam
        // edge runs from bottom to top.
        out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
                edgeCurveBottomId, vertexPointBottomId, vertexPointBottomId, circleBottomId);
        out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
                edgeCurveTopId, vertexPointTopId, vertexPointTopId, circleTopId);
        out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
                edgeCurveSideId, vertexPointBottomId, vertexPointTopId, lineId);

        // Oriented edges
        int orientedEdgeBottom1Id = entityId.getAndIncrement();
        int orientedEdgeBottom2Id = entityId.getAndIncrement();
        int orientedEdgeTop1Id = entityId.getAndIncrement();
        int orientedEdgeTop2Id = entityId.getAndIncrement();
        int orientedEdgeSide1Id = entityId.getAndIncrement();
        int orientedEdgeSide2Id = entityId.getAndIncrement();
        // Every edge gets one forward use and one reversed use. Across the shell, each edge must
        // be walked once in each direction for the shell to close.
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n", orientedEdgeBottom1Id, edgeCurveBottomId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.F.);%n", orientedEdgeBottom2Id, edgeCurveBottomId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n", orientedEdgeTop1Id, edgeCurveTopId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.F.);%n", orientedEdgeTop2Id, edgeCurveTopId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n", orientedEdgeSide1Id, edgeCurveSideId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.F.);%n", orientedEdgeSide2Id, edgeCurveSideId);

        // Edge loops
        int edgeLoopBottomId = entityId.getAndIncrement();
        int edgeLoopTopId = entityId.getAndIncrement();
        int edgeLoopSideId = entityId.getAndIncrement();
        // The bottom loop takes its edge forward and the top loop takes its edge reversed. The
        // side loop takes the opposite uses.
        out.printf("#%d=EDGE_LOOP('',(#%d));%n", edgeLoopBottomId, orientedEdgeBottom1Id);
        out.printf("#%d=EDGE_LOOP('',(#%d));%n", edgeLoopTopId, orientedEdgeTop2Id);
        // The side loop goes up the seam, around the top, down the seam, then back around the
        // bottom. Each edge must start where the previous one ends. Its bound's .F. reverses it,
        // so the side face walks the bottom edge forward and the top edge backward, against the
        // caps, whose .F. bounds reverse their loops too.
        out.printf("#%d=EDGE_LOOP('',(#%d,#%d,#%d,#%d));%n",
                edgeLoopSideId, orientedEdgeSide1Id, orientedEdgeTop1Id, orientedEdgeSide2Id, orientedEdgeBottom2Id);

        // Face bounds
        int faceBoundBottomId = entityId.getAndIncrement();
        int faceBoundTopId = entityId.getAndIncrement();
        int faceBoundSideId = entityId.getAndIncrement();
        out.printf("#%d=FACE_BOUND('',#%d,.F.);%n", faceBoundBottomId, edgeLoopBottomId);
        out.printf("#%d=FACE_BOUND('',#%d,.F.);%n", faceBoundTopId, edgeLoopTopId);
        out.printf("#%d=FACE_BOUND('',#%d,.F.);%n", faceBoundSideId, edgeLoopSideId);

        // Surfaces
        int planeBottomId = entityId.getAndIncrement();
        int planeTopId = entityId.getAndIncrement();
        int cylindricalSurfaceId = entityId.getAndIncrement();
        out.printf("#%d=PLANE('',#%d);%n", planeBottomId, axis2Placement3DBottomId);
        out.printf("#%d=PLANE('',#%d);%n", planeTopId, axis2Placement3DTopId);
        // The side surface sits on the bottom centre, so its axis coincides with the axis of the
        // circles.
        if (ratio != 1) {
            // A cone's axis points up when it widens and down when it narrows, so that its
            // semi-angle stays positive as STEP asks.
            int coneAxisId = entityId.getAndIncrement();
            int conePlacementId = entityId.getAndIncrement();
            Vec3 coneAxis = zDir.times(topRx > rx ? 1 : -1);
            out.printf("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n", coneAxisId, coneAxis.x, coneAxis.y, coneAxis.z);
            out.printf("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n", conePlacementId, bottomCenterPointId, coneAxisId, directionXId);
            out.printf("#%d=CONICAL_SURFACE('',#%d,%.6f,%.6f);%n",
                    cylindricalSurfaceId, conePlacementId, rx, Math.atan(Math.abs(topRx - rx) / height));
        } else if (rx != rz) {
            // An elliptical cylinder is its bottom ellipse swept up the axis.
            int sweepId = entityId.getAndIncrement();
            out.printf("#%d=VECTOR('',#%d,%.6f);%n", sweepId, directionZId, height);
            out.printf("#%d=SURFACE_OF_LINEAR_EXTRUSION('',#%d,#%d);%n", cylindricalSurfaceId, circleBottomId, sweepId);
        } else {
            out.printf("#%d=CYLINDRICAL_SURFACE('',#%d,%.6f);%n",
                    cylindricalSurfaceId, axis2Placement3DBottomId, rx);
        }

        // Advanced faces
        int advancedFaceBottomId = entityId.getAndIncrement();
        int advancedFaceTopId = entityId.getAndIncrement();
        int advancedFaceSideId = entityId.getAndIncrement();
        // Both planes have a +Z normal. The bottom face's .F. flips that normal so it points out
        // of the solid, and the top face's .T. keeps it pointing out.
        out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.F.);%n",
                advancedFaceBottomId, faceBoundBottomId, planeBottomId);
        out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
                advancedFaceTopId, faceBoundTopId, planeTopId);
        out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
                advancedFaceSideId, faceBoundSideId, cylindricalSurfaceId);

        // Closed shell
        int closedShellId = entityId.getAndIncrement();
        out.printf("#%d=CLOSED_SHELL('',(#%d,#%d,#%d));%n",
                closedShellId, advancedFaceBottomId, advancedFaceTopId, advancedFaceSideId);

        // ManifoldSolidBrep
        int manifoldSolidBrepId = entityId.getAndIncrement();
        out.printf("#%d=MANIFOLD_SOLID_BREP('',#%d);%n",
                manifoldSolidBrepId, closedShellId);

        return manifoldSolidBrepId;
    }


    private static int writeConicalGeometry(
            PrintWriter out,
            AtomicInteger entityId,
            Vec3 center,
            double baseRadius,
            double baseRadiusZ,  // Non utilisé pour le conique circulaire
            double height
    ) {
        // Directions
        int directionZId = entityId.getAndIncrement();
        int directionXId = entityId.getAndIncrement();
        out.printf("#%d=DIRECTION('',(0.,0.,1.));%n", directionZId);
        out.printf("#%d=DIRECTION('',(1.,0.,-0.));%n", directionXId);

        // Placement 3D de la base
        int baseCenterPointId = entityId.getAndIncrement();
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n", baseCenterPointId, center.x, center.y, center.z);
        int axis2PlacementBaseId = entityId.getAndIncrement();
        out.printf("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n", axis2PlacementBaseId, baseCenterPointId, directionZId, directionXId);

        // Cercle de la base
        int circleBaseId = entityId.getAndIncrement();
        out.printf("#%d=CIRCLE('',#%d,%.6f);%n", circleBaseId, axis2PlacementBaseId, baseRadius);

        // Vertex pour la ligne (base et apex)
        int baseVertexPointId = entityId.getAndIncrement();
        int apexPointId = entityId.getAndIncrement();
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n", baseVertexPointId, center.x + baseRadius, center.y, center.z);
        out.printf("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n", apexPointId, center.x, center.y, center.z + height);

        int vertexPointBaseId = entityId.getAndIncrement();
        int vertexPointApexId = entityId.getAndIncrement();
        out.printf("#%d=VERTEX_POINT('',#%d);%n", vertexPointBaseId, baseVertexPointId);
        out.printf("#%d=VERTEX_POINT('',#%d);%n", vertexPointApexId, apexPointId);

        // Ligne latérale (génératrice)
        int lineId = entityId.getAndIncrement();
        out.printf("#%d=LINE('',#%d,#%d);%n", lineId, baseVertexPointId, apexPointId);

        // Edge curves
        int edgeCurveCircleId = entityId.getAndIncrement();
        int edgeCurveLineId = entityId.getAndIncrement();
        out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n", edgeCurveCircleId, vertexPointBaseId, vertexPointBaseId, circleBaseId);
        out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n", edgeCurveLineId, vertexPointBaseId, vertexPointApexId, lineId);

        // Oriented edges
        int orientedEdgeCircleId = entityId.getAndIncrement();
        int orientedEdgeLine1Id = entityId.getAndIncrement();
        int orientedEdgeLine2Id = entityId.getAndIncrement();
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n", orientedEdgeCircleId, edgeCurveCircleId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.F.);%n", orientedEdgeLine1Id, edgeCurveLineId);
        out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n", orientedEdgeLine2Id, edgeCurveLineId);

        // Edge loop pour la surface conique
        int edgeLoopConicalId = entityId.getAndIncrement();
        out.printf("#%d=EDGE_LOOP('',(#%d,#%d,#%d));%n", edgeLoopConicalId, orientedEdgeCircleId, orientedEdgeLine1Id, orientedEdgeLine2Id);

        // Face bound conique
        int faceBoundConicalId = entityId.getAndIncrement();
        out.printf("#%d=FACE_BOUND('',#%d,.T.);%n", faceBoundConicalId, edgeLoopConicalId);

        // Surface conique
        double semiAngle = Math.atan2(baseRadius, height);  // Angle du cône
        int conicalSurfaceId = entityId.getAndIncrement();
        out.printf("#%d=CONICAL_SURFACE('',#%d,0.0,%.6f);%n", conicalSurfaceId, axis2PlacementBaseId, semiAngle);

        // Advanced face conique
        int advancedFaceConicalId = entityId.getAndIncrement();
        out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n", advancedFaceConicalId, faceBoundConicalId, conicalSurfaceId);

        // Face de base
        int edgeLoopBaseId = entityId.getAndIncrement();
        out.printf("#%d=EDGE_LOOP('',(#%d));%n", edgeLoopBaseId, orientedEdgeCircleId);
        int faceBoundBaseId = entityId.getAndIncrement();
        out.printf("#%d=FACE_BOUND('',#%d,.T.);%n", faceBoundBaseId, edgeLoopBaseId);
        int planeBaseId = entityId.getAndIncrement();
        out.printf("#%d=PLANE('',#%d);%n", planeBaseId, axis2PlacementBaseId);
        int advancedFaceBaseId = entityId.getAndIncrement();
        out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n", advancedFaceBaseId, faceBoundBaseId, planeBaseId);

        // Closed shell
        int closedShellId = entityId.getAndIncrement();
        out.printf("#%d=CLOSED_SHELL('',(#%d,#%d));%n", closedShellId, advancedFaceConicalId, advancedFaceBaseId);

        // ManifoldSolidBrep
        int manifoldSolidBrepId = entityId.getAndIncrement();
        out.printf("#%d=MANIFOLD_SOLID_BREP('',#%d);%n", manifoldSolidBrepId, closedShellId);

        return manifoldSolidBrepId;
    }

}
