/*
 * Writes a box, moved into world space by its object's coordinates, as STEP entities: eight
 * corners and twelve straight edges feed six planar faces, which close into a shell and then a
 * solid. Every entity takes its id from the caller's shared counter in the order it is printed,
 * and entities refer only to ids printed before them. writeCube wraps this geometry in product and
 * shape-representation records from STEPExporterUtils and returns the solid's id.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Writes a {@link Cube} to a STEP file as a manifold solid boundary representation.
 */
public class CubicalSurfaceExporter {
	/**
	 * Private, so the class is used only through its static method.
	 */
	private CubicalSurfaceExporter () {}

	/**
	 * Writes a cube together with its product definition and shape representation.
	 *
	 * @param cube A Cubical surface element
	 * @param info Coordinate system information
	 * @return the entity id of the manifold solid BREP
	 */
	public static int writeCube (Cube cube, ObjectInfo info, PrintWriter out,
								 AtomicInteger entityId, int geoContextId) {
		CoordinateSystem coords = info.getCoords();
		Vec3 cubeSize = cube.getBounds().getSize();
		// Exact float equality; this only chooses the default product name.
		boolean isCube = (cubeSize.x == cubeSize.y) && (cubeSize.y == cubeSize.z);
		// A name set on the object wins. Otherwise a 2x2x2 box is called "Cube" and a 2x2x3 box
		// "Cuboid".
		String productName = cube.name != null ? cube.name : (isCube ? "Cube" : "Cuboid");
		STEPExporterUtils.writeProductDefinition (out, entityId, productName);

		String advancedBrepShapeRepresentationData = STEPExporterUtils.writeAdvancedBrepShapeRepresentation (out, entityId, info);
		// The shape representation text is held back and printed only after the geometry, because
		// its placeholders need the solid's id, which exists only once the geometry has been
		// written.
		Integer manifoldSolidBrepId = writeCubeGeometry (out, entityId, coords.fromLocal(), cubeSize);
		// These placeholder strings must match the ones in the text from STEPExporterUtils, or the
		// ids are left unreplaced.
		out.print (advancedBrepShapeRepresentationData
				.replace ("$MANIFOLD_SOLID_BREP-ID$", manifoldSolidBrepId.toString())
				.replace ("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));
		// This is the same id that was written into the shape representation, so callers can refer
		// to the solid elsewhere.
		return manifoldSolidBrepId;
	}


	/**
	 * Prints the whole boundary representation and returns its MANIFOLD_SOLID_BREP id. It draws
	 * 111 ids in all: 16 for corners, 6 directions, 3 vectors, 24 for lines and edge curves, 24
	 * oriented edges, 6 for each face, and 2 for shell and solid. The solid therefore gets the
	 * last id taken, start + 110.
	 */
	private static int writeCubeGeometry (PrintWriter out, AtomicInteger entityId, Mat4 fromLocal, Vec3 cubeSize) {
		// Corners sit at plus or minus half the size on each axis, so the box is centred on its
		// local origin. For example, a size of (2, 4, 6) puts corner 5 at (1, -2, 3) before the
		// transform.
		double[][] corners = new double[8][3];
		for (int i = 0; i < 8; ++i) {
			// Bit 0 of the corner index picks the x side, bit 1 the y side and bit 2 the z side.
			// For example, i = 5 (binary 101) is the corner at +x, -y, +z. Each corner is then
			// carried to world space, so a turned cube keeps its turn.
			Vec3 corner = fromLocal.times (new Vec3 ((i & 1) == 0 ? (-cubeSize.x / 2) : cubeSize.x / 2,
					(i & 2) == 0 ? (-cubeSize.y / 2) : cubeSize.y / 2, (i & 4) == 0 ? (-cubeSize.z / 2) : cubeSize.z / 2));
			corners[i] = new double[] {corner.x, corner.y, corner.z};
		}

		// 3. Create vertices in STEP
		int[] vertexPointIds = new int[8];
		// Each corner needs a point and a vertex that refers to that point. Both arrays are
		// indexed by corner number, so edges can look them up.
		int[] cartesianPointIds = new int[8];
		for (int i = 0; i < 8; i++) {
			// Ids come from the shared counter, so they stay unique across everything written to
			// this file.
			cartesianPointIds[i] = entityId.getAndIncrement();
			vertexPointIds[i] = entityId.getAndIncrement();

			// Coordinates are printed with six decimals, so positions in the file are rounded to
			// 0.000001.
			out.printf ("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
						cartesianPointIds[i], corners[i][0], corners[i][1], corners[i][2]);
			out.printf ("#%d=VERTEX_POINT('',#%d);%n", vertexPointIds[i], cartesianPointIds[i]);
		}

		// 4. Create directions and vectors for edges (the cube's own axes, in world space)
		int[][] directions = {{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}};
		// Even indices are the positive axes and odd indices the negative ones, so axis a has its
		// positive direction at 2a. The vectors and the face normals below depend on this order.
		int[] directionIds = new int[6];
		for (int i = 0; i < 6; i++) {
			directionIds[i] = entityId.getAndIncrement();
			Vec3 direction = fromLocal.timesDirection (new Vec3 (directions[i][0], directions[i][1], directions[i][2]));
			out.printf ("#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n",
						directionIds[i], direction.x, direction.y, direction.z);
		}

		int[] vectorIds = new int[3];
		for (int i = 0; i < 3; i++) {
			// Vector i runs along +X, +Y, +Z: directions 0, 2 and 4.
			vectorIds[i] = entityId.getAndIncrement();
			out.printf ("#%d=VECTOR('',#%d,1.);%n",
						vectorIds[i], directionIds[2 * i]);
		}

		// 5. Create edges
		int[][] edges = {{0, 1}, {0, 2}, {0, 4}, {1, 3}, {1, 5}, {2, 3},
				{2, 6}, {3, 7}, {4, 5}, {4, 6}, {5, 7}, {6, 7}};
		// Each pair differs in exactly one bit and lists the lower corner first. Every edge
		// therefore runs from the negative to the positive side of its axis, which matches the
		// positive vector its line uses.
		int[] lineIds = new int[12];
		int[] edgeCurveIds = new int[12];
		for (int i = 0; i < 12; i++) {
			lineIds[i] = entityId.getAndIncrement();
			edgeCurveIds[i] = entityId.getAndIncrement();
			// The corner index bit that differs between the endpoints gives the edge axis
			int dirIndex = Integer.numberOfTrailingZeros (edges[i][0] ^ edges[i][1]);
			// For edge {1, 3}, 1 ^ 3 = 2, which has one trailing zero, so the line uses vector 1,
			// the +Y one.
			out.printf ("#%d=LINE('',#%d,#%d);\n",
						lineIds[i], cartesianPointIds[edges[i][0]], vectorIds[dirIndex]);
			out.printf ("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
						edgeCurveIds[i], vertexPointIds[edges[i][0]],
						vertexPointIds[edges[i][1]], lineIds[i]);
		}

		// 6. Create oriented edges
		int[] orientedEdgeIds = new int[24];
		// Each edge curve gets two oriented edges: index 2i follows the curve's sense and index
		// 2i+1 runs against it.
		for (int i = 0; i < 12; i++) {
			// Oriented edges in both directions
			orientedEdgeIds[i * 2] = entityId.getAndIncrement();
			orientedEdgeIds[i * 2 + 1] = entityId.getAndIncrement();
			out.printf ("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);\n",
						orientedEdgeIds[i * 2], edgeCurveIds[i]);
			out.printf ("#%d=ORIENTED_EDGE('',*,*,#%d,.F.);\n",
						orientedEdgeIds[i * 2 + 1], edgeCurveIds[i]);
		}

		// 7. Create faces
		// Each loop runs counter-clockwise seen from outside, so every edge is used once each way.
		int[][] faceEdges = {{1, 5, 3, 0}, {8, 10, 11, 9}, {0, 4, 8, 2},
				{6, 11, 7, 5}, {2, 9, 6, 1}, {3, 7, 10, 4}};
		// Every loop takes its first two edges forward and its last two reversed. With the edge
		// order in faceEdges, this walks from corner to corner: face 0 goes 0, 2, 3, 1 and back to
		// 0.
		boolean[][] faceEdgeOrientations = {{true, true, false, false}, {true, true, false, false},
				{true, true, false, false}, {true, true, false, false},
				{true, true, false, false}, {true, true, false, false}};
		// Face i's outward normal is direction 5 - i. Face 0 is the -Z face (index 5) and face 5
		// the +X face (index 0), matching the face centres below.
		int[] faceNormalIndices = {5, 4, 3, 2, 1, 0};
		// The reference direction must not be parallel to the face normal. The z and y faces use
		// the x direction, and the x faces use +y.
		int[] faceRefDirectionIndices = {0, 0, 0, 0, 2, 2};
		// Face centres in local coordinates; they are carried to world space when written.
		double[][] facePoints = {{0, 0, -cubeSize.z / 2}, {0, 0, cubeSize.z / 2},
				{0, -cubeSize.y / 2, 0}, {0, cubeSize.y / 2, 0},
				{-cubeSize.x / 2, 0, 0}, {cubeSize.x / 2, 0, 0}};

		// Create arrays for face parts
		int[] edgeLoopIds = new int[6];
		int[] faceBoundIds = new int[6];
		int[] axis2PlacementIds = new int[6];
		int[] planeIds = new int[6];
		int[] advancedFaceIds = new int[6];

		// Each face takes six ids in a row: loop, bound, centre point, placement, plane and face,
		// each referring only to ids already printed.
		for (int i = 0; i < 6; i++) {
			// Create edge loop
			edgeLoopIds[i] = entityId.getAndIncrement();
			StringBuilder edgeLoopBuilder = new StringBuilder();
			for (int j = 0; j < 4; j++) {
				int edgeIndex = faceEdges[i][j];
				boolean orientation = faceEdgeOrientations[i][j];
				// Even slots hold the forward edge and odd slots the reversed one, matching the
				// pairs built above.
				edgeLoopBuilder.append("#").append(orientedEdgeIds[edgeIndex * 2 + (orientation ? 0 : 1)]);
				if (j < 3) edgeLoopBuilder.append(",");
			}
			out.printf ("#%d=EDGE_LOOP('',(%s));\n", edgeLoopIds[i], edgeLoopBuilder.toString());

			// Create face bound
			faceBoundIds[i] = entityId.getAndIncrement();
			out.printf ("#%d=FACE_BOUND('',#%d,.T.);\n", faceBoundIds[i], edgeLoopIds[i]);

			// Create reference point for face
			int cartesianPointId = entityId.getAndIncrement();
			Vec3 facePoint = fromLocal.times (new Vec3 (facePoints[i][0], facePoints[i][1], facePoints[i][2]));
			out.printf ("#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));\n",
						cartesianPointId, facePoint.x, facePoint.y, facePoint.z);

			// Create axis placement
			axis2PlacementIds[i] = entityId.getAndIncrement();
			out.printf ("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);\n",
						axis2PlacementIds[i], cartesianPointId, directionIds[faceNormalIndices[i]],
						directionIds[faceRefDirectionIndices[i]]);

			// Create plane
			planeIds[i] = entityId.getAndIncrement();
			out.printf ("#%d=PLANE('',#%d);\n", planeIds[i], axis2PlacementIds[i]);

			// Create advanced face
			advancedFaceIds[i] = entityId.getAndIncrement();
			// The plane's axis is the face's outward normal, which is why the face is written with
			// .T., agreeing with the plane.
			out.printf ("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);\n",
						advancedFaceIds[i], faceBoundIds[i], planeIds[i]);
		}

		// 8. Create closed shell
		int closedShellId = entityId.getAndIncrement();
		StringBuilder closedShellBuilder = new StringBuilder ();
		for (int i = 0; i < 6; ++i) {
			closedShellBuilder.append("#").append(advancedFaceIds[i]);
			if (i < 5) closedShellBuilder.append(",");
		}
		out.printf ("#%d=CLOSED_SHELL('',(%s));\n", closedShellId, closedShellBuilder.toString());

		// 9. Create manifold solid BREP
		int manifoldSolidBrepId = entityId.getAndIncrement();
		out.printf ("#%d=MANIFOLD_SOLID_BREP('',#%d);\n", manifoldSolidBrepId, closedShellId);
		return manifoldSolidBrepId;
	}
}
