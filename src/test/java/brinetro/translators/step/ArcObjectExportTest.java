/*
 * Calls ArcObjectExporter.writeArcObject on small arc tubes and checks the STEP text it writes.
 * export turns the output into a map of entities by id through StepExportTest. The tests follow
 * references from one entity to the next to reach points and directions, which xyz parses. Every
 * point checked must sit on the tube's outer or inner wall, and curves, tori and end caps are
 * checked against the tube's bend, axis and placement.
 */
package brinetro.translators.step;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.exporter.ArcObjectExporter;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * An arc tube written by ArcObjectExporter.writeArcObject, the analytic writer STEPExporter uses for
 * an arc whose mesh conversion gives null (ArcObject's never does, so File > Export > STEP does not reach it today).
 */
public class ArcObjectExportTest
{
	/**
	 * An L path: 20 along X, a right-angle bend at P1, then 20 along Y.
	 */
	static final Vec3 P0 = new Vec3(), P1 = new Vec3(20, 0, 0), P2 = new Vec3(20, 20, 0);

	/** Write the arc; the entities by id (type and arguments), the whole text appended to text. */
	static Map<Integer, String> export(ArcObject arc, CoordinateSystem coords, StringBuilder text)
	{
		StringWriter written = new StringWriter();
		PrintWriter out = new PrintWriter(written);
		// Entity ids come from a counter that starts at 10.
		ArcObjectExporter.writeArcObject(arc, new ObjectInfo(arc, coords, "arc"), out, new AtomicInteger(10), 5);
		out.flush();
		text.append(written);
		return StepExportTest.entities(written.toString());
	}

	/** The three numbers of a CARTESIAN_POINT or DIRECTION of that type. */
	static Vec3 xyz(Map<Integer, String> e, int id, String type)
	{
		String s = e.get(id);
		assertTrue(s.startsWith(type + "("), s);
		// Keeps only the text inside the last parenthesised list, so the entity's name is dropped
		// before the numbers are split on commas.
		String[] v = s.replaceAll(".*,\\((.*)\\)\\)", "$1").split(",");
		return new Vec3(Double.parseDouble(v[0]), Double.parseDouble(v[1]), Double.parseDouble(v[2]));
	}

	static void assertOnWall(double fromAxis, String what)
	{
		// The default tube: diameter 1.5, wall 0.065.
		assertTrue(Math.abs(fromAxis - 0.75) < 1e-5 || Math.abs(fromAxis - 0.685) < 1e-5, what + " at " + fromAxis);
	}

	@Test
	public void aNamedBentArcUnderADecimalCommaLocaleIsWrittenAsValidStep()
	{
		Locale old = Locale.getDefault();
		// Under the German default locale, formatting that follows the default writes decimal
		// commas; the finally block restores the old default for other tests.
		Locale.setDefault(Locale.GERMANY);
		try
		{
			ArcObject arc = new ArcObject(new Vec3[] {P0, P1, P2}, null, 0, false);
			arc.name = "Bob's arc";
			StringBuilder text = new StringBuilder();
			Map<Integer, String> e = export(arc, new CoordinateSystem(), text);
			assertFalse(text.indexOf("##") >= 0 || text.indexOf("$") >= 0, text.toString());
			// A digit, a comma and then six digits would be a number written with a decimal comma.
			assertFalse(Pattern.compile("\\d,\\d{6}").matcher(text).find(), text.toString());
			// STEP strings double an apostrophe, so the name must appear as 'Bob''s arc'.
			assertTrue(text.indexOf("MANIFOLD_SOLID_BREP('Bob''s arc',#") >= 0, text.toString());
			int curves = 0;
			for (String s : e.values())
				if (s.startsWith("B_SPLINE_CURVE_WITH_KNOTS"))
				{
					// Group 1 holds the control point references of a degree-3 curve and group 2
					// its knot multiplicities.
					Matcher m = Pattern.compile("\\('',3,\\(([^)]*)\\),\\.[A-Z]+\\.,\\.F\\.,\\.F\\.,\\(([^)]*)\\),").matcher(s);
					assertTrue(m.find(), s);
					int[] points = StepExportTest.refs(m.group(1));
					for (int id : points)
						assertTrue(e.get(id).startsWith("CARTESIAN_POINT"), s);
					int sum = 0;
					for (String k : m.group(2).split(","))
						sum += Integer.parseInt(k);
					// For a B-spline the multiplicities sum to control points + degree + 1; for
					// example six control points need a sum of 10.
					assertEquals(points.length + 3 + 1, sum, s);
					curves++;
				}
			assertEquals(4, curves);
		}
		finally
		{
			Locale.setDefault(old);
		}
	}

	@Test
	public void aBendIsATorusAroundTheBendWhoseFaceEndsAtTheJoint()
	{
		ArcObject arc = new ArcObject(new Vec3[] {P0, P1, P2}, null, 0, false);
		Map<Integer, String> e = export(arc, new CoordinateSystem(), new StringBuilder());
		// ArcObject's right-angle bend is tangent to both segments: its centre is (20 - R, R, 0).
		double r = arc.getBendRadius();
		Vec3 centre = new Vec3(20 - r, r, 0);
		// Two toroidal surfaces must be found, and each one's placement must lead to a point at
		// the bend centre.
		int tori = 0;
		for (String s : e.values())
		{
			if (s.startsWith("TOROIDAL_SURFACE"))
			{
				assertEquals(0, xyz(e, StepExportTest.refs(e.get(StepExportTest.refs(s)[0]))[0], "CARTESIAN_POINT").distance(centre), 1e-5, s);
				tori++;
			}
			if (s.startsWith("B_SPLINE_CURVE_WITH_KNOTS"))
				for (int id : StepExportTest.refs(s))
				{
					Vec3 q = xyz(e, id, "CARTESIAN_POINT").minus(centre);
					// Distance from the torus's core circle: the radial distance in the XY plane
					// minus r, combined with the height z.
					assertOnWall(Math.hypot(Math.hypot(q.x, q.y) - r, q.z), "control point " + e.get(id));
				}
			// The bend's face spans its own segment; the last segment's face starts at the joint.
			if (s.startsWith("EDGE_CURVE") && e.get(StepExportTest.refs(s)[2]).startsWith("B_SPLINE"))
				assertEquals(0, xyz(e, StepExportTest.refs(e.get(StepExportTest.refs(s)[1]))[0], "CARTESIAN_POINT").distance(P1), 1e-5, s);
		}
		assertEquals(2, tori);
	}

	@Test
	public void aStraightTubeInATurnedFrameHasOneCapFacingOutAtEachEndAndItsEdgesOnItsWalls()
	{
		// Local Z is scene X and local Y scene Z, so the tube runs along scene (3, 0, 10).
		ArcObject arc = new ArcObject(new Vec3[] {new Vec3(), new Vec3(0, 10, 3)}, null, 0, false);
		// Local point (0,10,3) maps to scene (3,0,10) from origin (1,2,3): its Y of 10 becomes
		// scene Z and its Z of 3 becomes scene X.
		CoordinateSystem coords = new CoordinateSystem(new Vec3(1, 2, 3), new Vec3(1, 0, 0), new Vec3(0, 0, 1));
		Map<Integer, String> e = export(arc, coords, new StringBuilder());
		Vec3 axis = new Vec3(3, 0, 10).getNormal();
		List<Integer> onWall = new ArrayList<Integer>();
		List<Vec3> capNormals = new ArrayList<Vec3>();
		for (String s : e.values())
		{
			if (s.startsWith("PLANE"))
				capNormals.add(xyz(e, StepExportTest.refs(e.get(StepExportTest.refs(s)[0]))[1], "DIRECTION"));
			if (s.startsWith("EDGE_CURVE"))
				for (int k = 0; k < 2; k++)
					onWall.add(StepExportTest.refs(e.get(StepExportTest.refs(s)[k]))[0]);
			if (s.startsWith("LINE"))
			{
				onWall.add(StepExportTest.refs(s)[0]);
				assertTrue(e.get(StepExportTest.refs(s)[1]).startsWith("VECTOR"), s);
			}
		}
		assertEquals(2, capNormals.size());
		assertTrue(capNormals.stream().anyMatch(n -> n.distance(axis) < 1e-5), capNormals.toString());
		assertTrue(capNormals.stream().anyMatch(n -> n.distance(axis.times(-1)) < 1e-5), capNormals.toString());
		for (int id : onWall)
		{
			Vec3 q = xyz(e, id, "CARTESIAN_POINT").minus(new Vec3(1, 2, 3));
			// The part of q across the axis gives its distance from the tube's axis through
			// (1,2,3).
			assertOnWall(q.minus(axis.times(q.dot(axis))).length(), e.get(id));
		}
	}
}
