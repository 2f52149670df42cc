/*
 * Writes one curve object as STEP entity lines: a product definition, an axis placement with its
 * shape representation, the control points in global coordinates, a clamped B-spline, a trimmed
 * curve and a curve set. Every entity number comes from the shared entityId counter, so ids stay
 * distinct only while callers pass the same counter. The shape representation is formatted first
 * with placeholders and printed after the geometry, once the curve set id exists.
 */
package brinetro.translators.step.exporter;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class CurveExporter {
	private CurveExporter () {
	}

	/**
	 * Returns the curve set id; geoContextId is written into the shape representation as its
	 * context reference.
	 */
	public static int writeCurve (Curve curve, ObjectInfo info, PrintWriter out, AtomicInteger entityId, int geoContextId) {
		CoordinateSystem coords = info.getCoords();
		String productName = curve.name != null ? curve.name : "Curve";
		STEPExporterUtils.writeProductDefinition (out, entityId, productName);

		String shapeRepresentationData = writeShapeRepresentation (out, entityId, info);
		int geometricCurveSetId = writeCurveGeometry (curve, coords, out, entityId);
		// The placeholders can only be filled here, since the curve set id is reserved inside
		// writeCurveGeometry.
		out.print (shapeRepresentationData
				.replace ("$GEOMETRIC_REPRESENTATION_ITEM_ID$", "#" + geometricCurveSetId)
				.replace ("$GEOMETRIC_REPRESENTATION_CONTEXT_ID$", "#" + geoContextId));

		return geometricCurveSetId;
	}

	private static int writeCurveGeometry (Curve curve, CoordinateSystem coords, PrintWriter out, AtomicInteger entityId) {
		Vec3[] controlPoints = curve.getVertexPositions();
		// A closed curve repeats its first point, so the control polygon closes.
		if (curve.isClosed() && controlPoints.length > 0) {
			// A four-point closed curve becomes five points, the fifth being the first again.
			controlPoints = java.util.Arrays.copyOf (controlPoints, controlPoints.length + 1);
			controlPoints[controlPoints.length - 1] = controlPoints[0];
		}

		int[] ctrlPointIds = new int[controlPoints.length];
		for (int i = 0; i < controlPoints.length; i++) {
			Vec3 p = controlPoints[i];
			// Points are stored in object space and converted through the fromLocal transform
			// before printing.
			Vec3 globalP = coords.fromLocal ().times (p);

			int pointId = entityId.getAndIncrement();
			ctrlPointIds[i] = pointId;

			out.printf ("#%d = CARTESIAN_POINT('', (%.6f, %.6f, %.6f));%n",
					pointId, globalP.x, globalP.y, globalP.z);
		}

		// Calculate a clamped uniform knot vector for the control points
		int degree = Math.min(3, controlPoints.length - 1);
		// Example: five points and degree 3 give nine knots, 0,0,0,0,0.5,1,1,1,1; the first and
		// last degree+1 knots are clamped to 0 and 1.
		int numKnots = controlPoints.length + degree + 1;
		double[] knots = new double[numKnots];

		for (int i = 0; i < numKnots; i++) {
			if (i < degree + 1) {
				knots[i] = 0.0;
			} else if (i >= numKnots - degree - 1) {
				knots[i] = 1.0;
			} else {
				knots[i] = (double)(i - degree) / (controlPoints.length - degree);
			}
		}

		List<Double> distinctKnotsList = new ArrayList<> ();
		List<Integer> multiplicitiesList = new ArrayList<> ();

		double prevKnot = knots[0];
		int mult = 1;

		// Equal knots, within 1e-6, are merged into one value and a count, as STEP lists them; the
		// example above becomes values (0,0.5,1) with multiplicities (4,1,4).
		for (int i = 1; i < numKnots; i++) {
			if (Math.abs (knots[i] - prevKnot) < 1e-6) {
				mult++;
			} else {
				distinctKnotsList.add (prevKnot);
				multiplicitiesList.add (mult);
				prevKnot = knots[i];
				mult = 1;
			}
		}

		// The loop only records a run when the value changes, so the final run is added here.
		distinctKnotsList.add (prevKnot);
		multiplicitiesList.add (mult);

		int bSplineCurveId = entityId.getAndIncrement();
		out.printf ("#%d = B_SPLINE_CURVE_WITH_KNOTS('', %d, (", bSplineCurveId, degree);

		for (int i = 0; i < ctrlPointIds.length; i++) {
			out.printf ("#%d", ctrlPointIds[i]);
			if (i < ctrlPointIds.length - 1) out.print (",");
		}

		// The first flag marks a closed curve and the second says the curve does not
		// self-intersect.
		out.print ("), .UNSPECIFIED., " + (curve.isClosed() ? ".T." : ".F.") + ", .F., (");

		for (int i = 0; i < multiplicitiesList.size(); i++) {
			out.printf ("%d", multiplicitiesList.get(i));
			if (i < multiplicitiesList.size() - 1) out.print (",");
		}

		out.print ("), (");

		for (int i = 0; i < distinctKnotsList.size(); i++) {
			out.printf ("%.6f", distinctKnotsList.get(i));
			if (i < distinctKnotsList.size() - 1) out.print (",");
		}

		String knotType = ".UNSPECIFIED.";
		// Smoothing method 2 selects the piecewise Bezier knot type; any other value leaves it
		// unspecified.
		if (curve.getSmoothingMethod() == 2) knotType = ".PIECEWISE_BEZIER_KNOTS.";

		out.printf ("), %s);%n", knotType);

		int trimmedCurveId = entityId.getAndIncrement();
		// Trimming from parameter 0 to 1 covers the whole knot range, whose clamped ends pass
		// through the first and last control points.
		int startPointId = ctrlPointIds[0];
		int endPointId = ctrlPointIds[ctrlPointIds.length - 1];

		out.printf ("#%d = TRIMMED_CURVE('', #%d, (#%d, PARAMETER_VALUE(0.0)), (#%d, PARAMETER_VALUE(1.0)), .T., .PARAMETER.);%n",
				trimmedCurveId, bSplineCurveId, startPointId, endPointId);

		int geometricCurveSetId = entityId.getAndIncrement();
		out.printf ("#%d = GEOMETRIC_CURVE_SET('', (#%d));%n", geometricCurveSetId, trimmedCurveId);

		return geometricCurveSetId;
	}

	private static String writeShapeRepresentation (PrintWriter out, AtomicInteger entityId, ObjectInfo info) {
		// The returned shape representation keeps placeholders for the item and context ids
		int shapeRepresentationId = entityId.getAndIncrement();
		// Five ids are reserved up front in a fixed order, so the entities can reference each
		// other before they are printed.
		int axisPlacementId = entityId.getAndIncrement();
		int cartesianPointId = entityId.getAndIncrement();
		int directionId1 = entityId.getAndIncrement();
		int directionId2 = entityId.getAndIncrement();

		CoordinateSystem coords = info.getCoords();
		Vec3 origin = coords.getOrigin();
		// AXIS2_PLACEMENT_3D takes its location, then the axis (z), then the reference direction
		// (x), both normalised here.
		Vec3 zAxis = coords.getZDirection().getNormal();
		Vec3 xAxis = coords.getXDirection().getNormal();

		out.printf ("#%d = AXIS2_PLACEMENT_3D('', #%d, #%d, #%d);%n",
				axisPlacementId, cartesianPointId, directionId1, directionId2);

		out.printf ("#%d = CARTESIAN_POINT('', (%.6f, %.6f, %.6f));%n",
				cartesianPointId, origin.x, origin.y, origin.z);

		out.printf ("#%d = DIRECTION('', (%.6f, %.6f, %.6f));%n",
				directionId1, zAxis.x, zAxis.y, zAxis.z);

		out.printf ("#%d = DIRECTION('', (%.6f, %.6f, %.6f));%n",
				directionId2, xAxis.x, xAxis.y, xAxis.z);

		// The line already ends with a newline, so the caller prints it as is.
		String shapeRepresentationData = String.format("#%d = SHAPE_REPRESENTATION('', " +
						"($GEOMETRIC_REPRESENTATION_ITEM_ID$, #%d), " +
						"$GEOMETRIC_REPRESENTATION_CONTEXT_ID$);%n",
				shapeRepresentationId, axisPlacementId);

		return shapeRepresentationData;
	}
}
