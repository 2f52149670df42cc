/*
 * Drives the Tools commands end to end on a live ADSWindow. Each test builds a scene, usually
 * saved and read back from a temporary file, selects objects, clicks a menu item by its label and
 * checks the scene the command leaves. Menu clicks are queued with invokeLater, so a modal dialog
 * the command opens cannot hold the test thread. dialog, press and waitFor then find that dialog,
 * click its button on the event thread, and poll until background work such as mesh generation or
 * the dimension solver has settled. Tube geometry is compared with exact numbers through the
 * centreline and segment distance helpers.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.DimensionLinearObject;
import brinetro.object.Folder;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The Tools menu: tube mesh, bend markers, dimensions and their solver, world coordinates. */
public class ToolsCommandsTest
{
	/** A window on a scene file holding these objects, with the first one selected. */
	static ADSWindow open(ObjectInfo... objects) throws Exception
	{
		// The scene is written into a new temporary directory and read back, so the window works
		// on a scene loaded from a file, which later lets saveCommand write it.
		Scene scene = new Scene();
		for (ObjectInfo info : objects)
			scene.addObject(info, null);
		File file = new File(Files.createTempDirectory("tools").toFile(), "job.ads");
		scene.writeToFile(file);
		ADSWindow window = new ADSWindow(new Scene(file));
		// Selecting index 0 relies on the objects keeping their order through the write and the
		// read.
		window.setSelection(new int[] {0});
		return window;
	}

	/**
	 * Places obj at origin with Vec3.vz() and Vec3.vy() as its axes, which the tests treat as a
	 * pure shift: the tube test adds origin to every expected point.
	 */
	static ObjectInfo at(brinetro.object.Object3D obj, Vec3 origin, String name)
	{
		return new ObjectInfo(obj, new CoordinateSystem(origin, Vec3.vz(), Vec3.vy()), name);
	}

	/**
	 * Only the direct items of each top-level menu are searched, matched on the exact label; items
	 * inside submenus are not reached.
	 */
	static void menu(ADSWindow window, String name) throws Exception
	{
		for (Component m : window.getComponent().getJMenuBar().getComponents())
			for (Component item : ((JMenu) m).getMenuComponents())
				if (item instanceof AbstractButton && name.equals(((AbstractButton) item).getText()))
				{
					// invokeLater rather than invokeAndWait, because the command may open a modal
					// dialog that would hold the test thread until it closed; callers then wait
					// with dialog, waitFor or an empty invokeAndWait.
					SwingUtilities.invokeLater(((AbstractButton) item)::doClick);
					return;
				}
		fail("no menu item " + name);
	}

	static void waitFor(BooleanSupplier done) throws Exception
	{
		// Polls every 20 ms and fails once 20 seconds pass without done turning true; the time
		// check runs before each sleep.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); Thread.sleep(20))
			assertTrue(System.currentTimeMillis() < end, "timed out");
		// An empty task on the event thread makes sure events queued while done was turning true
		// have run before the caller asserts.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static JDialog dialog(String title) throws Exception
	{
		// The one-element array lets the lambda hand back its find; if several showing dialogs
		// share the title, the last one in Window.getWindows order wins.
		JDialog[] found = new JDialog[1];
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle()))
					found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Press the button with this text in a dialog and wait for the command to finish. */
	static void press(Container c, String text) throws Exception
	{
		ArrayList<AbstractButton> buttons = new ArrayList<AbstractButton>();
		collect(c, buttons);
		for (AbstractButton b : buttons)
			if (text.equals(b.getText()))
			{
				// The click runs on the event thread, and a second empty task lets the events the
				// click posted finish before returning.
				SwingUtilities.invokeAndWait(b::doClick);
				SwingUtilities.invokeAndWait(() -> {});
				return;
			}
		fail("no button " + text);
	}

	static void collect(Container c, ArrayList<AbstractButton> buttons)
	{
		// Depth-first over every descendant, so buttons inside panels are found; a button's own
		// children are scanned too, since every Swing component is a Container.
		for (Component child : c.getComponents())
		{
			if (child instanceof AbstractButton)
				buttons.add((AbstractButton) child);
			if (child instanceof Container)
				collect((Container) child, buttons);
		}
	}

	static ObjectInfo named(Scene scene, String name)
	{
		// Returns the first object with that exact name in scene order, or null, which tests use
		// to check that an object is gone.
		for (ObjectInfo info : scene.getObjects())
			if (info.getName().equals(name))
				return info;
		return null;
	}

	/** Distance from p to the L tube's centreline: a straight v0 v1 along Y, a 90-degree bend of radius r at v1, a straight to v2 along X. */
	static double centrelineDistance(Vec3 p, Vec3 v0, Vec3 v1, Vec3 v2, double r)
	{
		// For the L tube of the first test before its shift (v0 (0,0,0), v1 (0,20,0), v2
		// (20,20,0), r 4.5): d1 is +Y, d2 is +X, the bend's tangent points are t1 (0,15.5,0) and
		// t2 (4.5,20,0), and its centre c is (4.5,15.5,0).
		Vec3 d1 = v1.minus(v0).getNormal(), d2 = v2.minus(v1).getNormal();
		Vec3 t1 = v1.minus(d1.times(r)), t2 = v1.plus(d2.times(r)), c = t1.plus(d2.times(r));
		double best = Math.min(segmentDistance(p, v0, t1), segmentDistance(p, t2, v2));
		// The quarter arc from t1 to t2 is sampled at 4001 angles, about 0.0018 apart along the
		// arc, which keeps the sampled minimum well inside the caller's 1e-3 tolerance.
		for (int i = 0; i <= 4000; i++)
		{
			double a = Math.PI / 2 * i / 4000;
			best = Math.min(best, p.distance(c.plus(t1.minus(c).times(Math.cos(a))).plus(t2.minus(c).times(Math.sin(a)))));
		}
		return best;
	}

	static double segmentDistance(Vec3 p, Vec3 a, Vec3 b)
	{
		Vec3 ab = b.minus(a);
		// t is the projection of p onto the line, clamped to [0,1] so the nearest point stays on
		// the segment; a and b must differ, since ab dotted with itself is the divisor.
		double t = Math.max(0, Math.min(1, p.minus(a).dot(ab) / ab.dot(ab)));
		return p.distance(a.plus(ab.times(t)));
	}

	@Test
	public void tubeMeshRingsLieOnTheTubeSurface() throws Exception
	{
		Vec3 v0 = new Vec3(0, 0, 0), v1 = new Vec3(0, 20, 0), v2 = new Vec3(20, 20, 0), shift = new Vec3(5, 0, 2);
		// The extra vertex at (0,10,0) lies on the straight leg, so the centreline is still one L
		// with a single bend at v1.
		ArcObject tube = new ArcObject(new Vec3[] {v0, new Vec3(0, 10, 0), v1, v2}, new float[4], 0, false);
		ADSWindow window = open(at(tube, shift, "L Tube"));
		menu(window, "Generate Tube Mesh");
		SwingUtilities.invokeAndWait(() -> {});
		// The mesh is built behind a dialog titled Generating Mesh, and the test waits until that
		// dialog is no longer displayable.
		waitFor(() -> java.util.Arrays.stream(Window.getWindows()).noneMatch(w -> w.isDisplayable() && w instanceof JDialog && "Generating Mesh".equals(((JDialog) w).getTitle())));
		Scene scene = window.getScene();
		ObjectInfo root = named(scene, "Tube Mesh");
		assertTrue(root.getObject() instanceof Folder);
		// The result is a Folder named Tube Mesh whose first child carries the tube's name and
		// holds one ArcObject per edge.
		ObjectInfo[] edges = root.getChildren()[0].getChildren();
		assertEquals("L Tube", root.getChildren()[0].getName());
		assertTrue(edges.length > 200, "rings joined by edges: " + edges.length);
		java.util.HashMap<Vec3, Integer> degree = new java.util.HashMap<Vec3, Integer>();
		for (ObjectInfo edge : edges)
			for (Vec3 p : ((ArcObject) edge.getObject()).getVertexPositions())
			{
				assertFalse(Double.isNaN(p.x + p.y + p.z));
				// 4.5 is the bend radius the helper assumes; every edge end must lie 0.75 from the
				// shifted centreline.
				assertEquals(0.75, centrelineDistance(p, v0.plus(shift), v1.plus(shift), v2.plus(shift), 4.5), 1e-3, "on the surface: " + p);
				// Vec3 serves as the map key, so equal positions from different edges count as one
				// point, and the value is how many edge ends meet there.
				degree.merge(p, 1, Integer::sum);
			}
		assertEquals(0, degree.size() % 8, "whole rings of 8 points");
		// The first ring (at the tube's start, y = 0): every point is joined alike.
		assertEquals(java.util.List.of(7, 7, 7, 7, 7, 7, 7, 7), degree.entrySet().stream().filter(e -> e.getKey().y == 0).map(e -> e.getValue()).toList());
		window.closeWindow();
	}

	@Test
	public void bendMarkersTwoPerBendAndUndo() throws Exception
	{
		// Two bends: one at (0,20,0) turning from +Y to +X and one at (20,20,0) turning from +X to
		// +Z.
		ArcObject tube = new ArcObject(new Vec3[] {new Vec3(), new Vec3(0, 20, 0), new Vec3(20, 20, 0), new Vec3(20, 20, 20)}, new float[4], 0, false);
		ADSWindow window = open(at(tube, new Vec3(), "Z Tube"));
		menu(window, "Add Bend Markers");
		SwingUtilities.invokeAndWait(() -> {});
		ObjectInfo info = window.getScene().getObject(0);
		ArrayList<String> names = new ArrayList<String>();
		for (ObjectInfo child : info.getChildren())
			names.add(child.getName());
		// Markers come in Start and End pairs numbered by bend; the 5 scene objects are the tube
		// and its four markers.
		assertEquals(java.util.List.of("Marker Start 1", "Marker End 1", "Marker Start 2", "Marker End 2"), names);
		assertEquals(5, window.getScene().getObjects().size());
		// A single Undo must take away all four markers, leaving the tube with no children.
		menu(window, "Undo");
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(0, info.getChildren().length);
		assertEquals(1, window.getScene().getObjects().size());
		window.closeWindow();
	}

	@Test
	public void tubeMeshDiagonalsStayBesideTheClosestPointAndUndo() throws Exception
	{
		// An S path: +Y, a right turn to +X, then a left turn back to +Y on a short last leg of
		// length 5.
		ArcObject tube = new ArcObject(new Vec3[] {new Vec3(), new Vec3(0, 20, 0), new Vec3(20, 20, 0), new Vec3(20, 25, 0)}, new float[4], 0, false);
		ADSWindow window = open(at(tube, new Vec3(), "S Tube"));
		menu(window, "Generate Tube Mesh");
		SwingUtilities.invokeAndWait(() -> {});
		waitFor(() -> java.util.Arrays.stream(Window.getWindows()).noneMatch(w -> w.isDisplayable() && w instanceof JDialog && "Generating Mesh".equals(((JDialog) w).getTitle())));
		ObjectInfo[] edges = named(window.getScene(), "Tube Mesh").getChildren()[0].getChildren();
		// A point's edges end at it, in order: two in its ring, the closest next-ring point, then the
		// two diagonals, which must start one ring chord from that closest point, in its ring. Both
		// bends turn the rings' start half a turn; the short last leg does so at the last ring.
		ArrayList<Vec3[]> group = new ArrayList<Vec3[]>();
		int checked = 0;
		// k runs one past the last edge so that the group still open after the final edge is
		// checked with p null.
		for (int k = 0; k <= edges.length; k++)
		{
			Vec3[] p = k < edges.length ? ((ArcObject) edges[k].getObject()).getVertexPositions() : null;
			// Edges are grouped by their second vertex, the point they end at; a new end point
			// closes the current group and checks it.
			if (p == null || !group.isEmpty() && !p[1].equals(group.get(0)[1]))
			{
				// From the fourth edge on, each start must lie one ring chord from the third
				// edge's start: for 8 points on radius 0.75 the chord is 2 × 0.75 × sin(π/8) = 1.5
				// sin(π/8), about 0.574.
				for (int d = 3; d < group.size(); d++, checked++)
					assertEquals(1.5 * Math.sin(Math.PI / 8), group.get(2)[0].distance(group.get(d)[0]), 1e-9, "diagonal of " + group.get(0)[1]);
				group.clear();
			}
			if (p != null)
				group.add(p);
		}
		// More than 400 checks shows the grouping matched real rings rather than passing on groups
		// too short to check.
		assertTrue(checked > 400, "diagonals: " + checked);
		menu(window, "Undo");
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(named(window.getScene(), "Tube Mesh"));
		assertEquals(1, window.getScene().getObjects().size());
		window.closeWindow();
	}

	@Test
	public void dimensionMovesCubesToItsDistanceAndIsKept() throws Exception
	{
		// Two unit cubes 3 apart on X; the dimension asks for 5, so the solver has to spread them
		// by 2.
		ADSWindow window = open(at(new Cube(1, 1, 1), new Vec3(), "A"), at(new Cube(1, 1, 1), new Vec3(3, 0, 0), "B"));
		window.setSelection(new int[] {0, 1});
		menu(window, "Add Dimension...");
		JDialog ask = dialog("Add Dimension");
		SwingUtilities.invokeAndWait(() -> StartTest.find(ask.getContentPane(), JTextField.class).setText("5"));
		press(ask, "OK");
		Scene scene = window.getScene();
		ObjectInfo a = scene.getObject(0), b = scene.getObject(1);
		// The solver runs in the background, so the test waits until the origins are within 0.02
		// of 5 apart.
		waitFor(() -> Math.abs(a.getCoords().getOrigin().distance(b.getCoords().getOrigin()) - 5) < 0.02);
		// Each cube moved about 1 (A from 0 to below -0.9, B from 3 to above 3.9), so neither end
		// was held fixed.
		assertTrue(a.getCoords().getOrigin().x < -0.9 && b.getCoords().getOrigin().x > 3.9, "both sides moved");
		window.saveCommand();
		// Reading the saved file back shows the dimension stored as the third object with its
		// target distance and its link to B.
		Scene opened = new Scene(new File(scene.getDirectory(), scene.getName()));
		DimensionLinearObject dim = (DimensionLinearObject) opened.getObject(2).getObject();
		assertEquals(5.0, dim.getTargetDistance());
		assertEquals(b.getId(), dim.getBConnectObjectId());
		window.setScene(opened);
		ObjectInfo b2 = opened.getObject(1);
		// Moving B to x 10 in the reopened scene must wake the solver again, which pulls the pair
		// back to 5 apart.
		b2.getCoords().setOrigin(new Vec3(10, 0, 0));
		waitFor(() -> Math.abs(opened.getObject(0).getCoords().getOrigin().distance(b2.getCoords().getOrigin()) - 5) < 0.02);
		window.closeWindow();
		// After closeWindow no thread named after this window's solver may still exist.
		for (Thread t : Thread.getAllStackTraces().keySet())
			assertFalse(t.getName().equals("ConstraintSolver-" + window.getName()), "solver stopped on close");
	}

	@Test
	public void angleDimensionMovesChildrenWithTheirParent() throws Exception
	{
		ObjectInfo a = at(new Cube(1, 1, 1), new Vec3(), "A"), b = at(new Cube(1, 1, 1), new Vec3(1, 0, 0), "B");
		// The child sits 1 to the right of its parent B and must keep that offset when B moves.
		ObjectInfo child = at(new Cube(1, 1, 1), new Vec3(2, 0, 0), "Child");
		b.addChild(child, 0);
		Scene scene = new Scene();
		scene.addObject(a, null);
		scene.addObject(b, null);
		scene.addObject(child, null);
		// Anchored at A with angle 90, B must end 4 from A along +Y: B goes from (1,0,0) to
		// (0,4,0), a shift of (-1,4,0) that takes the child from (2,0,0) to (1,4,0).
		DimensionLinearObject dim = new DimensionLinearObject(a.getId(), b.getId(), 4);
		dim.setAnchorToConnectedA(true);
		dim.setAngle(90);
		scene.addObject(dim, new CoordinateSystem(), "Dimension", null);
		// No command is run: opening the window alone must set the solver working on the existing
		// dimension.
		ADSWindow window = new ADSWindow(scene);
		waitFor(() -> b.getCoords().getOrigin().distance(new Vec3(0, 4, 0)) < 1e-9);
		assertEquals(0, child.getCoords().getOrigin().distance(new Vec3(1, 4, 0)), 1e-9);
		window.closeWindow();
	}

	/** A window on a scene file holding the objects and a dimension from the first to the second as the program keeps it, with B anchored and an x offset (0 = none) from A to B. */
	static ADSWindow anchoredAtB(double distance, double angle, double offset, ObjectInfo... objects) throws Exception
	{
		Scene scene = new Scene();
		for (ObjectInfo info : objects)
			scene.addObject(info, null);
		// objects[0] is A and objects[1] is B; any further objects are only added to the scene.
		DimensionLinearObject dim = new DimensionLinearObject(objects[0].getId(), objects[1].getId(), distance);
		dim.setAngle(angle);
		scene.addObject(dim, new CoordinateSystem(), "Dimension", null);
		File file = new File(Files.createTempDirectory("tools").toFile(), "job.ads");
		scene.writeToFile(file);
		// The written bytes are patched in place, found by searching for the first offset where
		// the distance is stored as a double and the angle as a double 32 bytes further on.
		java.nio.ByteBuffer bytes = java.nio.ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
		// Starting at 1 keeps at - 1 inside the buffer; if the pair is never found, getDouble runs
		// past the end and throws.
		int at = 1;
		while (bytes.getDouble(at) != distance || bytes.getDouble(at + 32) != angle)
			at++;
		// The byte just before the distance becomes 1 and the double just after it the offset,
		// then the file is rewritten and opened in a new window.
		bytes.put(at - 1, (byte) 1);
		bytes.putDouble(at + 8, offset);
		Files.write(file.toPath(), bytes.array());
		return new ADSWindow(new Scene(file));
	}

	@Test
	public void dimensionsAnchoredAtBMoveAAndItsChildren() throws Exception
	{
		// No straight distance, B anchored: A goes to the offset's far side of B, as B goes from A.
		ADSWindow window = anchoredAtB(-1, -1, 3, at(new Cube(1, 1, 1), new Vec3(), "A"), at(new Cube(1, 1, 1), new Vec3(1, 0, 0), "B"));
		ObjectInfo a = window.getScene().getObject(0);
		// B sits at (1,0,0) and the offset is 3, so A must end at 1 - 3 = -2 on X.
		waitFor(() -> a.getCoords().getOrigin().distance(new Vec3(-2, 0, 0)) < 0.01);
		window.closeWindow();
		// Distance 4 at 90 degrees from an anchored B: A's child keeps its place beside A.
		ObjectInfo a2 = at(new Cube(1, 1, 1), new Vec3(1, 0, 0), "A"), child = at(new Cube(1, 1, 1), new Vec3(2, 0, 0), "Child");
		a2.addChild(child, 0);
		// Here A starts at (1,0,0) and B at the origin; at distance 4 and 90 degrees A goes to
		// (0,4,0), a shift of (-1,4,0) that takes its child from (2,0,0) to (1,4,0).
		window = anchoredAtB(4, 90, 0, a2, at(new Cube(1, 1, 1), new Vec3(), "B"), child);
		ObjectInfo moved = window.getScene().getObject(0), movedChild = window.getScene().getObject(2);
		waitFor(() -> moved.getCoords().getOrigin().distance(new Vec3(0, 4, 0)) < 1e-9);
		assertEquals(0, movedChild.getCoords().getOrigin().distance(new Vec3(1, 4, 0)), 1e-9);
		window.closeWindow();
	}

	@Test
	public void worldCoordinatesBakeAMovedTurnedCubeOnOkOnly() throws Exception
	{
		// A 1×2×3 cube moved to (3,-2,7) and turned 45 degrees about Y, since its z direction is
		// (1,0,1) normalised.
		CoordinateSystem placed = new CoordinateSystem(new Vec3(3, -2, 7), new Vec3(1, 0, 1).getNormal(), Vec3.vy());
		ADSWindow window = open(new ObjectInfo(new Cube(1, 2, 3), placed, "Box"));
		ObjectInfo box = window.getScene().getObject(0);
		// Expected vertices: the same cube's triangle mesh at tolerance 0.05, each taken through
		// the placement's fromLocal matrix into scene space.
		Vec3[] world = new Cube(1, 2, 3).convertToTriangleMesh(0.05).getVertexPositions();
		for (int i = 0; i < world.length; i++)
			world[i] = placed.fromLocal().times(world[i]);
		menu(window, "Convert to World Coordinates");
		// Cancel must leave the object a Cube with its placement untouched.
		press(dialog("Convert to World Coordinates"), "Cancel");
		assertTrue(box.getObject() instanceof Cube);
		assertEquals(placed, box.getCoords());
		menu(window, "Convert to World Coordinates");
		press(dialog("Convert to World Coordinates"), "Ok");
		// Ok bakes the placement into the mesh: the coordinates become the default system, and
		// every vertex matches its expected scene position within 1e-12 in the same order.
		assertEquals(new CoordinateSystem(), box.getCoords());
		Vec3[] baked = ((TriangleMesh) box.getObject()).getVertexPositions();
		assertEquals(world.length, baked.length);
		for (int i = 0; i < world.length; i++)
			assertTrue(world[i].distance(baked[i]) < 1e-12, world[i] + " " + baked[i]);
		window.closeWindow();
	}
}
