/*
 * Writes a Sphere as a STEP solid: a product definition, a placed
 * ADVANCED_BREP_SHAPE_REPRESENTATION, and a MANIFOLD_SOLID_BREP with one closed face. That face
 * lies on a SPHERICAL_SURFACE, or on a rational B-spline ellipsoid when the bounding box sides
 * differ. writeSphere fixes the order of calls so that the shared entity counter matches the
 * references between these pieces. The brep id is filled into the representation template last,
 * and it is also what writeSphere returns; exportObject keeps it as the object's shape id for the
 * material pass.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;

import java.io.PrintWriter;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class SphericalSurfaceExporter {

    private SphericalSurfaceExporter() {
    }

    public static int writeSphere(Sphere sphere, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {

        CoordinateSystem coords = info.getCoords();
        // Mapping the local origin through fromLocal gives the object's center in world space, and
        // both branches build their geometry around it.
        Vec3 center = coords.fromLocal().times(new Vec3());
        Vec3 ellipsoidDimension = sphere.getBounds().getSize();

        // The sides are compared exactly, so any difference, however small, selects the B-spline
        // branch. exportObject makes the same test and sends only spheres with equal sides here.
        boolean isEllipsoid = ellipsoidDimension.x != ellipsoidDimension.y ||
                ellipsoidDimension.y != ellipsoidDimension.z;

        String productName = sphere.name != null ? sphere.name : isEllipsoid ? "Ellipsoid" : "Sphere";
        STEPExporterUtils.writeProductDefinition(out, entityId, productName);

        // Must come right after the product definition, because its first reserved id is the one
        // SHAPE_DEFINITION_REPRESENTATION already points at.
        String advancedBrepShapeRepresentationData = STEPExporterUtils.writeAdvancedBrepShapeRepresentation(out, entityId, info);

        Integer manifoldSolidBrepId = writeSphereGeometry(out, entityId, center, isEllipsoid, ellipsoidDimension);

        // Printed last, once the brep id exists. The context marker is replaced together with its
        // leading #, so the output keeps a single #.
        out.print(advancedBrepShapeRepresentationData
                .replace("$MANIFOLD_SOLID_BREP-ID$", manifoldSolidBrepId.toString())
                .replace("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));

        return manifoldSolidBrepId;
    }

    /**
     * Reserves the surface id before anything else so both branches can refer to it, even though
     * the surface itself is printed after its control points or its placement. Returns the
     * MANIFOLD_SOLID_BREP id.
     */
    private static Integer writeSphereGeometry(PrintWriter out, AtomicInteger entityId, Vec3 center, boolean isEllipsoid, Vec3 ellipsoidDimension) {
        int surfaceId = entityId.getAndIncrement();

        if (isEllipsoid) {
            int degreeU = 2;
            int degreeV = 2;
            // U runs once round (four 90° arcs), V from pole to pole (two 90° arcs); each arc
            // takes two control points after the first.
            int numCtrlPtsU = 9;
            int numCtrlPtsV = 5;

            // Only the distinct knots are listed, one at each arc end: 0, 0.25, 0.5, 0.75, 1 in U
            // and 0, 0.5, 1 in V.
            int numKnotsU = (numCtrlPtsU - 1) / degreeU + 1;
            // Worked: (9 − 1) / 2 + 1 = 5 knots in U and (5 − 1) / 2 + 1 = 3 in V.
            int numKnotsV = (numCtrlPtsV - 1) / degreeV + 1;

            double[] knotsU = new double[numKnotsU];
            double[] knotsV = new double[numKnotsV];

            for (int i = 0; i < numKnotsU; i++) {
                knotsU[i] = (double) i / (numKnotsU - 1);
            }

            for (int i = 0; i < numKnotsV; i++) {
                knotsV[i] = (double) i / (numKnotsV - 1);
            }

            // The ends are clamped (degree + 1) and each joint between two arcs is doubled
            // (degree), so the multiplicities add up to points + degree + 1.
            int[] multU = new int[numKnotsU];
            int[] multV = new int[numKnotsV];

            // Worked: U gets 3,2,2,2,3, which sums to 12 = 9 + 2 + 1; V gets 3,2,3, which sums to
            // 8 = 5 + 2 + 1.
            multU[0] = degreeU + 1;
            multU[numKnotsU - 1] = degreeU + 1;
            for (int i = 1; i < numKnotsU - 1; i++) {
                multU[i] = degreeU;
            }

            multV[0] = degreeV + 1;
            multV[numKnotsV - 1] = degreeV + 1;
            for (int i = 1; i < numKnotsV - 1; i++) {
                multV[i] = degreeV;
            }

            // Rows are indexed by U and columns by V, the same layout in which the point and
            // weight lists are written below.
            int[][] ctrlPointIds = new int[numCtrlPtsU][numCtrlPtsV];
            double[][][] ctrlPoints = new double[numCtrlPtsU][numCtrlPtsV][3];

            double sqrt2Over2 = Math.sqrt(2.0) / 2.0;
            // Each weight is the product of the per-direction weights, 1 on the surface and √2/2
            // at an arc's middle point; for example i = j = 1 gets (√2/2)² = 0.5.
            double[][] weights = new double[numCtrlPtsU][numCtrlPtsV];

            for (int i = 0; i < numCtrlPtsU; i++) {
                // The angles step by π/4. Even indices lie on the ellipse; odd ones are the middle
                // points of their 90° arc, at the corner of its bounding frame, which is 1/cos 45°
                // farther out.
                double uAngle = i * Math.PI / 4;
                double weightU = i % 2 == 1 ? sqrt2Over2 : 1.0;
                double cosU = Math.cos(uAngle) / weightU;
                double sinU = Math.sin(uAngle) / weightU;

                // At j = 0 sinV is 0, so the first point of every U row is the top pole (center.x,
                // center.y, center.z + size.z / 2); j = 4 gathers the bottom pole in the same way,
                // up to rounding. Each pole is therefore a repeated control point, not a single
                // one.
                for (int j = 0; j < numCtrlPtsV; j++) {
                    double vAngle = j * Math.PI / 4;
                    double weightV = j % 2 == 1 ? sqrt2Over2 : 1.0;
                    double cosV = Math.cos(vAngle) / weightV;
                    double sinV = Math.sin(vAngle) / weightV;
                    weights[i][j] = weightU * weightV;

                    // The bounding size is a diameter, so the semi-axes are half of it; for
                    // example i = 2, j = 2 gives (center.x, center.y + size.y / 2, center.z).
                    double x = ellipsoidDimension.x / 2.0 * cosU * sinV + center.x;
                    double y = ellipsoidDimension.y / 2.0 * sinU * sinV + center.y;
                    // At j = 1, cosV and sinV both become 1 after dividing by √2/2. That point
                    // sits at the top height and at full horizontal radius, which is the corner of
                    // the quarter arc's frame.
                    double z = ellipsoidDimension.z / 2.0 * cosV + center.z;

                    ctrlPoints[i][j][0] = x;
                    ctrlPoints[i][j][1] = y;
                    ctrlPoints[i][j][2] = z;

                    int ctrlPointId = entityId.getAndIncrement();
                    ctrlPointIds[i][j] = ctrlPointId;

                    // Locale.ROOT keeps the point as decimal separator whatever writer is passed
                    // in.
                    out.printf(Locale.ROOT,
                            "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                            ctrlPointId, x, y, z
                    );
                }
            }

            // One complex entity holds every subtype's attributes, in alphabetical order.
            out.printf(
                    "#%d=(BOUNDED_SURFACE()B_SPLINE_SURFACE(%d,%d,(\n",
                    surfaceId, degreeU, degreeV
            );

            // Each U row becomes one parenthesised list of its five point references, with rows
            // separated by commas, giving the nested list that B_SPLINE_SURFACE expects.
            for (int i = 0; i < numCtrlPtsU; i++) {
                out.print("(");
                for (int j = 0; j < numCtrlPtsV; j++) {
                    out.printf("#%d", ctrlPointIds[i][j]);
                    if (j < numCtrlPtsV - 1) {
                        out.print(",");
                    }
                }
                out.print(")");
                if (i < numCtrlPtsU - 1) {
                    out.print(",\n");
                }
            }

            // Closed in U only: V runs from pole to pole.
            out.print("),.SPHERICAL_SURF.,.T.,.F.,.F.)\n");

            // The knot part lists the U multiplicities, the V multiplicities, the U knots, the V
            // knots and then the knot type, in that order.
            out.print("B_SPLINE_SURFACE_WITH_KNOTS((");
            for (int i = 0; i < numKnotsU; i++) {
                out.printf("%d", multU[i]);
                if (i < numKnotsU - 1) out.print(",");
            }
            out.print("),(");
            for (int i = 0; i < numKnotsV; i++) {
                out.printf("%d", multV[i]);
                if (i < numKnotsV - 1) out.print(",");
            }
            out.print("),(");
            for (int i = 0; i < numKnotsU; i++) {
                out.printf(Locale.ROOT, "%.6f", knotsU[i]);
                if (i < numKnotsU - 1) out.print(",");
            }
            out.print("),(");
            for (int i = 0; i < numKnotsV; i++) {
                out.printf(Locale.ROOT, "%.6f", knotsV[i]);
                if (i < numKnotsV - 1) out.print(",");
            }
            out.print("),.UNSPECIFIED.)\n");

            // Weights follow in the same row-by-column layout as the control points; for example,
            // row 1 reads 0.707107,0.500000,0.707107,0.500000,0.707107.
            out.print("GEOMETRIC_REPRESENTATION_ITEM()RATIONAL_B_SPLINE_SURFACE((");
            for (int i = 0; i < numCtrlPtsU; i++) {
                out.print("(");
                for (int j = 0; j < numCtrlPtsV; j++) {
                    out.printf(Locale.ROOT, "%.6f", weights[i][j]);
                    if (j < numCtrlPtsV - 1) {
                        out.print(",");
                    }
                }
                out.print(")");
                if (i < numCtrlPtsU - 1) {
                    out.print(",");
                }
            }
            out.print("))REPRESENTATION_ITEM('')SURFACE());\n");

            // Like the sphere below, the closed face's only boundary is a vertex loop at the
            // bottom pole (j = 4).
            int vertexPointId = entityId.getAndIncrement();
            // The vertex reuses control point [0][4], the bottom pole, instead of writing a new
            // point.
            out.printf("#%d=VERTEX_POINT('',#%d);%n", vertexPointId, ctrlPointIds[0][numCtrlPtsV - 1]);
            int vertexLoopId = entityId.getAndIncrement();
            out.printf("#%d=VERTEX_LOOP('',#%d);%n", vertexLoopId, vertexPointId);
            int faceBoundId = entityId.getAndIncrement();
            out.printf("#%d=FACE_BOUND('',#%d,.T.);%n", faceBoundId, vertexLoopId);

            // The sense .T. makes the face's normal follow the surface's own orientation.
            int advancedFaceId = entityId.getAndIncrement();
            out.printf(
                    "#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
                    advancedFaceId, faceBoundId, surfaceId
            );


            int closedShellId = entityId.getAndIncrement();
            out.printf(
                    "#%d=CLOSED_SHELL('',(#%d));%n",
                    closedShellId, advancedFaceId
            );

            int solidBrepId = entityId.getAndIncrement();
            out.printf(
                    "#%d=MANIFOLD_SOLID_BREP('',#%d);%n",
                    solidBrepId, closedShellId
            );

            return solidBrepId;

        } else {

            // The surface is placed at the world-space center with fixed world Z and X axes. This
            // placement is separate from the one written for the representation.
            int centerPointId = entityId.getAndIncrement();
            out.printf(Locale.ROOT,
                    "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                    centerPointId, center.x, center.y, center.z
            );

            int directionZId = entityId.getAndIncrement();
            out.printf(
                    "#%d=DIRECTION('',(0.,0.,1.));%n",
                    directionZId
            );

            int directionXId = entityId.getAndIncrement();
            out.printf(
                    "#%d=DIRECTION('',(1.,0.,0.));%n",
                    directionXId
            );

            int axisPlacementId = entityId.getAndIncrement();
            out.printf(
                    "#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n",
                    axisPlacementId, centerPointId, directionZId, directionXId
            );

            // The radius is half the bounding size in x; the sides are equal on this branch, so
            // any axis gives the same value. For example, a size of 2 gives 1.000000.
            out.printf(Locale.ROOT,
                    "#%d=SPHERICAL_SURFACE('',#%d,%.6f);%n",
                    surfaceId, axisPlacementId, ellipsoidDimension.x / 2.0
            );

            int vertexPointId = entityId.getAndIncrement();
            // Bounding size is the diameter; the bottom pole lies one radius below the center.
            double bottomZ = center.z - ellipsoidDimension.z / 2.0;

            // The pole gets its own CARTESIAN_POINT here, whereas the ellipsoid branch reuses a
            // control point.
            out.printf(Locale.ROOT,
                    "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                    vertexPointId, center.x, center.y, bottomZ
            );


            int vertexId = entityId.getAndIncrement();
            out.printf(
                    "#%d=VERTEX_POINT('',#%d);%n",
                    vertexId, vertexPointId
            );


            int vertexLoopId = entityId.getAndIncrement();
            out.printf(
                    "#%d=VERTEX_LOOP('',#%d);%n",
                    vertexLoopId, vertexId
            );


            int faceBoundId = entityId.getAndIncrement();
            out.printf(
                    "#%d=FACE_BOUND('',#%d,.T.);%n",
                    faceBoundId, vertexLoopId
            );


            int advancedFaceId = entityId.getAndIncrement();
            out.printf(
                    "#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
                    advancedFaceId, faceBoundId, surfaceId
            );


            int closedShellId = entityId.getAndIncrement();
            out.printf(
                    "#%d=CLOSED_SHELL('',(#%d));%n",
                    closedShellId, advancedFaceId
            );

            int solidBrepId = entityId.getAndIncrement();
            out.printf("#%d=MANIFOLD_SOLID_BREP('',#%d);%n", solidBrepId, closedShellId);

            // Returned to writeSphere, which fills the representation template with this id and
            // hands it back as the shape id.
            return solidBrepId;

        }
    }
}
