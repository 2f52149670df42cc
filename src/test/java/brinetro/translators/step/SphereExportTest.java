/*
 * Checks the STEP written for spheres, whose semi-axes can differ, by parsing the text back.
 * entities splits the text into bodies keyed by id with white space removed, and group and rows
 * pull arguments out by regex. knots and basis rebuild the rational B-spline surface so it can be
 * evaluated and compared with the ellipsoid's equation. A second test goes through the window's
 * Export menu, using StepRoundTripTest's dialog helpers, to check the numbers written under a
 * decimal comma locale.
 */
package brinetro.translators.step;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.translators.step.exporter.SphericalSurfaceExporter;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** STEP export of spheres and ellipsoids, read back from the written text. */
public class SphereExportTest
{
	/** Entity bodies by id, without "#id=", the ";" and white space. */
	static Map<String, String> entities(String text)
	{
		Map<String, String> map = new HashMap<String, String>();
		// Entities end at a semicolon followed by a line break; pieces that don't match #id= are
		// skipped.
		for (String e : text.split(";\\R"))
		{
			Matcher m = Pattern.compile("(#\\d+)\\s*=(.*)", Pattern.DOTALL).matcher(e.trim());
			if (m.matches())
				map.put(m.group(1), m.group(2).replaceAll("\\s", ""));
		}
		return map;
	}

	static String group(String body, String regex)
	{
		Matcher m = Pattern.compile(regex).matcher(body);
		assertTrue(m.find(), regex + " in " + body);
		return m.group(1);
	}

	/** The rows of a list of lists such as ((a,b),(c,d)). */
	static String[][] rows(String list)
	{
		// Drops the outer (( and )) and splits the inner rows, so a row must not itself contain
		// parentheses.
		return Arrays.stream(list.substring(2, list.length() - 2).split("\\),\\(")).map(r -> r.split(",")).toArray(String[][]::new);
	}

	/** The full knot vector from the distinct knots and their multiplicities, which must rise strictly. */
	static double[] knots(String mults, String values)
	{
		// For example multiplicities 3,3 over knots 0,1 give 0,0,0,1,1,1.
		String[] m = mults.split(","), k = values.split(",");
		double[] full = new double[0];
		for (int i = 0; i < k.length; i++)
		{
			assertTrue(i == 0 || Double.parseDouble(k[i]) > Double.parseDouble(k[i - 1]), values);
			int n = full.length;
			full = Arrays.copyOf(full, n + Integer.parseInt(m[i]));
			Arrays.fill(full, n, full.length, Double.parseDouble(k[i]));
		}
		return full;
	}

	static double basis(double[] k, int i, int p, double t)
	{
		if (p == 0)
			return k[i] <= t && t < k[i + 1] ? 1 : 0;
		double a = k[i + p] > k[i] ? (t - k[i]) / (k[i + p] - k[i]) * basis(k, i, p - 1, t) : 0;
		double b = k[i + p + 1] > k[i + 1] ? (k[i + p + 1] - t) / (k[i + p + 1] - k[i + 1]) * basis(k, i + 1, p - 1, t) : 0;
		return a + b;
	}

	@Test
	public void anEllipsoidIsOneRationalSurfaceOnItsBoundsInABoundedFace()
	{
		Vec3 c = new Vec3(1, 2, 3);
		Sphere sphere = new Sphere(1, 2, 3);
		StringWriter text = new StringWriter();
		ObjectInfo info = new ObjectInfo(sphere, new CoordinateSystem(c, Vec3.vz(), Vec3.vy()), "Ellipsoid");
		SphericalSurfaceExporter.writeSphere(sphere, info, new PrintWriter(text, true), new AtomicInteger(10), 3);
		Map<String, String> e = entities(text.toString());

		// The face has a bound and refers to one complex entity holding every B-spline subtype.
		String face = e.values().stream().filter(b -> b.startsWith("ADVANCED_FACE(")).findFirst().get();
		assertTrue(e.get(group(face, "^ADVANCED_FACE\\('',\\((#\\d+)")).startsWith("FACE_BOUND("), face);
		String s = e.get(group(face, ",(#\\d+),\\.T\\.\\)$"));
		assertTrue(s.startsWith("(") && s.contains("B_SPLINE_SURFACE_WITH_KNOTS(") && s.contains("RATIONAL_B_SPLINE_SURFACE("), s);

		// Degree 2 both ways, so each knot vector must have the control point count + 3 entries.
		String[][] ids = rows(group(s, "B_SPLINE_SURFACE\\(2,2,(\\(.*?\\)\\))"));
		String[][] w = rows(group(s, "RATIONAL_B_SPLINE_SURFACE\\((\\(.*?\\)\\))"));
		Matcher k = Pattern.compile("B_SPLINE_SURFACE_WITH_KNOTS\\(\\(([^)]*)\\),\\(([^)]*)\\),\\(([^)]*)\\),\\(([^)]*)\\)").matcher(s);
		assertTrue(k.find(), s);
		double[] ku = knots(k.group(1), k.group(3)), kv = knots(k.group(2), k.group(4));
		assertEquals(ids.length + 3, ku.length);
		assertEquals(ids[0].length + 3, kv.length);
		double[][][] p = new double[ids.length][ids[0].length][];
		for (int i = 0; i < ids.length; i++)
			for (int j = 0; j < ids[0].length; j++)
				p[i][j] = Arrays.stream(group(e.get(ids[i][j]), "CARTESIAN_POINT\\('',\\((.*)\\)\\)").split(",")).mapToDouble(Double::parseDouble).toArray();

		// Points of the surface lie on the ellipsoid of semi-axes 1, 2, 3, and its extremes are reached.
		double[] min = {9, 9, 9}, max = {-9, -9, -9};
		for (int a = 0; a <= 32; a++)
			for (int b = 0; b <= 16; b++)
			{
				// u and v stay just below 1 because basis returns 0 at the last knot, which would
				// leave sw at zero.
				double u = Math.min(a / 32.0, 1 - 1e-12), v = Math.min(b / 16.0, 1 - 1e-12), sw = 0;
				double[] q = new double[3];
				for (int i = 0; i < p.length; i++)
					for (int j = 0; j < p[0].length; j++)
					{
						// Each control point is weighted by its basis product times its weight,
						// and the sum is divided by the total weight.
						double f = basis(ku, i, 2, u) * basis(kv, j, 2, v) * Double.parseDouble(w[i][j]);
						sw += f;
						for (int d = 0; d < 3; d++)
							q[d] += f * p[i][j][d];
					}
				Vec3 pt = new Vec3(q[0] / sw - c.x, q[1] / sw - c.y, q[2] / sw - c.z);
				assertEquals(1, pt.x * pt.x + pt.y * pt.y / 4 + pt.z * pt.z / 9, 1e-4, "u " + u + " v " + v);
				double[] xyz = {pt.x, pt.y, pt.z};
				for (int d = 0; d < 3; d++)
				{
					min[d] = Math.min(min[d], xyz[d]);
					max[d] = Math.max(max[d], xyz[d]);
				}
			}
		assertArrayEquals(new double[] {-1, -2, -3, 1, 2, 3}, new double[] {min[0], min[1], min[2], max[0], max[1], max[2]}, 1e-4);
	}

	@Test
	public void aSphereExportedThroughTheMenuUnderADecimalCommaLocaleWritesPoints() throws Exception
	{
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try
		{
			Scene scene = new Scene();
			// A sphere of radius 1.5 placed at (-4,0.5,1).
			StepRoundTripTest.add(scene, new Sphere(1.5, 1.5, 1.5), new Vec3(-4, 0.5, 1), null);
			ADSWindow window = new ADSWindow(scene);
			File file = new File(Files.createTempDirectory("step").toFile(), "ball.step");
			// Export is clicked by its menu label, the options dialog confirmed with OK on the
			// event thread, and the file chooser given the path.
			StepRoundTripTest.clickMenu(window, "Export");
			AbstractButton ok = StepRoundTripTest.waitFor(() -> StepRoundTripTest.inDialog(AbstractButton.class, "OK"));
			StepRoundTripTest.onEDT(ok::doClick);
			StepRoundTripTest.chooseFile(file);
			SwingUtilities.invokeAndWait(window::dispose);
			String text = Files.readString(file.toPath());
			assertTrue(text.contains("SPHERICAL_SURFACE('',") && text.contains(",1.500000);"), text);
			assertTrue(text.contains("CARTESIAN_POINT('',(-4.000000,0.500000,1.000000));"), text);
			// The second point is the centre moved -1.5 along Z, since 1 - 1.5 = -0.5, written
			// with six decimals and a dot despite the locale.
			assertTrue(text.contains("CARTESIAN_POINT('',(-4.000000,0.500000,-0.500000));"), text);
		}
		finally
		{
			Locale.setDefault(old);
		}
	}
}
