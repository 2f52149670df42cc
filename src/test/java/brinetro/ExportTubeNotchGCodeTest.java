/*
 * Tests build saved scenes of arc tubes whose closed notch curves are child objects and run
 * ExportTubeNotchGCode in its per-tube, nested and straight modes. They then parse the written
 * G-code into per-polygon lists of X/Y/Z moves. In the output X follows the developed length of
 * the tube and Y the unrolled circumference, whose full width is the 5.5 passed to each export.
 * tempHome points user.home at a fresh directory and returns a separate folder for the job, so
 * each test starts from empty output. The last tests cover settings persistence, an empty scene
 * and the refused-licence path.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The tube notch G-code export behind its licence check: per tube, nested, straight, settings. */
public class ExportTubeNotchGCodeTest
{
	/**
	 * Tube radius shared by the notch rings and the window outline, so their points lie on the
	 * tube surface.
	 */
	static final double R = 0.75;

	/** A closed curve child of the tube, world points, added to the scene. */
	static void notch(Scene scene, ObjectInfo tube, String name, Vec3[] pts)
	{
		ObjectInfo info = new ObjectInfo(new Curve(pts, new float[pts.length], 0, true), new CoordinateSystem(), name);
		tube.addChild(info, Integer.MAX_VALUE);
		scene.addObject(info, null);
	}

	/** A ring of 24 points around the tube at c, in the plane spanned by u and v (unit, normal to the tube). */
	static Vec3[] ring(Vec3 c, Vec3 u, Vec3 v)
	{
		// 24 points 15 degrees apart at radius R about c, forming a closed polygon once notch
		// marks the curve as closed.
		Vec3[] p = new Vec3[24];
		for (int i = 0; i < 24; i++)
		{
			double a = Math.toRadians(15 * i);
			p[i] = c.plus(u.times(R * Math.cos(a))).plus(v.times(R * Math.sin(a)));
		}
		return p;
	}

	static ObjectInfo tube(Scene scene, String name, Vec3 origin, int material, Vec3... verts)
	{
		// The ArcObject's vertices are local to origin, so tube B's vertices are offset by
		// (0,0,10) in world space.
		ObjectInfo info = new ObjectInfo(new ArcObject(verts, new float[verts.length], 0, false), new CoordinateSystem(origin, Vec3.vz(), Vec3.vy()), name);
		info.setPhysicalMaterialId(material);
		scene.addObject(info, null);
		return info;
	}

	/**
	 * Saved scene: tube A (material 0) bends 90 degrees at (20,0,0), with a ring notch at x = 5 and a
	 * 60-degree window at y 9..11 on its second leg; tube B (material 1) starts at (0,0,10), bends
	 * 45 degrees, with a ring notch at its end.
	 */
	static ADSWindow window(File dir) throws Exception
	{
		Scene scene = new Scene();
		ObjectInfo a = tube(scene, "TubeA", new Vec3(), 0, new Vec3(), new Vec3(20, 0, 0), new Vec3(20, 20, 0));
		// The ring lies in the y-z plane at x = 5, normal to tube A's first leg, which runs along
		// x.
		notch(scene, a, "Ring", ring(new Vec3(5, 0, 0), Vec3.vy(), Vec3.vz()));
		List<Vec3> w = new ArrayList<Vec3>();
		// The window outline goes 7 points along y = 9 from 60 to 120 degrees, 4 up the 120-degree
		// side, 6 back along y = 11 and 3 down the 60-degree side: 20 points in all.
		for (int i = 0; i <= 6; i++)
			w.add(surfaceA(9, 60 + 10 * i));
		for (int i = 1; i <= 4; i++)
			w.add(surfaceA(9 + 0.5 * i, 120));
		for (int i = 1; i <= 6; i++)
			w.add(surfaceA(11, 120 - 10 * i));
		for (int i = 1; i <= 3; i++)
			w.add(surfaceA(11 - 0.5 * i, 60));
		notch(scene, a, "Window", w.toArray(new Vec3[0]));
		ObjectInfo b = tube(scene, "TubeB", new Vec3(0, 0, 10), 1, new Vec3(), new Vec3(0, 15, 0), new Vec3(0, 25, 10));
		// Tube B's second leg runs along (0,1,1)/sqrt(2) and ends at world (0,25,20); (1,0,0) and
		// (0,s,-s) span the plane normal to it.
		double s = Math.sqrt(0.5);
		notch(scene, b, "End", ring(new Vec3(0, 25, 20), new Vec3(1, 0, 0), new Vec3(0, s, -s)));
		scene.writeToFile(new File(dir, "job.ads"));
		return new ADSWindow(scene);
	}

	/** A point on the surface of tube A's second leg (axis x = 20, z = 0 along y) at an angle. */
	static Vec3 surfaceA(double y, double degrees)
	{
		double a = Math.toRadians(degrees);
		return new Vec3(20 + R * Math.cos(a), y, R * Math.sin(a));
	}

	/** Developed lengths: tube A bends 90 degrees, tube B 45, both on a 4.5 bend radius. */
	static final double BEND_A = 4.5 * Math.PI / 2, T_B = 4.5 * Math.tan(Math.PI / 8), END_B = 15 + Math.sqrt(200) - 2 * T_B + 4.5 * Math.PI / 4;

	/** The G1 moves (x, y, z) of each notch polygon of a file, split at the given marker line. */
	static List<List<double[]>> polygons(File file, String marker) throws Exception
	{
		// Each marker line starts a new polygon; a G1 line before any marker would fail with index
		// -1.
		List<List<double[]>> result = new ArrayList<List<double[]>>();
		for (String line : Files.readAllLines(file.toPath()))
			if (line.startsWith(marker))
				result.add(new ArrayList<double[]>());
			else if (line.startsWith("G1 X"))
			{
				// Splitting on spaces and semicolons gives "G1", "X..", "Y..", "Z.."; substring(1)
				// drops the axis letter.
				String[] w = line.split("[ ;]+");
				result.get(result.size() - 1).add(new double[] {Double.parseDouble(w[1].substring(1)), Double.parseDouble(w[2].substring(1)), Double.parseDouble(w[3].substring(1))});
			}
		return result;
	}

	/** Smallest and largest value of a coordinate (0 = X, 1 = Y) over the moves at cut height z. */
	static double[] range(List<double[]> moves, int axis, double z)
	{
		// Starting at the extremes lets the first matching move set both bounds; with no move at z
		// the result stays {MAX_VALUE, -MAX_VALUE}.
		double[] r = {Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double[] m : moves)
			if (m[2] == z)
			{
				r[0] = Math.min(r[0], m[axis]);
				r[1] = Math.max(r[1], m[axis]);
			}
		return r;
	}

	static File tempHome() throws Exception
	{
		// Points user.home at a fresh temp directory and returns a second, separate directory for
		// the scene and its output.
		System.setProperty("user.home", Files.createTempDirectory("home").toString());
		return Files.createTempDirectory("notch").toFile();
	}

	/** Per tube, continuous: each notch is one closed path at its place along the developed tube. */
	@Test
	public void perTubeContinuousFollowsTheNotches() throws Exception
	{
		File dir = tempHome();
		ADSWindow window = window(dir);
		ExportTubeNotchGCode export = new ExportTubeNotchGCode(window);
		export.setContinuous(true);
		// Two tubes give a result of size 2.
		assertEquals(2, export.exportArcTubeGCode(5.5, true, -1).size());
		// Output lands under a folder named after the scene file without its .ads extension.
		File parts = new File(dir, "job/tubenotches/parts");
		List<List<double[]>> a = polygons(new File(parts, "TubeA.gcode"), "; Notch Polygon");
		assertEquals(2, a.size());
		// The first leg starts at the tube origin, so every cut move of the ring at x = 5 sits at
		// developed X = 5.
		assertArrayEquals(new double[] {5, 5}, range(a.get(0), 0, 0.1), 0.001);
		double[] y = range(a.get(0), 1, 0.1);
		assertEquals(5.5, y[1] - y[0], 0.001, "the ring spans the whole 360-degree width");
		// The second leg's straight part starts 4.5 past the bend, after 20 - 4.5 = 15.5 of the
		// first leg and the arc, so y 9..11 maps to 4.5..6.5 beyond 15.5 + BEND_A.
		assertArrayEquals(new double[] {15.5 + BEND_A + 4.5, 15.5 + BEND_A + 6.5}, range(a.get(1), 0, 0.1), 0.002);
		y = range(a.get(1), 1, 0.1);
		// 60 of 360 degrees of a 5.5 width is 5.5 / 6, about 0.917.
		assertEquals(5.5 / 6, y[1] - y[0], 0.001, "the window spans 60 degrees");
		List<List<double[]>> b = polygons(new File(parts, "TubeB.gcode"), "; Notch Polygon");
		assertArrayEquals(new double[] {END_B, END_B}, range(b.get(0), 0, 0.1), 0.002);
		y = range(b.get(0), 1, 0.1);
		assertEquals(5.5, y[1] - y[0], 0.001);
		// Continuous output contains no reposition line.
		assertFalse(Files.readString(new File(parts, "TubeB.gcode").toPath()).contains("reposition"));
		window.dispose();
	}

	/** Per tube, not continuous: the ring is cut in two runs split at the seam, within one width. */
	@Test
	public void perTubeSplitsAtTheSeam() throws Exception
	{
		File dir = tempHome();
		ADSWindow window = window(dir);
		ExportTubeNotchGCode export = new ExportTubeNotchGCode(window);
		export.setContinuous(false);
		export.exportArcTubeGCode(5.5, true, -1);
		File file = new File(dir, "job/tubenotches/parts/TubeB.gcode");
		List<double[]> ring = polygons(file, "; Notch Polygon").get(0);
		double[] y = range(ring, 1, 0.1);
		assertEquals(0, y[0], 0.001);
		// Split at the seam, the 24 points run from 0 up to the last point before wrapping, 23/24
		// of the width, about 5.271.
		assertEquals(5.5 * 23 / 24, y[1], 0.001);
		assertArrayEquals(new double[] {END_B, END_B}, range(ring, 0, 0.1), 0.002);
		assertTrue(Files.readString(file.toPath()).contains("M3; disable reposition"));
		window.dispose();
	}

	/** Nested: one file per material, pieces laid end to end in a stock section. */
	@Test
	public void nestedWritesOneFilePerMaterial() throws Exception
	{
		File dir = tempHome();
		ADSWindow window = window(dir);
		// TubeC runs 10 back along -x from (30,-5,0), so its ring at x = 28 sits 2 along it.
		ObjectInfo c = tube(window.getScene(), "TubeC", new Vec3(30, -5, 0), 0, new Vec3(), new Vec3(-10, 0, 0));
		notch(window.getScene(), c, "Ring", ring(new Vec3(28, -5, 0), Vec3.vy(), Vec3.vz()));
		new ExportTubeNotchGCode(window).exportArcTubeGCodeNested(5.5);
		File parts = new File(dir, "job/tubenesting/parts");
		File dom = new File(parts, "job_DOM1020_1.5_0.065.gcode");
		assertTrue(new File(parts, "job_Chromoly4130_1.5_0.058.gcode").isFile());
		String text = Files.readString(dom.toPath());
		assertTrue(text.contains("; Section: 1 Length: 48.069"));
		// Both material-0 tubes share one file, with TubeA placed before TubeC.
		assertTrue(text.indexOf("; Part: TubeA") < text.indexOf("; Part: TubeC"));
		List<List<double[]>> notches = polygons(dom, "; Notch Polygon");
		assertEquals(3, notches.size());
		assertArrayEquals(new double[] {5, 5}, range(notches.get(0), 0, 0.1), 0.001);
		// TubeA develops to 15.5 + BEND_A + 15.5 = 31 + BEND_A, and TubeC follows directly, so its
		// ring lands at offset + 2.
		double offset = 31 + BEND_A;
		assertArrayEquals(new double[] {offset + 2, offset + 2}, range(notches.get(2), 0, 0.1), 0.002);
		// With these nesting arguments the test expects two sections, one per material-0 tube.
		assertEquals(2, new TubeNesting(window).nestTube(50, 144, 6, false, 0).size(), "44 usable: TubeA and TubeC apart");
		window.dispose();
	}

	/** Nested, a tube of a material the library lacks: its file is not written and the user is told. */
	@Test
	public void nestedFailureIsShown() throws Exception
	{
		File dir = tempHome();
		ADSWindow window = window(dir);
		// Material 9 is the one the library lacks in this test.
		tube(window.getScene(), "TubeD", new Vec3(0, -20, 0), 9, new Vec3(), new Vec3(10, 0, 0));
		// The export runs on its own thread because it shows a modal message that the test thread
		// must find and answer.
		Thread export = new Thread(() -> new ExportTubeNotchGCode(window).exportArcTubeGCodeNested(5.5));
		export.start();
		JOptionPane pane = StartTest.find(ToolsCommandsTest.dialog("ArcTube Notch GCode").getContentPane(), JOptionPane.class);
		assertTrue(pane.getMessage().toString().startsWith("Nested GCode not written."));
		// Setting the pane's value closes the dialog and lets the export thread continue.
		SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
		export.join(10000);
		// Only the two files for the known materials exist; TubeD adds none.
		assertEquals(2, new File(dir, "job/tubenesting/parts").list().length);
		window.dispose();
	}

	/** Straight tubes: the notch of a tube mesh along X is unrolled about its axis. */
	@Test
	public void straightTubeFollowsAnAngledCut() throws Exception
	{
		File dir = tempHome();
		Scene scene = new Scene();
		ObjectInfo tube = new ObjectInfo(new ArcObject(new Vec3[] {new Vec3(0, -10, 0), new Vec3(30, -10, 0)}, new float[2], 0, false).convertToTriangleMesh(0.05), new CoordinateSystem(), "Straight");
		scene.addObject(tube, null);
		Vec3[] cut = ring(new Vec3(10, -10, 0), Vec3.vy(), Vec3.vz());
		// Shifting x by (y + 10)·tan 30 degrees tilts the ring by 30 degrees; y + 10 spans ±0.75,
		// so x shifts by about ±0.433.
		for (Vec3 p : cut)
			p.x += (p.y + 10) * Math.tan(Math.toRadians(30));
		notch(scene, tube, "Cut", cut);
		scene.writeToFile(new File(dir, "job.ads"));
		ADSWindow window = new ADSWindow(scene);
		new ExportTubeNotchGCode(window).exportTubeGCode(5.5);
		List<double[]> moves = polygons(new File(dir, "job.ads_notch/Straight.gcode"), "; Polygon").get(0);
		// The tilted cut spreads the moves over 2R·tan 30 degrees, about 0.866 in X, starting at
		// 0.
		assertArrayEquals(new double[] {0, 2 * R * Math.tan(Math.toRadians(30))}, range(moves, 0, 0), 0.001);
		double[] y = range(moves, 1, 0);
		// The width check allows 0.25, looser than the other checks.
		assertEquals(5.5, y[1] - y[0], 0.25);
		window.dispose();
	}

	/** Settings: load reads the keys into the fields, save writes all 11 and keeps other keys. */
	@Test
	public void settingsLoadAndSave() throws Exception
	{
		File dir = tempHome();
		File props = new File(FileSystem.getSettingsPath(), "ads.properties");
		// Seeds the file with an unrelated key and a feed rate of 35, so load and save can be
		// checked against both.
		Files.writeString(props.toPath(), "other.key=kept\nads.export_tube_notch_feed_rate=35\n");
		ADSWindow window = window(dir);
		ExportTubeNotchGCode export = new ExportTubeNotchGCode(window);
		export.load();
		export.setContinuous(true);
		export.save();
		java.util.Properties saved = new java.util.Properties();
		saved.load(new java.io.FileInputStream(props));
		// 12 = the 11 export settings plus the kept other.key.
		assertEquals(12, saved.size());
		assertEquals("kept", saved.getProperty("other.key"));
		assertEquals("35", saved.getProperty("ads.export_tube_notch_feed_rate"));
		assertEquals("true", saved.getProperty("ads.export_tube_notch_continous"));
		// Stock length was not in the file, yet save writes its value 240.0.
		assertEquals("240.0", saved.getProperty("ads.export_tube_notch_stock_length"));
		export.exportArcTubeGCode(5.5, true, -1);
		// The loaded feed rate reaches the G-code as F35.0.
		assertTrue(Files.readString(new File(dir, "job/tubenotches/parts/TubeB.gcode").toPath()).contains(" F35.0;"));
		window.dispose();
	}

	/** A scene without tubes writes no part file. */
	@Test
	public void noTubesNoPartFile() throws Exception
	{
		File dir = tempHome();
		Scene scene = new Scene();
		scene.writeToFile(new File(dir, "job.ads"));
		ADSWindow window = new ADSWindow(scene);
		ExportTubeNotchGCode export = new ExportTubeNotchGCode(window);
		export.exportArcTubeGCode(5.5, true, -1);
		export.exportArcTubeGCodeNested(5.5);
		export.exportTubeGCode(5.5);
		// Walks the whole job directory, so a G-code file from any of the three exports would fail
		// the count.
		assertEquals(0, Files.walk(dir.toPath()).filter(p -> p.toString().endsWith(".gcode")).count());
		window.dispose();
	}

	/** The window's G-code command: the licence is refused, the notice and the account form show, nothing is written. */
	@Test
	public void licenceRefused() throws Exception
	{
		File dir = tempHome();
		ADSWindow window = window(dir);
		List<String> shown = new ArrayList<String>();
		// Every 50 ms, on the event thread, records the message of each showing dialog and
		// dismisses it until two have been seen; join gives up after 10 seconds.
		Thread closer = new Thread(() -> {
			try
			{
				while (shown.size() < 2)
				{
					Thread.sleep(50);
					SwingUtilities.invokeAndWait(() -> {
						for (java.awt.Window w : java.awt.Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
							{
								JOptionPane pane = StartTest.find(((JDialog) w).getContentPane(), JOptionPane.class);
								shown.add(pane.getMessage().toString());
								pane.setValue(JOptionPane.OK_OPTION);
							}
					});
				}
			}
			catch (Exception ex)
			{
			}
		});
		closer.start();
		// loadExportFolder runs the licence check that shows both notices.
		window.loadExportFolder();
		closer.join(10000);
		assertEquals(2, shown.size());
		assertTrue(shown.get(0).contains("Manufacturing 1, Manufacturing 2, Unlocked"));
		assertTrue(shown.get(1).startsWith("No licence"));
		// With the licence refused, no output folder is created.
		assertFalse(new File(dir, "job").exists());
		window.dispose();
	}
}
