package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a Sphere as a solid B-rep: a SPHERICAL_SURFACE when all bounding sizes match, otherwise a
 * rational B-spline surface.
 */
public class SphericalSurfaceExporter {

    private SphericalSurfaceExporter() {
    }

    /**
     * The call order fixes the ids: product definition, then placement, then geometry. The
     * representation line is printed last, once the solid id exists. Returns the
     * MANIFOLD_SOLID_BREP id.
     */
    public static int writeSphere(Sphere sphere, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {

        CoordinateSystem coords = info.getCoords();
        // Transforms the local origin, so center is the object's position in world space.
        Vec3 center = coords.fromLocal().times(new Vec3());
        Vec3 ellipsoidDimension = sphere.getBounds().getSize();

        boolean isEllipsoid = ellipsoidDimension.x != ellipsoidDimension.y ||
                ellipsoidDimension.y != ellipsoidDimension.z;

        // A non-null object name wins; otherwise the label comes from the bounding sizes.
        String productName = sphere.name != null ? sphere.name : isEllipsoid ? "Ellipsoid" : "Sphere";
        STEPExporterUtils.writeProductDefinition(out, entityId, productName);

        String advancedBrepShapeRepresentationData = STEPExporterUtils.writeAdvancedBrepShapeRepresentation(out, entityId, info);

        Integer manifestSolidBrepId = writeSphereGeometry(out, entityId, center, isEllipsoid, ellipsoidDimension);

        out.print(advancedBrepShapeRepresentationData
                .replace("$MANIFOLD_SOLID_BREP-ID$", manifestSolidBrepId.toString())
                .replace("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));

        return manifestSolidBrepId;
    }

    private static Integer writeSphereGeometry(PrintWriter out, AtomicInteger entityId, Vec3 center, boolean isEllipsoid, Vec3 ellipsoidDimension) {
        // Taken before either branch, so the surface gets a lower id than its control points or
        // axis placement.
        int surfaceId = entityId.getAndIncrement();

        if (isEllipsoid) {
            int degreeU = 2;
            int degreeV = 2;
            int numCtrlPtsU = 3;
            int numCtrlPtsV = 3;

            // A clamped knot count is points + degree + 1: 3 + 2 + 1 = 6, giving [0,0,0,1,1,1].
            int numKnotsU = numCtrlPtsU + degreeU + 1;
            int numKnotsV = numCtrlPtsV + degreeV + 1;

            double[] knotsU = new double[numKnotsU];
            double[] knotsV = new double[numKnotsV];

            for (int i = 0; i <= degreeU; i++) {
                knotsU[i] = 0.0;
                knotsU[numKnotsU - 1 - i] = 1.0;
            }

            for (int i = 0; i <= degreeV; i++) {
                knotsV[i] = 0.0;
                knotsV[numKnotsV - 1 - i] = 1.0;
            }

            // 6 - 2·3 = 0, so with the current counts this loop never runs. It would only fill
            // evenly spaced interior knots if the point count grew.
            int numInternalKnotsU = numKnotsU - 2 * (degreeU + 1);
            for (int i = 0; i < numInternalKnotsU; i++) {
                knotsU[degreeU + 1 + i] = (double) (i + 1) / (numInternalKnotsU + 1);
            }

            int numInternalKnotsV = numKnotsV - 2 * (degreeV + 1);
            for (int i = 0; i < numInternalKnotsV; i++) {
                knotsV[degreeV + 1 + i] = (double) (i + 1) / (numInternalKnotsV + 1);
            }

            // Every knot is listed with multiplicity 1, so the six repeated values spell out the
            // clamped vector directly.
            int[] multU = new int[numKnotsU];
            int[] multV = new int[numKnotsV];

            for (int i = 0; i <= degreeU; i++) {
                multU[i] = 1;
                multU[numKnotsU - 1 - i] = 1;
            }
            for (int i = degreeU + 1; i < numKnotsU - degreeU - 1; i++) {
                multU[i] = 1;
            }

            for (int i = 0; i <= degreeV; i++) {
                multV[i] = 1;
                multV[numKnotsV - 1 - i] = 1;
            }
            for (int i = degreeV + 1; i < numKnotsV - degreeV - 1; i++) {
                multV[i] = 1;
            }

            int[][] ctrlPointIds = new int[numCtrlPtsU][numCtrlPtsV];
            double[][][] ctrlPoints = new double[numCtrlPtsU][numCtrlPtsV][3];

            double sqrt2Over2 = Math.sqrt(2.0) / 2.0;
            // Each weight is the product of the per-direction weights 1, √2/2, 1; for example the
            // middle point gets (√2/2)² = 0.5.
            double[][] weights = {
                    {1.0, sqrt2Over2, 1.0},
                    {sqrt2Over2, 0.5, sqrt2Over2},
                    {1.0, sqrt2Over2, 1.0}
            };

            for (int i = 0; i < numCtrlPtsU; i++) {
                // With degree 2 the angles are 0, π/2 and π in both directions.
                double uAngle = i * Math.PI / degreeU;
                double cosU = Math.cos(uAngle);
                double sinU = Math.sin(uAngle);

                for (int j = 0; j < numCtrlPtsV; j++) {
                    double vAngle = j * Math.PI / degreeV;
                    double cosV = Math.cos(vAngle);
                    double sinV = Math.sin(vAngle);

                    // The bounding size multiplies the trig terms directly; for example i = j = 1
                    // gives (center.x, center.y + size.y, center.z) up to rounding.
                    double x = ellipsoidDimension.x * cosU * sinV + center.x;
                    double y = ellipsoidDimension.y * sinU * sinV + center.y;
                    double z = ellipsoidDimension.z * cosV + center.z;

                    ctrlPoints[i][j][0] = x;
                    ctrlPoints[i][j][1] = y;
                    ctrlPoints[i][j][2] = z;

                    int ctrlPointId = entityId.getAndIncrement();
                    ctrlPointIds[i][j] = ctrlPointId;

                    out.printf(
                            "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                            ctrlPointId, x, y, z
                    );
                }
            }

            out.printf(
                    "#%d=B_SPLINE_SURFACE(%d,%d,(\n",
                    surfaceId, degreeU, degreeV
            );

            // Rows follow the U index and columns the V index, matching the weights grid written
            // below.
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

            out.print("),.SPHERICAL_SURF.,.T.,.T.,.F.);\n");

            int bsplineSurfaceWithKnotsId = entityId.getAndIncrement();
            out.printf(
                    "#%d=B_SPLINE_SURFACE_WITH_KNOTS(#%d,\n",
                    bsplineSurfaceWithKnotsId, surfaceId
            );

            // The lists come in this order: U multiplicities, V multiplicities, U knots, V knots.
            out.print("(");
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
                out.printf("%.6f", knotsU[i]);
                if (i < numKnotsU - 1) out.print(",");
            }
            out.print("),(");
            for (int i = 0; i < numKnotsV; i++) {
                out.printf("%.6f", knotsV[i]);
                if (i < numKnotsV - 1) out.print(",");
            }
            out.print("),.UNSPECIFIED.);\n");

            // Each of the three surface records wraps the previous id, and the face refers to the
            // rational one.
            int rationalBSplineSurfaceId = entityId.getAndIncrement();
            out.printf(
                    "#%d=RATIONAL_B_SPLINE_SURFACE(#%d,\n",
                    rationalBSplineSurfaceId, bsplineSurfaceWithKnotsId
            );

            out.print("(");
            for (int i = 0; i < numCtrlPtsU; i++) {
                out.print("(");
                for (int j = 0; j < numCtrlPtsV; j++) {
                    out.printf("%.6f", weights[i][j]);
                    if (j < numCtrlPtsV - 1) {
                        out.print(",");
                    }
                }
                out.print(")");
                if (i < numCtrlPtsU - 1) {
                    out.print(",");
                }
            }
            out.print("));\n");

            int advancedFaceId = entityId.getAndIncrement();
            // The face has an empty bounds list.
            out.printf(
                    "#%d=ADVANCED_FACE('',(),#%d,.T.);%n",
                    advancedFaceId, rationalBSplineSurfaceId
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

            int centerPointId = entityId.getAndIncrement();
            out.printf(
                    "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                    centerPointId, center.x, center.y, center.z
            );

            int directionZId = entityId.getAndIncrement();
            // The axes are fixed to world Z and X; only the center carries the object's placement.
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

            // The bounding size is a diameter, so the radius is size.x / 2; a size of 4 writes
            // 2.000000.
            out.printf(
                    "#%d=SPHERICAL_SURFACE('',#%d,%.6f);%n",
                    surfaceId, axisPlacementId, ellipsoidDimension.x / 2.0
            );

            int vertexPointId = entityId.getAndIncrement();
            // Bounding size is the diameter; the bottom pole lies one radius below the center.
            double bottomZ = center.z - ellipsoidDimension.z / 2.0;

            out.printf(
                    "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
                    vertexPointId, center.x, center.y, bottomZ
            );


            int vertexId = entityId.getAndIncrement();
            out.printf(
                    "#%d=VERTEX_POINT('',#%d);%n",
                    vertexId, vertexPointId
            );


            // A closed sphere face has no edges, so its only boundary is a vertex loop at the
            // bottom pole.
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

            return solidBrepId;

        }
    }
}
