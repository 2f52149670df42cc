package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Exporter for ArcObject conversion to STEP format
 */
public class ArcObjectExporter {
    private ArcObjectExporter() {
        // Utility class, prevent instantiation
    }

	/**
	 * Writes one arc as a STEP solid and returns the id of its MANIFOLD_SOLID_BREP. Every entity
	 * takes the next number from the shared counter in write order. getVertexPositions must return
	 * at least two points, or the end-normal lookups index past the array.
	 */
	public static int writeArcObject(ArcObject arc, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		// Get arc geometry
		CoordinateSystem coords = info.getCoords();
		// A null name falls back to "Arc". The same text labels both the product and the brep.
		String productName = arc.name != null ? arc.name : "Arc";

		// Create product definition
		STEPExporterUtils.writeProductDefinition(out, entityId, productName);

		// Create shape definition representation (written after the brep, with its id substituted)
		String advancedBrepShapeRepresentationData = STEPExporterUtils.writeAdvancedBrepShapeRepresentation(out, entityId, info);

		// Create arc geometry
		List<Integer> allFaces = new ArrayList<>();
		// Positions are in the object's local space. Each is moved to scene space with
		// coords.fromLocal() before it is written.
		Vec3[] positions = arc.getVertexPositions();
		// The outer radius is half the diameter, and inner walls subtract the wall thickness from
		// it. For example, diameter 10 and wall 1 give radii 5 and 4.
		double tubeRadius = arc.getTubeDiameter() / 2.0;
		double bendRadius = arc.getBendRadius();
		double wallThickness = arc.getTubeWall();
		
		// Create circular end face at the start
		Vec3 startNormal = coords.fromLocal().timesDirection(positions[1].minus(positions[0])).getNormal();
		// The start cap faces back along the first segment, so its normal points out of the tube.
		allFaces.add(createCircularEndFace(arc, coords.fromLocal().times(positions[0]), 
				startNormal.times(-1), tubeRadius, out, entityId));
		
		for (int i = 0; i < positions.length - 1; i++) {
			Vec3 p1 = coords.fromLocal().times(positions[i]);
			Vec3 p2 = coords.fromLocal().times(positions[i + 1]);
			
			// Check if this is a curved section by examining the angle between segments
			if (i < positions.length - 2) {
				Vec3 p3 = coords.fromLocal().times(positions[i + 2]);
				Vec3 dir1 = (p2.minus(p1)).getNormal();
				Vec3 dir2 = (p3.minus(p2)).getNormal();
				// acos of the dot product of two unit directions gives the joint angle in radians.
				// For example, a right-angle turn has dot 0 and angle π/2. If rounding pushes the
				// dot just above 1, acos returns NaN, the test below is false, and the joint is
				// treated as straight.
				double angle = Math.acos(dir1.dot(dir2));
				
				// A joint at p2 steeper than 1e-6 rad is written as one toroidal face spanning p1
				// to p2; the next iteration writes p2 to p3.
				if (Math.abs(angle) > 1e-6) {
					// Curved section - create toroidal surfaces for both outer and inner walls
					allFaces.addAll(writeToroidalSection(arc, p1, p2, p3, tubeRadius, bendRadius, angle, out, entityId));
					
					// Add inner wall if there's a wall thickness
					if (wallThickness > 0) {
						// The inner wall repeats the bend with the smaller radius. A wall
						// thickness of 0 or less writes no inner surface.
						allFaces.addAll(writeToroidalSection(arc, p1, p2, p3, tubeRadius - wallThickness, bendRadius, angle, out, entityId));
					}
				} else {
					// Straight section - create cylindrical surfaces only
					allFaces.addAll(writeCylindricalSection(arc, p1, p2, tubeRadius, out, entityId));
					
					// Add inner wall if there's a wall thickness
					if (wallThickness > 0) {
						// The inner cylinder shares the axis and ends of the outer one and differs
						// only in radius.
						allFaces.addAll(writeCylindricalSection(arc, p1, p2, tubeRadius - wallThickness, out, entityId));
					}
				}
			} else {
				// Last segment - always straight
				allFaces.addAll(writeCylindricalSection(arc, p1, p2, tubeRadius, out, entityId));
				
				// Add inner wall if there's a wall thickness
				if (wallThickness > 0) {
					allFaces.addAll(writeCylindricalSection(arc, p1, p2, tubeRadius - wallThickness, out, entityId));
				}
			}
		}
		
		// Create circular end face at the end
		Vec3 endNormal = coords.fromLocal().timesDirection(positions[positions.length - 1].minus(positions[positions.length - 2])).getNormal();
		// The end cap faces along the last segment, opposite in sense to the start cap.
		allFaces.add(createCircularEndFace(arc, coords.fromLocal().times(positions[positions.length - 1]), 
				endNormal, tubeRadius, out, entityId));

		// Create closed shell with all faces
		int shellId = createClosedShell(allFaces, out, entityId);

		// Create manifold solid brep
		int brepId = entityId.getAndIncrement();
		out.printf("#%d=MANIFOLD_SOLID_BREP('%s',#%d);%n",
				brepId, productName.replace("'", "''"), shellId);
		// The representation text was built earlier with placeholders. Substituting the brep id and
		// the context id here links that representation to this solid and to the geometric context.
		out.printf(advancedBrepShapeRepresentationData.replace("$MANIFOLD_SOLID_BREP-ID$", "" + brepId)
				.replace("#$GEOMETRIC_REPRESENTATION_CONTEXT-ID$", "#" + geoContextId));

		return brepId;
	}

	/**
	 * Write tube surfaces for an arc
	 */
	private static List<Integer> writeTubeSurfaces(ArcObject arc, CoordinateSystem coords, PrintWriter out, AtomicInteger entityId, boolean outer) {
		List<Integer> faces = new ArrayList<>();

		Vec3[] positions = arc.getVertexPositions();
		double radius = arc.getTubeDiameter() / 2.0;
		// The inner surface uses the outer radius minus the wall thickness.
		if (!outer) {
			radius -= arc.getTubeWall();
		}

		// Create cylindrical surfaces for each segment
		for (int i = 0; i < positions.length - 1; i++) {
			Vec3 p1 = coords.fromLocal().times(positions[i]);
			Vec3 p2 = coords.fromLocal().times(positions[i + 1]);

			// Check if this is a curved section
			if (i < positions.length - 2) {
				Vec3 p3 = coords.fromLocal().times(positions[i + 2]);
				Vec3 dir1 = (p2.minus(p1)).getNormal();
				Vec3 dir2 = (p3.minus(p2)).getNormal();

				// Calculate bend angle
				double angle = Math.acos(dir1.dot(dir2));

				// This path treats a joint as a bend only above 0.001 rad, while writeArcObject
				// uses 1e-6.
				if (Math.abs(angle) > 0.001) {
					// Create toroidal section for bend
					faces.addAll(writeToroidalSection(arc, p1, p2, p3, radius, arc.getBendRadius(), angle, out, entityId));
				} else {
					// Straight section
					faces.addAll(writeCylindricalSection(arc, p1, p2, radius, out, entityId));
				}
			} else {
				// Last segment
				faces.addAll(writeCylindricalSection(arc, p1, p2, radius, out, entityId));
			}
		}

		return faces;
	}

	/**
	 * Create an axis placement from an origin, a Z direction and an optional X direction
	 */
	private static int createAxisPlacement3D(PrintWriter out, AtomicInteger entityId, Vec3 origin, Vec3 zDir, Vec3 xDir) {
		// Create origin point
		int locationId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
				locationId, origin.x, origin.y, origin.z);

		// Create Z axis
		int zDirId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n",
				zDirId, zDir.x, zDir.y, zDir.z);

		// Create X axis (if not provided, create a perpendicular vector)
		Vec3 refDir;
		// With no X direction given, one is derived. When Z lies within about 2.6° of the global Z
		// axis (|z| > 0.999), global X is used instead, because (-y, x, 0) shrinks toward zero
		// there.
		if (xDir == null) {
			// Find a vector perpendicular to zDir
			if (Math.abs(zDir.z) > 0.999) {
				refDir = new Vec3(1, 0, 0);
			} else {
				// (-y, x, 0) has zero dot product with zDir. For example, zDir (1,0,0) gives
				// refDir (0,1,0).
				refDir = new Vec3(-zDir.y, zDir.x, 0).getNormal();
			}
		} else {
			refDir = xDir;
		}

		int refDirId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n",
				refDirId, refDir.x, refDir.y, refDir.z);

		// Create axis placement
		int axisId = entityId.getAndIncrement();
		out.printf("#%d=AXIS2_PLACEMENT_3D('',#%d,#%d,#%d);%n",
				axisId, locationId, zDirId, refDirId);

		return axisId;
	}

	/**
	 * Create a closed shell from a list of face IDs
	 */
	private static int createClosedShell(List<Integer> faceIds, PrintWriter out, AtomicInteger entityId) {
		// The shell id is drawn only after all faces are written, so it is higher than every face
		// id it lists.
		int shellId = entityId.getAndIncrement();
		StringBuilder facesStr = new StringBuilder();
		for (int i = 0; i < faceIds.size(); i++) {
			if (i > 0) facesStr.append(",");
			facesStr.append("#").append(faceIds.get(i));
		}
		out.printf("#%d=CLOSED_SHELL('',(%s));%n", shellId, facesStr.toString());
		return shellId;
	}

	/**
	 * Write cylindrical section of tube
	 */
	private static List<Integer> writeCylindricalSection(ArcObject arc, Vec3 p1, Vec3 p2, double radius,
	                                                    PrintWriter out, AtomicInteger entityId) {
		List<Integer> faces = new ArrayList<>();

		// Calculate segment direction and create local coordinate system
		Vec3 axis = (p2.minus(p1)).getNormal();
		// radialDir becomes the cylinder's reference X direction, the same vector
		// createLongitudinalEdges takes as angle 0.
		Vec3 radialDir = calculatePerpendicularVector(axis);

		// Create axis placement for cylinder
		int axisId = createAxisPlacement3D(out, entityId, p1, axis, radialDir);

		// Create cylindrical surface
		int cylinderId = entityId.getAndIncrement();
		// A STEP cylinder is unbounded along its axis. Only the face's edges limit it to the
		// segment.
		out.printf(Locale.ROOT, "#%d=CYLINDRICAL_SURFACE('',#%d,%.6f);%n",
				cylinderId, axisId, radius);

		// Create vertex points at the segment ends
		createVertexPoint(out, entityId, p1);
		createVertexPoint(out, entityId, p2);

		// Create edge curves for the cylinder boundaries
		// 1. Circular edges at the ends
		int circle1Id = createCircularEdge(out, entityId, p1, axis.times(-1), radius);
		int circle2Id = createCircularEdge(out, entityId, p2, axis, radius);
		
		// 2. Longitudinal edges (4 lines along the cylinder)
		List<Integer> longEdges = createLongitudinalEdges(out, entityId, p1, p2, radius, axis);
		
		// Create edge loops for the face boundaries
		List<Integer> allEdges = new ArrayList<>();
		allEdges.add(circle1Id);
		allEdges.add(circle2Id);
		allEdges.addAll(longEdges);
		
		// Create the edge loop for the cylindrical face
		int edgeLoopId = createEdgeLoop(out, entityId, allEdges);
		
		// Create the face bound
		int faceBoundId = entityId.getAndIncrement();
		out.printf("#%d=FACE_BOUND('',#%d,.T.);%n", faceBoundId, edgeLoopId);
		
		// Create the advanced face for the cylindrical surface
		int faceId = entityId.getAndIncrement();
		out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
				faceId, faceBoundId, cylinderId);
		faces.add(faceId);

		// Add circular end caps unless the end is connected to another section
		if (!isConnectedToOtherSection(p1)) {
			int startCapId = createCircularEndFace(arc, p1, axis.times(-1), radius, out, entityId);
			faces.add(startCapId);
		}
		
		if (!isConnectedToOtherSection(p2)) {
			int endCapId = createCircularEndFace(arc, p2, axis, radius, out, entityId);
			faces.add(endCapId);
		}

		return faces;
	}

	/**
	 * Create a circular edge for advanced B-rep representation
	 */
	private static int createCircularEdge(PrintWriter out, AtomicInteger entityId, 
	                                     Vec3 center, Vec3 normal, double radius) {
		// Create axis placement for the circle
		int axisId = createAxisPlacement3D(out, entityId, center, normal, null);
		
		// Create the circle
		int circleId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=CIRCLE('',#%d,%.6f);%n",
				circleId, axisId, radius);
		
		// Create vertex point(s) for the circle
		// For simplicity, we'll create one vertex at angle 0
		int edgeCurveId = entityId.getAndIncrement();
		
		// For a circle, we need a starting vertex
		// Let's use the point at angle 0 on the circle
		int startVertexId = createVertexPoint(out, entityId, 
				center.plus(calculatePerpendicularVector(normal).times(radius)));
		
		// Create the edge curve
		out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
				edgeCurveId, startVertexId, startVertexId, circleId);
		
		// Create oriented edge
		int orientedEdgeId = entityId.getAndIncrement();
		// A full circle is a single edge whose start and end vertex are the same point, placed at
		// radius along the perpendicular of the normal.
		out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n",
				orientedEdgeId, edgeCurveId);
		
		return orientedEdgeId;
	}
	
	/**
	 * Create an edge loop from a list of edges
	 */
	private static int createEdgeLoop(PrintWriter out, AtomicInteger entityId, List<Integer> edgeIds) {
		int edgeLoopId = entityId.getAndIncrement();
		StringBuilder edgesStr = new StringBuilder();
		for (int i = 0; i < edgeIds.size(); i++) {
			if (i > 0) edgesStr.append(",");
			edgesStr.append("#").append(edgeIds.get(i));
		}
		out.printf("#%d=EDGE_LOOP('',(%s));%n", edgeLoopId, edgesStr.toString());
		return edgeLoopId;
	}
	
	/**
	 * Calculate a vector perpendicular to the given vector
	 */
	private static Vec3 calculatePerpendicularVector(Vec3 v) {
		// Find a vector perpendicular to v
		if (Math.abs(v.z) > 0.9) {
			// If v is mostly in z, cross it with x
			return v.cross(new Vec3(1, 0, 0)).getNormal();
		} else {
			// Otherwise use z
			return new Vec3(-v.y, v.x, 0).getNormal();
		}
	}
	
	/**
	 * Create longitudinal edges for a cylindrical surface
	 */
	private static List<Integer> createLongitudinalEdges(PrintWriter out, AtomicInteger entityId,
	                                                    Vec3 p1, Vec3 p2, double radius, Vec3 axis) {
		List<Integer> edges = new ArrayList<>();
		
		// Create 4 lines along the cylinder surface (at 0°, 90°, 180°, 270°)
		Vec3 radialDir = calculatePerpendicularVector(axis);
		// crossDir completes a frame with axis and radialDir. The four offsets then fall at 0°,
		// 90°, 180° and 270°, so radius 5 puts the vertices 5 units along ±radialDir and
		// ±crossDir.
		Vec3 crossDir = axis.cross(radialDir).getNormal();
		
		// Create start and end vertex points for each line
		int[] startVertices = new int[4];
		int[] endVertices = new int[4];
		for (int i = 0; i < 4; i++) {
			double angle = i * Math.PI / 2;
			Vec3 offset = radialDir.times(Math.cos(angle)).plus(crossDir.times(Math.sin(angle))).times(radius);
			startVertices[i] = createVertexPoint(out, entityId, p1.plus(offset));
			endVertices[i] = createVertexPoint(out, entityId, p2.plus(offset));
		}
		
		for (int i = 0; i < 4; i++) {
			// Create line
			int lineId = entityId.getAndIncrement();
			// The full segment vector is passed in, and createDirection normalises it before
			// writing; the VECTOR keeps its length. The line runs through the start vertex's
			// point, which createVertexPoint wrote just before that vertex.
			Vec3 direction = (p2.minus(p1));
			int vectorId = entityId.getAndIncrement();
			out.printf(Locale.ROOT, "#%d=VECTOR('',#%d,%.6f);%n", vectorId, createDirection(out, entityId, direction), direction.length());
			out.printf("#%d=LINE('',#%d,#%d);%n",
					lineId, startVertices[i] - 1, vectorId);
			
			// Create edge curve
			int edgeCurveId = entityId.getAndIncrement();
			out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
					edgeCurveId, startVertices[i], endVertices[i], lineId);
			
			// Create oriented edge
			int orientedEdgeId = entityId.getAndIncrement();
			out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n",
					orientedEdgeId, edgeCurveId);
			
			edges.add(orientedEdgeId);
		}
		
		return edges;
	}
	
	/**
	 * Create a vertex point
	 */
	private static int createVertexPoint(PrintWriter out, AtomicInteger entityId, Vec3 position) {
		// A vertex references a point, so each call uses two ids: the point first, then the
		// vertex.
		int pointId = createCartesianPoint(out, entityId, position);
		int vertexId = entityId.getAndIncrement();
		out.printf("#%d=VERTEX_POINT('',#%d);%n", vertexId, pointId);
		return vertexId;
	}
	
	/**
	 * Create a Cartesian point
	 */
	private static int createCartesianPoint(PrintWriter out, AtomicInteger entityId, Vec3 position) {
		int pointId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=CARTESIAN_POINT('',(%.6f,%.6f,%.6f));%n",
				pointId, position.x, position.y, position.z);
		return pointId;
	}
	
	/**
	 * Create a direction vector
	 */
	private static int createDirection(PrintWriter out, AtomicInteger entityId, Vec3 direction) {
		// DIRECTION is written as a unit vector whatever the input length.
		Vec3 normalDir = direction.getNormal();
		int directionId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=DIRECTION('',(%.6f,%.6f,%.6f));%n",
				directionId, normalDir.x, normalDir.y, normalDir.z);
		return directionId;
	}
	
	/**
	 * Check if a point is connected to another section of the arc
	 */
	private static boolean isConnectedToOtherSection(Vec3 point) {
		// Every section end meets the next section or one of the arc's end caps, which
		// writeArcObject writes itself; always returns true
		return true;
	}

	/**
	 * Write toroidal section for bent parts
	 */
	private static List<Integer> writeToroidalSection(ArcObject arc, Vec3 p1, Vec3 p2, Vec3 p3,
	                                                 double radius, double bendRadius, double angle,
	                                                 PrintWriter out, AtomicInteger entityId) {
		List<Integer> faces = new ArrayList<>();

		// Calculate local coordinate system for the torus
		Vec3 dir1 = (p2.minus(p1)).getNormal();
		Vec3 dir2 = (p3.minus(p2)).getNormal();
		// normal is perpendicular to the plane of the two segments and becomes the torus axis.
		// binormal lies in that plane at right angles to dir1, toward the turn.
		Vec3 normal = dir1.cross(dir2).getNormal();
		Vec3 binormal = normal.cross(dir1).getNormal();

		// Create torus center point: the bend starts at the tangent length R tan(angle/2) before p2
		Vec3 bendCenter = p2.minus(dir1.times(bendRadius * Math.tan(angle / 2))).plus(binormal.times(bendRadius));

		// Create axis placement
		int axisId = createAxisPlacement3D(out, entityId, bendCenter, normal, dir1);

		// Create toroidal surface
		int torusId = entityId.getAndIncrement();
		// The arguments are the major radius (bendRadius) then the minor radius (tube radius). For
		// example, a bend of 20 with tube radius 5 spans 15 to 25 from the axis.
		out.printf(Locale.ROOT, "#%d=TOROIDAL_SURFACE('',#%d,%.6f,%.6f);%n",
				torusId, axisId, bendRadius, radius);

		// The angle we received is already in radians, so we use it directly
		double startAngle = 0;
		// The edge curves sweep from 0 to the joint angle, for example π/2 at a right-angle joint.
		double endAngle = angle;
		
		// Create vertex points
		int startVertexId = createVertexPoint(out, entityId, p1);
		int endVertexId = createVertexPoint(out, entityId, p2);
		
		// Create edge curves
		// For toroidal surfaces, we have 4 curves:
		// 1. Two circular curves at the start and end (boundary circles)
		// 2. Two longitudinal curves (along the tube direction)
		
		// Create boundary circles
		int startCircleId = createCircularEdge(out, entityId, p1, dir1, radius);
		// The boundary circles sit at p1 and p2, facing along the incoming and outgoing
		// directions.
		int endCircleId = createCircularEdge(out, entityId, p2, dir2, radius);
		
		// Create longitudinal curves using B-spline for toroidal surfaces
		// These curves follow the surface parameters
		int curve1Id = createToroidalEdgeCurve(out, entityId, torusId, 
		                                      startVertexId, endVertexId,
		                                      startAngle, endAngle, bendCenter, binormal, dir1,
		                                      bendRadius, radius, true);
		// isOuter false selects the curve at bendRadius minus the tube radius, and true the curve
		// at bendRadius plus it.
		int curve2Id = createToroidalEdgeCurve(out, entityId, torusId,
		                                      startVertexId, endVertexId,
		                                      startAngle, endAngle, bendCenter, binormal, dir1,
		                                      bendRadius, radius, false);
		
		// Create edge loop with all 4 curves
		List<Integer> edgeCurves = new ArrayList<>();
		// The loop lists the two sweep curves first, then the start and end circles.
		edgeCurves.add(curve1Id);
		edgeCurves.add(curve2Id);
		edgeCurves.add(startCircleId);
		edgeCurves.add(endCircleId);
		
		int edgeLoopId = createEdgeLoop(out, entityId, edgeCurves);
		
		// Create face bound
		int faceBoundId = entityId.getAndIncrement();
		out.printf("#%d=FACE_BOUND('',#%d,.T.);%n", faceBoundId, edgeLoopId);
		
		// Create advanced face
		int faceId = entityId.getAndIncrement();
		out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
				faceId, faceBoundId, torusId);
		faces.add(faceId);

		return faces;
	}
	
	/**
	 * Create a B-spline curve on a toroidal surface
	 */
	private static int createToroidalEdgeCurve(PrintWriter out, AtomicInteger entityId,
	                                          int torusId, int v1Id, int v2Id,
	                                          double startAngle, double endAngle,
	                                          Vec3 center, Vec3 inward, Vec3 along,
	                                          double bendRadius, double tubeRadius,
	                                          boolean isOuter) {
		// Create B-spline curve following the torus surface
		// For a torus, curves can be expressed as u=const or v=const in parameter space
		
		// This creates a B-spline curve with control points along the torus
		int curveId = entityId.getAndIncrement();
		
		// Create control points for a B-spline curve
		List<Integer> controlPoints = new ArrayList<>();
		// The points at the start and end angles are the first and last control points, with
		// numPoints − 2 computed points between them.
		controlPoints.add(createCartesianPoint(out, entityId, calculateToroidalPoint(center, inward, along, bendRadius, tubeRadius, startAngle, isOuter)));
		
		// Add intermediate control points along the curve
		int numPoints = 5; // Start, middle points, and end
		for (int i = 1; i < numPoints - 1; i++) {
			// For numPoints 5, t is 1/4, 2/4 and 3/4. With endAngle π/2 that gives angles π/8, π/4
			// and 3π/8.
			double t = (double) i / (numPoints - 1);
			double angle = startAngle + t * (endAngle - startAngle);
			
			// Calculate point on torus surface
			Vec3 point = calculateToroidalPoint(center, inward, along, bendRadius, tubeRadius, angle, isOuter);
			int pointId = createCartesianPoint(out, entityId, point);
			controlPoints.add(pointId);
		}
		
		controlPoints.add(createCartesianPoint(out, entityId, calculateToroidalPoint(center, inward, along, bendRadius, tubeRadius, endAngle, isOuter)));
		
		// Create B-spline curve
		StringBuilder controlPointsStr = new StringBuilder();
		for (int i = 0; i < controlPoints.size(); i++) {
			if (i > 0) controlPointsStr.append(",");
			controlPointsStr.append("#").append(controlPoints.get(i));
		}
		
		// Writes degree 3 and knot multiplicities (4, numPoints − 4, 4), which is (4, 1, 4) for five
		// points, over the parameter range 0 to 1.
		out.printf("#%d=B_SPLINE_CURVE_WITH_KNOTS('',3,(%s),.UNSPECIFIED.,.F.,.F.,(4,%d,4),(0.,0.5,1.),.UNSPECIFIED.);%n",
				curveId, controlPointsStr.toString(), numPoints - 4);
		
		// Create edge curve
		int edgeCurveId = entityId.getAndIncrement();
		out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
				edgeCurveId, v1Id, v2Id, curveId);
		
		// Create oriented edge
		int orientedEdgeId = entityId.getAndIncrement();
		out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n",
				orientedEdgeId, edgeCurveId);
		
		return orientedEdgeId;
	}
	
	/**
	 * Calculate a point on the torus surface
	 */
	private static Vec3 calculateToroidalPoint(Vec3 center, Vec3 inward, Vec3 along, double bendRadius, double tubeRadius,
	                                          double angle, boolean isOuter) {
		// Parametric equation for a torus
		// angle is the parameter along the tube direction
		double r = isOuter ? (bendRadius + tubeRadius) : (bendRadius - tubeRadius);
		
		// Point on torus in the bend's plane: x runs against inward from the center, y along
		double x = r * Math.cos(angle);
		// r is bendRadius plus or minus the tube radius. For example, bend 20, tube 5, outer and
		// angle π/2 give center + along * 25.
		double y = r * Math.sin(angle);
		
		return center.minus(inward.times(x)).plus(along.times(y));
	}

	/**
	 * Create circular end face
	 */
	private static int createCircularEndFace(ArcObject arc, Vec3 center, Vec3 normal,
	                                        double radius, PrintWriter out, AtomicInteger entityId) {
		// Create axis placement for the circular face
		int axisId = createAxisPlacement3D(out, entityId, center, normal, null);

		// Create planar surface
		int planeId = entityId.getAndIncrement();
		// The plane and the circle share one axis placement, so the circle lies in the face's
		// plane around center.
		out.printf("#%d=PLANE('',#%d);%n", planeId, axisId);

		// Create circle points
		int circleId = entityId.getAndIncrement();
		out.printf(Locale.ROOT, "#%d=CIRCLE('',#%d,%.6f);%n", circleId, axisId, radius);

		// Create advanced face
		// For simplicity, we'll create a single face with a circular edge loop
		// Create vertex for the circle start point
		Vec3 radialDir = calculatePerpendicularVector(normal);
		// A single vertex at radius along the perpendicular serves as both ends of the closed
		// circular edge.
		Vec3 startPoint = center.plus(radialDir.times(radius));
		int startVertexId = createVertexPoint(out, entityId, startPoint);
		
		// Create the circular edge curve
		int edgeCurveId = entityId.getAndIncrement();
		out.printf("#%d=EDGE_CURVE('',#%d,#%d,#%d,.T.);%n",
				edgeCurveId, startVertexId, startVertexId, circleId);
		
		// Create oriented edge
		int orientedEdgeId = entityId.getAndIncrement();
		out.printf("#%d=ORIENTED_EDGE('',*,*,#%d,.T.);%n",
				orientedEdgeId, edgeCurveId);
		
		// Create edge loop with single edge
		int edgeLoopId = entityId.getAndIncrement();
		out.printf("#%d=EDGE_LOOP('',(#%d));%n", edgeLoopId, orientedEdgeId);
		
		// Create face bound
		int faceBoundId = entityId.getAndIncrement();
		// End caps use FACE_OUTER_BOUND, while the cylinder and torus faces use FACE_BOUND.
		out.printf("#%d=FACE_OUTER_BOUND('',#%d,.T.);%n", faceBoundId, edgeLoopId);
		
		// Create advanced face
		int faceId = entityId.getAndIncrement();
		out.printf("#%d=ADVANCED_FACE('',(#%d),#%d,.T.);%n",
				faceId, faceBoundId, planeId);

		return faceId;
	}
}
