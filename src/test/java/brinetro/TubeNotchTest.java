/*
 * Runs the tube notch commands of ADSWindow directly on the test thread, on a small frame of
 * straight and bent tubes, and checks the curves they add against tube geometry. Each notch vertex
 * must lie 0.75 from the axis of every tube it joins, as measured by toLine. Exported G-code is
 * rolled back onto the tube surface and checked the same way. Scenes that are exported are first
 * written under ExportTubeNotchGCodeTest.tempHome, so the part files land in a job folder beside
 * the scene file.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.awt.Window;
import java.io.File;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Notch Intersection, Notch Ends and Tab/Slots through the window's commands. */
public class TubeNotchTest
{
	/**
	 * A rail along +x with a bend at (30,0,0), a tube crossing it at 90 degrees at x = 8 and a
	 * brace meeting it at 45 degrees, its end on the rail's axis at x = 20. Every tube has radius 0.75.
	 */
	static ADSWindow frameWindow()
	{
		Scene scene = new Scene();
		// The rail bends at (30,0,0), but both crossings are on its first leg, which lies on the X
		// axis; that is why the checks use the line from the origin along (1,0,0).
		scene.addObject(tube(new Vec3(0, 0, 0), new Vec3(30, 0, 0), new Vec3(30, 20, 0)), new CoordinateSystem(), "Rail", null);
		scene.addObject(tube(new Vec3(8, -10, 0), new Vec3(8, 10, 0)), new CoordinateSystem(), "Cross", null);
		// The brace runs along (1,0,-1), 45 degrees to the rail, and ends at (20,0,0) on the
		// rail's axis, so it meets the rail only at its end.
		scene.addObject(tube(new Vec3(12, 0, 8), new Vec3(20, 0, 0)), new CoordinateSystem(), "Brace", null);
		return new ADSWindow(scene);
	}

	static ArcObject tube(Vec3... v)
	{
		return new ArcObject(v, new float[v.length], 0, false);
	}

	/** Distance from p to the line through a and b. */
	static double toLine(Vec3 p, Vec3 a, Vec3 b)
	{
		Vec3 d = b.minus(a).getNormal();
		Vec3 ap = p.minus(a);
		// Removes the part of p - a that lies along the unit direction and returns the length of
		// what is left.
		return ap.minus(d.times(ap.dot(d))).length();
	}

	static ObjectInfo named(ADSWindow window, String name)
	{
		for (ObjectInfo info : window.getScene().getObjects())
			if (info.getName().equals(name))
				return info;
		return null;
	}

	static void assertOnTube(Curve curve, Vec3 a, Vec3 b)
	{
		for (Vec3 p : curve.getVertexPositions())
			assertEquals(0.75, toLine(p, a, b), 1e-5, p.toString());
	}

	@Test
	public void notchIntersectionAddsOneNotchPerCrossingOnBothSurfaces()
	{
		ADSWindow window = frameWindow();
		ObjectInfo rail = named(window, "Rail");
		window.setSelection(new int[] {0});
		// With the rail selected, each notch is added as a child of the rail, so the scene grows
		// from 3 to 5 objects.
		window.notchTubeIntersectionsAngledCommand();
		ObjectInfo[] notches = rail.getChildren();
		assertEquals(2, notches.length);
		assertEquals(5, window.getScene().getObjects().size());
		Curve cross = (Curve) named(window, "Notch Cross").getObject(), brace = (Curve) named(window, "Notch Brace").getObject();
		assertTrue(cross.isClosed() && brace.isClosed());
		assertOnTube(cross, new Vec3(), new Vec3(1, 0, 0));
		assertOnTube(cross, new Vec3(8, -10, 0), new Vec3(8, 10, 0));
		assertOnTube(brace, new Vec3(), new Vec3(1, 0, 0));
		assertOnTube(brace, new Vec3(12, 0, 8), new Vec3(20, 0, 0));
		// On the brace's side of the rail only.
		for (Vec3 p : brace.getVertexPositions())
			assertTrue(p.z >= -1e-9);
		// Clicks the first item of the second menu, which must take both notches away in one step.
		window.getComponent().getJMenuBar().getMenu(1).getItem(0).doClick();
		assertEquals(0, rail.getChildren().length);
		assertEquals(3, window.getScene().getObjects().size());
		window.dispose();
	}

	@Test
	public void notchEndsShapesTheBraceEndToTheRail()
	{
		ADSWindow window = frameWindow();
		window.setSelection(new int[] {2});
		// With only the brace selected, its end is shaped to the rail; the single child is named
		// after the tube it meets.
		window.notchTubeEndsOuterCommand();
		ObjectInfo[] notches = named(window, "Brace").getChildren();
		assertEquals(1, notches.length);
		assertEquals("End Notch Rail", notches[0].getName());
		Curve notch = (Curve) notches[0].getObject();
		assertEquals(TubeNotch.POINTS, notch.getVertexPositions().length);
		assertOnTube(notch, new Vec3(12, 0, 8), new Vec3(20, 0, 0));
		assertOnTube(notch, new Vec3(), new Vec3(1, 0, 0));
		window.dispose();
	}

	/** Rolled back onto the rail (X along it, Y the angle from +z towards -y), every move lies on the crossing tube. */
	@Test
	public void exportCutsTheIntersectionNotchesWhereTheTubesMeet() throws Exception
	{
		File dir = ExportTubeNotchGCodeTest.tempHome();
		ADSWindow window = frameWindow();
		window.getScene().writeToFile(new File(dir, "job.ads"));
		window.setSelection(new int[] {0});
		window.notchTubeIntersectionsAngledCommand();
		ExportTubeNotchGCode export = new ExportTubeNotchGCode(window);
		export.setContinuous(true);
		// The Rail part file must hold one notch polygon per crossing, and the test expects Cross
		// first and Brace second, matching the axes below.
		export.exportArcTubeGCode(5.5, true, -1);
		List<List<double[]>> notches = ExportTubeNotchGCodeTest.polygons(new File(dir, "job/tubenotches/parts/Rail.gcode"), "; Notch Polygon");
		assertEquals(2, notches.size());
		Vec3[][] axes = {{new Vec3(8, -10, 0), new Vec3(8, 10, 0)}, {new Vec3(12, 0, 8), new Vec3(20, 0, 0)}};
		for (int n = 0; n < 2; n++)
			for (double[] m : notches.get(n))
			{
				// Y divided by 5.5, the first export argument, gives the fraction of a turn; a = 0
				// is +z and positive angles turn towards -y, while X is used as it stands because
				// the rail's first leg lies on the X axis.
				double a = m[1] / 5.5 * 2 * Math.PI;
				assertEquals(0.75, toLine(new Vec3(m[0], -0.75 * Math.sin(a), 0.75 * Math.cos(a)), axes[n][0], axes[n][1]), 0.002);
			}
		window.dispose();
	}

	/** A lopsided end notch on a tube along +x unrolls as on the same joint turned to run along +y. */
	@Test
	public void endNotchOnATubeAlongXUnrollsTheSameWayRound() throws Exception
	{
		File dir = ExportTubeNotchGCodeTest.tempHome();
		Scene scene = new Scene();
		// PostE crosses East's end (10,0,0) at 45 degrees; North and PostN are the same pair
		// turned 90 degrees about Z and moved 40 along Y, e.g. PostE's (0,-10) turns to (10,0) and
		// moves to (10,40).
		scene.addObject(tube(new Vec3(), new Vec3(10, 0, 0)), new CoordinateSystem(), "East", null);
		scene.addObject(tube(new Vec3(0, -10, 0), new Vec3(20, 10, 0)), new CoordinateSystem(), "PostE", null);
		scene.addObject(tube(new Vec3(0, 40, 0), new Vec3(0, 50, 0)), new CoordinateSystem(), "North", null);
		scene.addObject(tube(new Vec3(10, 40, 0), new Vec3(-10, 60, 0)), new CoordinateSystem(), "PostN", null);
		scene.writeToFile(new File(dir, "job.ads"));
		ADSWindow window = new ADSWindow(scene);
		// East and North are notched together, and their unrolled polygons must agree move for
		// move within 0.002, so the notch does not depend on which way the tube runs in the scene.
		window.setSelection(new int[] {0, 2});
		window.notchTubeEndsOuterCommand();
		new ExportTubeNotchGCode(window).exportArcTubeGCode(5.5, true, -1);
		File parts = new File(dir, "job/tubenotches/parts");
		List<double[]> east = ExportTubeNotchGCodeTest.polygons(new File(parts, "East.gcode"), "; Notch Polygon").get(0);
		List<double[]> north = ExportTubeNotchGCodeTest.polygons(new File(parts, "North.gcode"), "; Notch Polygon").get(0);
		assertEquals(north.size(), east.size());
		for (int i = 0; i < east.size(); i++)
			assertArrayEquals(north.get(i), east.get(i), 0.002, "move " + i);
		window.dispose();
	}

	@Test
	public void tabSlotsStepEveryOtherSectionOfTheOutline()
	{
		Scene scene = new Scene();
		// An 8×8 square centred at the origin; each side splits at its midpoint into two sections
		// of length 4.
		Vec3[] square = {new Vec3(-4, -4, 0), new Vec3(4, -4, 0), new Vec3(4, 4, 0), new Vec3(-4, 4, 0)};
		scene.addObject(new Curve(square, new float[4], 0, true), new CoordinateSystem(), "Plate", null);
		ADSWindow window = new ADSWindow(scene);
		window.setSelection(new int[] {0});
		window.addTabsToNotchCommand();
		// The plate plus five new curves, among them Plate Tabs and Plate Slot 1.
		assertEquals(6, scene.getObjects().size());
		// Going round the square, the first section of each side is pushed 2 outward and the
		// second stays on the outline: the bottom runs (-4,-4) out to (-4,-6), along to (0,-6),
		// back to (0,-4), then on to (4,-4).
		double[][] tabs = {{-4, -4}, {-4, -6}, {0, -6}, {0, -4}, {4, -4}, {6, -4}, {6, 0}, {4, 0},
				{4, 4}, {4, 6}, {0, 6}, {0, 4}, {-4, 4}, {-6, 4}, {-6, 0}, {-4, 0}};
		Vec3[] v = ((Curve) named(window, "Plate Tabs").getObject()).getVertexPositions();
		assertEquals(tabs.length, v.length);
		for (int i = 0; i < v.length; i++)
			assertEquals(0, v[i].distance(new Vec3(tabs[i][0], tabs[i][1], 0)), 1e-9, "point " + i);
		Vec3[] slot = ((Curve) named(window, "Plate Slot 1").getObject()).getVertexPositions();
		// The first slot is the rectangle under the first tab, from the outline out to y = -6.
		assertArrayEquals(new Vec3[] {new Vec3(-4, -4, 0), new Vec3(0, -4, 0), new Vec3(0, -6, 0), new Vec3(-4, -6, 0)}, slot);
		window.dispose();
	}

	@Test
	public void anEndJointIsNoCrossingAndOnlyShowsAMessage() throws Exception
	{
		ADSWindow window = frameWindow();
		window.setSelection(new int[] {2});
		// The command shows a modal message, so it runs on its own thread while the test polls
		// every 10 ms, up to 500 times, for a showing dialog.
		Thread command = new Thread(window::notchTubeIntersectionsAngledCommand);
		command.start();
		JDialog dialog = null;
		for (int i = 0; i < 500 && dialog == null; i++)
		{
			Thread.sleep(10);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		}
		assertNotNull(dialog);
		assertEquals("No other tube crosses the selected tube.", StartTest.find(dialog.getContentPane(), JOptionPane.class).getMessage());
		// Closing the dialog lets the command return; the scene must still hold its 3 objects and
		// count as unmodified.
		SwingUtilities.invokeAndWait(dialog::dispose);
		command.join();
		assertEquals(3, window.getScene().getObjects().size());
		assertFalse(window.isModified());
		window.dispose();
	}
}
