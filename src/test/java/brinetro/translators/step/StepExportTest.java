/*
 * Builds small scenes, writes them to STEP through the real File > Export dialog, then checks the
 * written text entity by entity. export drives the window with the menu, dialog and chooser
 * helpers of StepRoundTripTest. entities turns the text into an id-to-body map, and refs and vec
 * follow references from one body to the next. assertClosedShells walks every shell's faces and
 * edges through that map to check edge use, line direction and face winding. The tests cover
 * corner positions after a turn, cone and ellipse parameters, quoting and decimal points under a
 * comma locale, and what a selection-only export leaves out.
 */
package brinetro.translators.step;

import static brinetro.translators.step.StepRoundTripTest.*;
import static org.junit.jupiter.api.Assertions.*;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Cylinder;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The text and geometry of STEP files written through File > Export. */
public class StepExportTest
{
	/** Export through File > Export > STEP (the whole scene or the selection) and return the file's text. */
	static String export(Scene scene, String fileName, boolean selectedOnly) throws Exception
	{
		// The window owns the menu bar that clickMenu walks; a fresh temporary directory lets the
		// file keep the exact name each test passes in.
		ADSWindow window = new ADSWindow(scene);
		File file = new File(Files.createTempDirectory("step").toFile(), fileName);
		clickMenu(window, "Export");
		// clickMenu returns before its click has run, so the options dialog is polled for until
		// its OK button shows.
		AbstractButton ok = waitFor(() -> inDialog(AbstractButton.class, "OK"));
		// The first combo box in the options dialog is set to index 1, the choice the selection
		// test relies on; index 0 is left for a whole-scene export.
		if (selectedOnly)
			onEDT(() -> inDialog(JComboBox.class, null).setSelectedIndex(1));
		onEDT(ok::doClick);
		// chooseFile returns only after the menu action that waited on the chooser has finished,
		// so the file is complete when it is read below.
		chooseFile(file);
		SwingUtilities.invokeAndWait(window::dispose);
		return Files.readString(file.toPath());
	}

	/** The text after "#id=" of every entity, by id. */
	static Map<Integer, String> entities(String text)
	{
		Map<Integer, String> map = new HashMap<Integer, String>();
		// Multiline mode anchors each match to one whole line, so an entity must sit on a single
		// line ending in ';'; a space either side of '=' is allowed, and a repeated id keeps its
		// last body. "#7=DIRECTION('',(0.,0.,1.));" is stored as 7 -> "DIRECTION('',(0.,0.,1.))".
		Matcher m = Pattern.compile("(?m)^#(\\d+) ?= ?(.*);$").matcher(text);
		while (m.find())
			map.put(Integer.parseInt(m.group(1)), m.group(2));
		return map;
	}

	/**
	 * The ids an entity body refers to, in written order; "EDGE_CURVE('',#11,#12,#99,.T.)" gives
	 * {11, 12, 99}, which is how the callers pick attributes by position.
	 */
	static int[] refs(String entity)
	{
		return Pattern.compile("#(\\d+)").matcher(entity).results().mapToInt(r -> Integer.parseInt(r.group(1))).toArray();
	}

	/** The three reals of a CARTESIAN_POINT or DIRECTION, or the point of a VERTEX_POINT. */
	static Vec3 vec(Map<Integer, String> e, int id)
	{
		// A VERTEX_POINT's only reference is its point, so the call recurses once onto that
		// CARTESIAN_POINT.
		if (e.get(id).startsWith("VERTEX_POINT"))
			return vec(e, refs(e.get(id))[0]);
		// Only numbers with a decimal point match, so ids such as #12 are skipped and the first
		// three reals are the coordinates.
		double[] r = Pattern.compile("-?\\d+\\.\\d*").matcher(e.get(id)).results().mapToDouble(x -> Double.parseDouble(x.group())).toArray();
		return new Vec3(r[0], r[1], r[2]);
	}

	/**
	 * The 1e-5 tolerance leaves room for reals written with six decimals.
	 */
	static boolean near(Vec3 a, Vec3 b)
	{
		return a.distance(b) < 1e-5;
	}

	/**
	 * Each edge of every closed shell is walked once each way, a line edge runs from its start to
	 * its end vertex, and a plane face winds counter-clockwise round its outward normal.
	 */
	static void assertClosedShells(Map<Integer, String> e)
	{
		// Each edge scores 1 when an oriented edge walks it with its bound's sense and 100 when
		// against it, so an edge walked once each way totals exactly 101, while one walked twice
		// the same way gives 2 or 200 and an unshared edge 1 or 100.
		Map<Integer, Integer> uses = new HashMap<Integer, Integer>();
		for (String shell : e.values())
			if (shell.startsWith("CLOSED_SHELL"))
				for (int face : refs(shell))
				{
					// Each face is read as having a single bound, so its first reference is the
					// bound and its second the surface; the bound's first reference is its edge
					// loop.
					String f = e.get(face), bound = e.get(refs(f)[0]), surface = e.get(refs(f)[1]);
					boolean boundSense = bound.endsWith(".T.)");
					Vec3 winding = new Vec3(), first = null, previous = null;
					for (int oriented : refs(e.get(refs(bound)[0])))
					{
						String o = e.get(oriented);
						int edge = refs(o)[0];
						uses.merge(edge, o.endsWith(".T.)") == boundSense ? 1 : 100, Integer::sum);
						int[] c = refs(e.get(edge));
						// The EDGE_CURVE's references are start vertex, end vertex and curve; the
						// oriented edge's sense picks which vertex comes first along the loop.
						Vec3 start = vec(e, c[o.endsWith(".T.)") ? 0 : 1]);
						if (e.get(c[2]).startsWith("LINE"))
						{
							Vec3 end = vec(e, c[o.endsWith(".T.)") ? 1 : 0]);
							int[] line = refs(e.get(c[2])), vector = refs(e.get(line[1]));
							// from and to undo the oriented edge's flip, so the line must start at
							// the edge's first vertex and its VECTOR direction must point to the
							// second, whichever way the loop walks it.
							Vec3 from = o.endsWith(".T.)") ? start : end, to = o.endsWith(".T.)") ? end : start;
							assertTrue(near(vec(e, line[0]), from) && near(vec(e, vector[0]), to.minus(from).getNormal()), "line edge " + edge);
						}
						// Summing cross products of consecutive loop vertices, closed by previous
						// × first below, gives twice the polygon's vector area for any origin; for
						// (0,0,0), (1,0,0), (0,1,0) the terms are 0, (0,0,1) and 0, so the sum
						// (0,0,1) means counter-clockwise about +Z.
						if (previous != null)
							winding = winding.plus(previous.cross(start));
						first = first == null ? start : first;
						previous = start;
					}
					// Multiplying by the signs of the bound sense and the face sense gives the
					// winding about the face's outward side.
					winding = winding.plus(previous.cross(first)).times((boundSense ? 1 : -1) * (f.endsWith(".T.)") ? 1 : -1));
					// A loop of one closed edge gives start × start = 0, so the length check skips
					// it; a plane's normal is taken from reference 1 of its placement, the axis.
					if (surface.startsWith("PLANE") && winding.length() > 1e-9)
						assertTrue(winding.dot(vec(e, refs(e.get(refs(surface)[0]))[1])) > 0, "face " + face + " winds against its normal");
				}
		// Without this, a file holding no CLOSED_SHELL would pass the per-edge check below with
		// nothing checked.
		assertFalse(uses.isEmpty());
		uses.forEach((edge, n) -> assertEquals(101, n, "edge " + edge + " uses"));
	}

	@Test
	public void aTurnedCubeIsAClosedShellThroughItsOwnCorners() throws Exception
	{
		Scene scene = new Scene();
		// Z along world +X and up along world +Z turn the box as well as moving it, so the corners
		// show whether the placement's rotation reached the file.
		CoordinateSystem coords = new CoordinateSystem(new Vec3(1, 2, 3), new Vec3(1, 0, 0), new Vec3(0, 0, 1));
		scene.addObject(new ObjectInfo(new Cube(0.25, 0.5, 1), coords, "box"), null);
		Map<Integer, String> e = entities(export(scene, "box.step", false));
		assertClosedShells(e);
		int corners = 0;
		for (Map.Entry<Integer, String> entry : e.entrySet())
			if (entry.getValue().startsWith("VERTEX_POINT"))
			{
				// Turning each written corner back into the box's own frame must give ±0.125,
				// ±0.25 and ±0.5, half of each of the Cube's sizes, with exactly eight corners.
				Vec3 local = coords.toLocal().times(vec(e, entry.getKey()));
				assertArrayEquals(new double[] {0.125, 0.25, 0.5}, new double[] {Math.abs(local.x), Math.abs(local.y), Math.abs(local.z)}, 1e-6);
				corners++;
			}
		assertEquals(8, corners);
	}

	@Test
	public void aTurnedConeAndAnEllipticalCylinderKeepTheirShapes() throws Exception
	{
		Scene scene = new Scene();
		CoordinateSystem coords = new CoordinateSystem(new Vec3(1, 2, 3), new Vec3(1, 0, 0), new Vec3(0, 0, 1));
		scene.addObject(new ObjectInfo(new Cylinder(2, 1, 1, 0.5), coords, "cone"), null);
		scene.addObject(new ObjectInfo(new Cylinder(2, 1, 0.5, 1), new CoordinateSystem(new Vec3(10, 0, 0), Vec3.vz(), Vec3.vy()), "oval"), null);
		scene.addObject(new ObjectInfo(new Cylinder(2, 1, 0.5, 0.5), new CoordinateSystem(new Vec3(20, 0, 0), Vec3.vz(), Vec3.vy()), "oval cone"), null);
		String text = export(scene, "cones.step", false);
		Map<Integer, String> e = entities(text);
		assertClosedShells(e);

		// The cone runs along its own Z (world +X here), narrowing from radius 1 to 0.5.
		assertTrue(e.keySet().stream().anyMatch(id -> e.get(id).startsWith("VERTEX_POINT") && near(vec(e, id), coords.fromLocal().times(new Vec3(0.5, 0, 2)))));
		String cone = e.values().stream().filter(s -> s.startsWith("CONICAL_SURFACE")).findFirst().get();
		// A radius of 1 narrowing to 0.5 over length 2 gives a semi-angle of atan((1 - 0.5) / 2) =
		// atan(0.25); it is formatted with Locale.ROOT and six decimals to match the written text.
		assertTrue(cone.endsWith(",1.000000," + String.format(Locale.ROOT, "%.6f", Math.atan(0.25)) + ")"), cone);
		int[] placement = refs(e.get(refs(cone)[0]));
		// The cone's placement sits at the object's origin with its axis along -Z, the opposite of
		// the way it narrows.
		assertTrue(near(vec(e, placement[0]), coords.getOrigin()) && near(vec(e, placement[1]), coords.getZDirection().times(-1)));

		// Elliptical bases on the swept side; the elliptical cone, with no STEP surface, is a mesh.
		assertEquals(2, Pattern.compile("=ELLIPSE\\('',#\\d+,1\\.000000,0\\.500000\\);").matcher(text).results().count());
		assertEquals(1, e.values().stream().filter(s -> s.startsWith("SURFACE_OF_LINEAR_EXTRUSION")).count());
		// Two solids, the cone and the oval; the line below shows the elliptical cone is still
		// written under its own name.
		assertEquals(2, e.values().stream().filter(s -> s.startsWith("MANIFOLD_SOLID_BREP")).count());
		assertTrue(text.contains("SHAPE_REPRESENTATION('oval cone',"));
	}

	@Test
	public void quotedNamesAndACommaLocaleStillGiveAWellFormedFile() throws Exception
	{
		Locale locale = Locale.getDefault();
		try
		{
			// The German default uses a decimal comma, so any real formatted with the default
			// locale would show up in the line check below; the finally block restores the old
			// default for the tests that follow.
			Locale.setDefault(Locale.GERMANY);
			Scene scene = new Scene();
			TriangleMesh tetra = new TriangleMesh(new Vec3[] {new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(0, 2, 0), new Vec3(0, 0, 2)}, new int[][] {{0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3}});
			tetra.name = "Bob's mesh";
			add(scene, tetra, new Vec3(0.5, 0, 0), new RGBColor(0.1, 0.2, 0.8)).setName("Bob's tube");
			add(scene, new Cube(1, 1, 1), new Vec3(), new RGBColor(0.9, 0.1, 0.1));
			String text = export(scene, "it's.step", false);
			for (String line : text.split("\n"))
			{
				// Outside its strings a line has no quote left and no real with a decimal comma.
				String rest = line.replaceAll("'(?:[^']|'')*'", "");
				assertFalse(rest.contains("'") || rest.matches(".*\\d,\\d{5}.*"), line);
			}
			// The apostrophe must be doubled in the file name, in the object's name on PRODUCT and
			// SHAPE_REPRESENTATION, and in the mesh's own name on its tessellated items; (2.5,0,0)
			// is tetrahedron vertex (2,0,0) moved by the object's 0.5 offset.
			for (String s : new String[] {"FILE_NAME('it''s.step'", "PRODUCT('Bob''s tube','Bob''s tube'", "SHAPE_REPRESENTATION('Bob''s tube'", "TRIANGULATED_FACE('Bob''s mesh'", "TESSELLATED_SHELL('Bob''s mesh'", "LENGTH_MEASURE(1.00000e-07)", "(2.500000,0.000000,0.000000)", "POSITIVE_LENGTH_MEASURE(0.1)"})
				assertTrue(text.contains(s), s);
			// One colour per object, however many objects.
			assertEquals(2, text.split("STYLED_ITEM\\('color'").length - 1);
		}
		finally
		{
			Locale.setDefault(locale);
		}
	}

	@Test
	public void aSelectedChildOfAnUnselectedObjectIsExportedAlone() throws Exception
	{
		Scene scene = new Scene();
		ObjectInfo cube = add(scene, new Cube(1, 1, 1), new Vec3(), null);
		TriangleMesh tetra = new TriangleMesh(new Vec3[] {new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(0, 2, 0), new Vec3(0, 0, 2)}, new int[][] {{0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3}});
		// The tetrahedron, index 1 in the scene, becomes the cube's first child.
		cube.addChild(add(scene, tetra, new Vec3(), null), 0);
		// Only the child is selected; its parent cube stays unselected.
		scene.setSelection(new int[] {1});
		String text = export(scene, "child.step", true);
		// 'TriangleMesh' is the name add gave the child; no MANIFOLD_SOLID_BREP shows the
		// unselected parent cube was not written.
		assertTrue(text.contains("SHAPE_REPRESENTATION('TriangleMesh',"));
		assertFalse(text.contains("MANIFOLD_SOLID_BREP"));
	}
}
