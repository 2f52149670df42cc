/*
 * Tests build one fixed eight-object scene whose indices are named by the constants and open a
 * main window with a chosen selection. They then call footer bar event handlers directly and check
 * the visible buttons, the scene, the view or the file on disk. edt runs each call on the event
 * thread and then runs an empty task, so work the handler queued has finished before the
 * assertions. Commands that ask for input go through answer: it starts the command with
 * invokeLater, waits for the dialog, fills it in and presses OK. undo finds its menu item by label
 * rather than by position.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;
import brinetro.texture.UniformTexture;

import buoy.widget.BButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/** The main window's footer bar: which buttons show for a selection, and what each one does. */
public class FooterBarTest
{
	/**
	 * The values follow the order of the addObject calls in scene(); reordering that method
	 * changes which object each name refers to.
	 */
	static final int RAIL = 0, POST = 1, CIRCLE = 2, TUBE = 3, PANEL = 4, PLATE = 5, GUSSET = 6, MIRROR = 7;

	static Vec3[] pts(double... c)
	{
		// One point per three values; leftover values past a multiple of three are ignored.
		Vec3[] v = new Vec3[c.length / 3];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vec3(c[3 * i], c[3 * i + 1], c[3 * i + 2]);
		return v;
	}

	static CoordinateSystem at(double x, double y, double z)
	{
		return new CoordinateSystem(new Vec3(x, y, z), Vec3.vz(), Vec3.vy());
	}

	/** Curves, a circle, an arc tube, a spline mesh, two triangle meshes and a mirror plane. */
	static Scene scene()
	{
		Scene scene = new Scene();
		// Rail starts at (0.5,0,0), half a unit from Post along x = 0, which the snap test relies
		// on.
		scene.addObject(new Curve(pts(0.5, 0, 0, 10, 0, 0, 10, 5, 0), null, 0, false), at(0, 0, 0), "Rail", null);
		scene.addObject(new Curve(pts(0, -2, 0, 0, 8, 0), null, 0, false), at(0, 0, 0), "Post", null);
		Vec3[] circle = new Vec3[16];
		for (int i = 0; i < 16; i++)
			circle[i] = new Vec3(2 * Math.cos(i * Math.PI / 8), 2 * Math.sin(i * Math.PI / 8), 0);
		scene.addObject(new Curve(circle, null, 0, true), at(15, 0, 0), "Circle", null);
		scene.addObject(new ArcObject(pts(0, 0, 5, 12, 0, 5, 12, 10, 5), null, 0, false), at(0, 0, 0), "Tube", null);
		// A 3x3 spline grid from 0 to 4 on each axis, its centre at local (2,2,0).
		scene.addObject(new SplineMesh(pts(0, 0, 0, 2, 0, 0, 4, 0, 0, 0, 2, 0, 2, 2, 0, 4, 2, 0, 0, 4, 0, 2, 4, 0, 4, 4, 0), 3, 3, false, false), at(4, 1.9, -6), "Panel", null);
		scene.addObject(new TriangleMesh(pts(0, 0, 0, 3, 0, 0, 0, 3, 0, 3, 3, 0), new int[][] {{0, 1, 2}, {1, 3, 2}}), at(20, 0, 0), "Plate", null);
		// Gusset sits at (20,5,0), two units above Plate's top edge at y = 3.
		scene.addObject(new TriangleMesh(pts(0, 0, 0, 2, 0, 0, 0, 2, 0), new int[][] {{0, 1, 2}}), at(20, 5, 0), "Gusset", null);
		scene.addObject(new MirrorPlaneObject(pts(-5, -5, 0, -5, 10, 0, -5, 10, 10, -5, -5, 10), null, 0, true), at(0, 0, 0), "Mirror", null);
		return scene;
	}

	static ADSWindow window(Scene scene, int... selection) throws Exception
	{
		ADSWindow[] w = new ADSWindow[1];
		// Creates the window and sets its selection on the event thread; the one-element array
		// carries the window out of the lambda.
		SwingUtilities.invokeAndWait(() -> {
			w[0] = new ADSWindow(scene);
			w[0].setSelection(selection);
		});
		return w[0];
	}

	static void edt(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
		// The empty task runs after anything r queued, so the effects of r are complete on return.
		SwingUtilities.invokeAndWait(() -> {});
	}

	static <T> List<T> all(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		// Depth-first, so components nested in panels are found in layout order.
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(all((Container) child, type));
		}
		return found;
	}

	/** Run a command on the event thread, fill in the dialog it opens, press OK and wait for the end. */
	static void answer(Runnable command, Consumer<JDialog> reply) throws Exception
	{
		// invokeLater because the dialog is modal and would block invokeAndWait until it closed.
		SwingUtilities.invokeLater(command);
		JDialog dialog = null;
		// Polls up to 200 times at 50 ms, about 10 seconds; if several dialogs show, the last one
		// found is used.
		for (int i = 0; i < 200 && dialog == null; i++)
		{
			Thread.sleep(50);
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					dialog = (JDialog) w;
		}
		assertNotNull(dialog, "the command asks");
		JDialog d = dialog;
		edt(() -> {
			reply.accept(d);
			// Clicks every button labelled OK in the dialog once reply has filled it in.
			for (JButton b : all(d.getContentPane(), JButton.class))
				if ("OK".equals(b.getText()))
					b.doClick();
		});
	}

	static void answer(Runnable command, String... texts) throws Exception
	{
		answer(command, d -> {
			// Texts go into the dialog's text fields in component order, first text to first
			// field.
			List<JTextField> fields = all(d.getContentPane(), JTextField.class);
			for (int i = 0; i < texts.length; i++)
				fields.get(i).setText(texts[i]);
		});
	}

	/** The tooltips of the footer's visible buttons ("Circle Diameter" for the one without). */
	static TreeSet<String> shown(ADSWindow window)
	{
		TreeSet<String> names = new TreeSet<String>();
		for (int i = 0; i < window.footerBar.getChildCount(); i++)
			if (window.footerBar.getChild(i) instanceof BButton)
			{
				JButton b = ((BButton) window.footerBar.getChild(i)).getComponent();
				// Hidden buttons are skipped; the one visible button without a tooltip is reported
				// as Circle Diameter.
				if (b.isVisible())
					names.add(b.getToolTipText() == null ? "Circle Diameter" : b.getToolTipText());
			}
		return names;
	}

	static void assertShown(ADSWindow window, String... names)
	{
		// These four buttons show with or without a selection.
		TreeSet<String> expected = new TreeSet<String>(Arrays.asList("Focus", "Generate GCode", "Toggle Mirror Object Visibility", "Reload Scene"));
		expected.addAll(Arrays.asList(names));
		assertEquals(expected, shown(window));
	}

	@Test
	public void footerShowsTheButtonsOfTheFirstSelectedObject() throws Exception
	{
		ADSWindow window = window(scene());
		assertShown(window);
		String[] any = {"Show in List", "Set Color", "Set Group", "Snap To"};
		edt(() -> window.setSelection(new int[] {CIRCLE}));
		// The buttons follow the first selected object: Circle shows its curve buttons, the Tube
		// and Rail pair its notch buttons plus Join Meshes.
		assertShown(window, append(any, "Generate Tab and Slots", "Project line to Trace Conour of objects", "Circle Diameter"));
		edt(() -> window.setSelection(new int[] {TUBE, RAIL}));
		assertShown(window, append(any, "Notch Intersection", "Notch Ends", "Join Meshes"));
		edt(() -> window.setSelection(new int[] {PANEL}));
		assertShown(window, append(any, "Resize", "Align Selected Object to Closest", "Trim"));
		edt(() -> window.setSelection(new int[] {PLATE, GUSSET}));
		assertShown(window, append(any, "Join Meshes", "Align Selected Object to Closest", "Trim"));
		edt(() -> {
			window.clearSelection();
			// Marking the window modified with nothing selected makes Save the only extra button.
			window.setModified();
		});
		assertShown(window, "Save");
		window.dispose();
	}

	static String[] append(String[] a, String... b)
	{
		// copyOf pads a with nulls to the full length, and arraycopy then fills the tail with b.
		String[] all = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	@Test
	public void saveWritesTheFileAndHidesItself() throws Exception
	{
		File dir = Files.createTempDirectory("footer").toFile();
		Scene scene = scene();
		scene.setName("frame.ads");
		// Name and directory together give the file Save writes to.
		scene.setDirectory(dir.getPath());
		ADSWindow window = window(scene);
		edt(window::setModified);
		assertTrue(shown(window).contains("Save"));
		edt(window.footerBar::saveEvent);
		// All 8 objects read back from disk.
		assertEquals(8, new Scene(new File(dir, "frame.ads")).getObjects().size());
		assertFalse(window.isModified());
		assertFalse(shown(window).contains("Save"));
		window.dispose();
	}

	@Test
	public void focusCentresTheViewOnTheSelection() throws Exception
	{
		ADSWindow window = window(scene(), CIRCLE);
		edt(window.footerBar::focusEvent);
		// The circle's centre (15,0,0) must project to the view's centre pixel.
		Point2D.Double p = window.getView().project(new Vec3(15, 0, 0));
		JComponent view = (JComponent) window.getView().getComponent();
		assertEquals(view.getWidth() / 2.0, p.x, 1e-6);
		assertEquals(view.getHeight() / 2.0, p.y, 1e-6);
		window.dispose();
	}

	@Test
	public void showInListRevealsTheSelectedChild() throws Exception
	{
		Scene scene = scene();
		// Making Gusset a child of Plate means its tree row is hidden until Plate is expanded.
		scene.getObject(PLATE).addChild(scene.getObject(GUSSET), 0);
		ADSWindow window = window(scene, GUSSET);
		edt(window.footerBar::showInTreeEvent);
		JTree tree = all(window.getComponent().getContentPane(), JTree.class).get(0);
		TreePath path = tree.getSelectionPath();
		assertEquals("Gusset", path.getLastPathComponent().toString());
		// isVisible is true only when every ancestor of the path is expanded.
		assertTrue(tree.isVisible(path));
		window.dispose();
	}

	@Test
	public void setColorColoursTheSelectedObjects() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene, PLATE, RAIL);
		answer(window.footerBar::setColorEvent, d -> all(d.getContentPane(), JColorChooser.class).get(0).setColor(new Color(0, 120, 255)));
		for (int i : new int[] {PLATE, RAIL})
		{
			Object3D obj = scene.getObject(i).getObject();
			// (0,120,255) with full alpha packs to 0xff0078ff.
			assertEquals(0xff0078ff, ((UniformTexture) obj.getTexture()).diffuseColor.getARGB());
			assertEquals(new Color(0, 120, 255), ViewerCanvas.getColor(obj));
		}
		// The unselected Post keeps its null texture.
		assertNull(scene.getObject(POST).getObject().getTexture());
		window.dispose();
	}

	@Test
	public void setGroupIsKeptInTheSceneFile() throws Exception
	{
		File file = new File(Files.createTempDirectory("group").toFile(), "g.ads");
		Scene scene = scene();
		ADSWindow window = window(scene, PLATE, PANEL);
		answer(window.footerBar::setGroupEvent, "Brackets");
		scene.writeToFile(file);
		Scene read = new Scene(file);
		assertEquals("Brackets", read.getObject(PLATE).getGroup());
		assertEquals("Brackets", read.getObject(PANEL).getGroup());
		// Groups survive a write and read; an object without a group reads back as the empty
		// string.
		assertEquals("", read.getObject(GUSSET).getGroup());
		window.dispose();
	}

	@Test
	public void circleDiameterScalesTheCircleAboutItsCentre() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene, CIRCLE);
		answer(window.footerBar::circleDiameterEvent, "6");
		for (Vec3 p : ((Curve) scene.getObject(CIRCLE).getObject()).getVertexPositions())
			assertEquals(3.0, p.length(), 1e-9);
		assertTrue(window.isModified());
		window.dispose();
	}

	@Test
	public void snapMovesNearCurveVerticesOntoTheOtherCurve() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene, RAIL);
		// With tolerance 1, Rail's (0.5,0,0) lies 0.5 from Post and snaps to (0,0,0); (10,0,0) is
		// 3 from Circle and 5 from Tube, so it stays.
		answer(window.footerBar::snapEvent, "1");
		Vec3[] v = ((Curve) scene.getObject(RAIL).getObject()).getVertexPositions();
		assertEquals(new Vec3(0, 0, 0), v[0]);
		assertEquals(new Vec3(10, 0, 0), v[1]);
		window.dispose();
	}

	@Test
	public void snapMovesNearMeshVerticesOntoCurves() throws Exception
	{
		Scene scene = scene();
		// Moved to (0.2,3,0), vertices 0 and 2 lie 0.2 from Post at x = 0 and snap onto it, ending
		// at local x = -0.2; vertex 1 at x = 2.2 is out of reach.
		scene.getObject(GUSSET).setCoords(at(0.2, 3, 0));
		ADSWindow window = window(scene, GUSSET);
		answer(window.footerBar::snapEvent, "0.5");
		Vec3[] v = ((TriangleMesh) scene.getObject(GUSSET).getObject()).getVertexPositions();
		// Compared by distance with a small tolerance rather than by exact equality.
		assertEquals(new Vec3(-0.2, 0, 0).distance(v[0]), 0, 1e-9);
		assertEquals(new Vec3(2, 0, 0), v[1]);
		assertEquals(new Vec3(-0.2, 2, 0).distance(v[2]), 0, 1e-9);
		window.dispose();
	}

	@Test
	public void resizeScalesTheSplineMesh() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene, PANEL);
		// The fields give the new size 8 x 2 x 0; the centre stays (2,2,0), the grid's original
		// centre.
		answer(window.footerBar::resizeMeshEvent, "8", "2", "0");
		SplineMesh mesh = (SplineMesh) scene.getObject(PANEL).getObject();
		assertEquals(new Vec3(8, 2, 0), mesh.getBounds().getSize());
		assertEquals(new Vec3(2, 2, 0), mesh.getBounds().getCenter());
		window.dispose();
	}

	@Test
	public void joinMeshesReplacesThemByOneWorldMeshAndUndoPutsThemBack() throws Exception
	{
		Scene scene = scene();
		ObjectInfo plate = scene.getObject(PLATE), gusset = scene.getObject(GUSSET);
		ADSWindow window = window(scene, PLATE, GUSSET);
		edt(window.footerBar::joinMeshesEvent);
		// 8 objects, minus the two joined, plus the new one, leaves 7.
		assertEquals(7, scene.getObjects().size());
		assertFalse(scene.getObjects().contains(plate) || scene.getObjects().contains(gusset));
		ObjectInfo joined = scene.getObject(scene.getSelection()[0]);
		TriangleMesh mesh = (TriangleMesh) joined.getObject();
		// The joined mesh sits at identity coordinates, so its vertices are world points: Plate's
		// first vertex at (20,0,0), then at index 5 Gusset's second vertex (2,0,0) + (20,5,0) =
		// (22,5,0).
		assertEquals(new CoordinateSystem(), joined.getCoords());
		assertEquals(3, mesh.getFaceCount());
		assertEquals(new Vec3(20, 0, 0), mesh.getVertexPositions()[0]);
		assertEquals(new Vec3(22, 5, 0), mesh.getVertexPositions()[5]);
		undo(window);
		assertEquals(8, scene.getObjects().size());
		// Undo puts the original instances back at their old indices.
		assertSame(plate, scene.getObject(PLATE));
		assertSame(gusset, scene.getObject(GUSSET));
		assertFalse(scene.getObjects().contains(joined));
		window.dispose();
	}

	/** Edit > Undo. */
	static void undo(ADSWindow window) throws Exception
	{
		JMenuItem undo = null;
		// Scans every menu and keeps the last item labelled Undo; if none is found, undo stays
		// null and doClick throws NullPointerException.
		for (int i = 0; i < window.getComponent().getJMenuBar().getMenuCount(); i++)
			for (Component c : window.getComponent().getJMenuBar().getMenu(i).getMenuComponents())
				if (c instanceof JMenuItem && "Undo".equals(((JMenuItem) c).getText()))
					undo = (JMenuItem) c;
		edt(undo::doClick);
	}

	@Test
	public void contourTraceAddsTheSubdividedCurveAndUndoTakesItAway() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene);
		JTree tree = all(window.getComponent().getContentPane(), JTree.class).get(0);
		for (int traced : new int[] {RAIL, CIRCLE})
		{
			ObjectInfo source = scene.getObject(traced);
			Vec3[] before = ((Curve) source.getObject()).getVertexPositions();
			edt(() -> window.setSelection(new int[] {traced}));
			edt(window.footerBar::contourTraceEvent);
			// 9 rows: the 8 objects plus the traced curve.
			assertEquals(9, tree.getRowCount());
			ObjectInfo added = scene.getObjects().lastElement();
			assertEquals(source.getName(), added.getName());
			assertEquals(source.getCoords(), added.getCoords());
			Vec3[] v = ((Curve) added.getObject()).getVertexPositions();
			// Rail's 3 vertices trace to 33 points and Circle's 16 to 256.
			assertEquals(traced == RAIL ? 33 : 256, v.length);
			for (Vec3 p : v)
			{
				double d = Double.MAX_VALUE;
				for (int i = 0; i < before.length; i++)
					d = Math.min(d, p.distance(ObjectCommands.closestOnSegment(p, before[i], before[(i + 1) % before.length])));
				assertEquals(0, d, 1e-9);
			}
			// Tracing leaves the source curve's points unchanged.
			assertArrayEquals(before, ((Curve) source.getObject()).getVertexPositions());
			undo(window);
			assertEquals(8, tree.getRowCount());
			assertFalse(scene.getObjects().contains(added));
		}
		window.dispose();
	}

	@Test
	public void toggleMirrorHidesAndShowsMirrorPlanes() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene);
		edt(window.footerBar::toggleMirrorEvent);
		// Only mirror planes are hidden; other objects such as Post stay shown.
		assertFalse(window.getView().isShown(scene.getObject(MIRROR)));
		assertTrue(window.getView().isShown(scene.getObject(POST)));
		edt(window.footerBar::toggleMirrorEvent);
		assertTrue(window.getView().isShown(scene.getObject(MIRROR)));
		window.dispose();
	}

	@Test
	public void alignMovesTheMeshOntoTheClosestObject() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene, GUSSET);
		edt(window.footerBar::alignEvent);
		// Gusset's origin lands on Plate's top edge at (20,3,0), directly below where it started
		// at (20,5,0).
		assertEquals(0, new Vec3(20, 3, 0).distance(scene.getObject(GUSSET).getCoords().getOrigin()), 1e-9);
		window.dispose();
	}

	@Test
	public void reloadReadsTheSceneFileAgain() throws Exception
	{
		File file = new File(Files.createTempDirectory("reload").toFile(), "r.ads");
		scene().writeToFile(file);
		ADSWindow window = window(new Scene(file), PLATE);
		// A second Scene read from the same file is edited and written back, while the window
		// keeps its own copy until reload.
		Scene changed = new Scene(file);
		changed.getObject(PLATE).setName("Changed Plate");
		changed.removeObject(changed.getObject(MIRROR));
		changed.writeToFile(file);
		edt(window.footerBar::reloadEvent);
		assertEquals(7, window.getScene().getObjects().size());
		assertEquals("Changed Plate", window.getScene().getObject(PLATE).getName());
		// After reload nothing is selected, so only the four base buttons show.
		assertShown(window);
		JTree tree = all(window.getComponent().getContentPane(), JTree.class).get(0);
		assertEquals(7, tree.getRowCount());
		window.dispose();
	}

	@Test
	public void searchSelectsAndFramesTheMatches() throws Exception
	{
		Scene scene = scene();
		ADSWindow window = window(scene);
		JTextField search = all(window.footerBar.getComponent(), JTextField.class).get(0);
		// Setting the text alone runs the search, with no Enter needed; the lower-case "circ"
		// still matches Circle.
		edt(() -> search.setText("circ"));
		assertArrayEquals(new int[] {CIRCLE}, scene.getSelection());
		Point2D.Double p = window.getView().project(new Vec3(15, 0, 0));
		JComponent view = (JComponent) window.getView().getComponent();
		assertEquals(view.getWidth() / 2.0, p.x, 1e-6);
		assertEquals(view.getHeight() / 2.0, p.y, 1e-6);
		window.dispose();
	}
}
