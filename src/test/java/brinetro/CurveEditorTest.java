/*
 * Tests drive the curve editor through the real main window. Each test builds a scene, selects an
 * object and runs Edit Object to get an editor. It then sends synthetic mouse presses, clicks and
 * field actions on the event thread and checks vertex positions and selection flags. openPath
 * stores the window and the edited ObjectInfo in shared fields that the tests read later.
 * closeWindows disposes every AWT window after each test, so editors and notes never carry into
 * the next test. Edits stay in the editor's own mesh, which points reads, until OK copies them
 * into the scene object.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The curve editor opened from the main window, its footer buttons, OK and Cancel. */
public class CurveEditorTest
{
	/**
	 * Wraps obj at identity coordinates under the given name and adds it to the scene; the cast
	 * throws ClassCastException if obj is not an Object3D.
	 */
	static ObjectInfo add(Scene scene, Object obj, String name)
	{
		ObjectInfo info = new ObjectInfo((brinetro.object.Object3D) obj, new CoordinateSystem(), name);
		scene.addObject(info, null);
		return info;
	}

	static Curve curve(Vec3... v)
	{
		// Builds an open curve (last argument false) whose float array holds one zero entry per
		// vertex, so its length always matches the point count.
		return new Curve(v, new float[v.length], 0, false);
	}

	/** Select the object in the main window and open its editor through the Edit Object command. */
	static <T extends MeshEditorWindow> T edit(ADSWindow window, ObjectInfo info, Class<T> kind) throws Exception
	{
		// A one-element array carries the editor out of the lambda, because a lambda can only
		// capture effectively final locals.
		Object[] editor = new Object[1];
		SwingUtilities.invokeAndWait(() -> {
			// Selection is by scene index, so indexOf turns the ObjectInfo into the position the
			// window expects.
			window.setSelection(new int[] {window.getScene().indexOf(info)});
			editor[0] = window.editObjectCommand();
		});
		// The cast throws if the command opened another kind of editor; a null result passes
		// through as null.
		return kind.cast(editor[0]);
	}

	/** Press the footer button with this tooltip (the bars act on mouse press). */
	static void press(ObjectEditorWindow editor, String tip) throws Exception
	{
		SwingUtilities.invokeAndWait(pressing(editor, tip));
	}

	static Runnable pressing(ObjectEditorWindow editor, String tip)
	{
		// Builds a button-1 press at (2,2) and dispatches it straight to the button; if no button
		// matches the tip, button returns null and this throws NullPointerException.
		return () -> button(editor, tip).dispatchEvent(new MouseEvent(button(editor, tip), MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
	}

	static JButton button(Container c, String tip)
	{
		// Depth-first search that matches on the tooltip or on the label text, so OK and Cancel
		// are found by text as well.
		for (Component child : c.getComponents())
		{
			if (child instanceof JButton && (tip.equals(((JButton) child).getToolTipText()) || tip.equals(((JButton) child).getText())))
				return (JButton) child;
			// A subtree without a match returns null, and the scan goes on with the next sibling.
			if (child instanceof Container && button((Container) child, tip) != null)
				return button((Container) child, tip);
		}
		return null;
	}

	static JButton button(ObjectEditorWindow editor, String tip)
	{
		// The editor's component is its frame, so the search starts at the frame's content pane.
		return button(editor.getComponent().getContentPane(), tip);
	}

	/** Run an action that shows a note; return the note's text and close it. */
	static String note(Runnable action) throws Exception
	{
		// invokeLater rather than invokeAndWait, because a modal note would block invokeAndWait
		// until it closed; the test thread polls for it instead.
		SwingUtilities.invokeLater(action);
		// Polls up to 500 times at 10 ms, about 5 seconds, before failing.
		for (int i = 0; i < 500; i++)
		{
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
				{
					String text = StartTest.find(((JDialog) w).getContentPane(), JOptionPane.class).getMessage().toString();
					SwingUtilities.invokeAndWait(w::dispose);
					// An empty invokeAndWait lets the events queued behind the dispose run before
					// the caller checks any state.
					SwingUtilities.invokeAndWait(() -> {});
					return text;
				}
			Thread.sleep(10);
		}
		fail("no note shown");
		// fail always throws; this return only satisfies the compiler.
		return null;
	}

	/** Click on the editor's view at a world point (shift = add to the selection). */
	static void click(MeshEditorWindow editor, Vec3 p, boolean shift) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			Component view = editor.getView().getComponent();
			// project maps the world point to view pixels, which are truncated to int for the
			// mouse event.
			Point2D.Double at = editor.getView().project(p);
			int mods = (shift ? InputEvent.SHIFT_DOWN_MASK : 0);
			// A press followed by a release at the same spot with the same modifiers forms one
			// click; with SHIFT_DOWN_MASK the hit vertex is added to the selection.
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_PRESSED, 0, mods, (int) at.x, (int) at.y, 1, false, MouseEvent.BUTTON1));
			view.dispatchEvent(new MouseEvent(view, MouseEvent.MOUSE_RELEASED, 0, mods, (int) at.x, (int) at.y, 1, false, MouseEvent.BUTTON1));
		});
	}

	static void select(MeshEditorWindow editor, int... points) throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			// The flag array is as long as the current selection, one flag per vertex; an index
			// outside it throws ArrayIndexOutOfBoundsException.
			boolean[] sel = new boolean[editor.getSelection().length];
			for (int i : points)
				sel[i] = true;
			editor.setSelection(sel);
		});
	}

	static Vec3[] points(MeshEditorWindow editor)
	{
		// Reads the editor's working object, not path's object, so edits that OK has not yet
		// applied are visible here.
		return ((brinetro.object.Mesh) editor.getObject().getObject()).getVertexPositions();
	}

	ADSWindow window;
	ObjectInfo path;

	/** A main window with the curve Path (0,0,0)-(4,0,0)-(4,3,0) and a rail along x = 6. */
	CurveEditorWindow openPath() throws Exception
	{
		Scene scene = new Scene();
		// The segments are 4 long along x and 3 long along y, which the axis, extend and length
		// tests rely on.
		path = add(scene, curve(new Vec3(), new Vec3(4, 0, 0), new Vec3(4, 3, 0)), "Path");
		add(scene, curve(new Vec3(6, -5, 0), new Vec3(6, 10, 0)), "Rail");
		window = new ADSWindow(scene);
		return edit(window, path, CurveEditorWindow.class);
	}

	/**
	 * Disposing every window, the main window included, keeps leftover editors from breaking the
	 * one-editor check in closeEditor.
	 */
	@AfterEach
	public void closeWindows() throws Exception
	{
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void listDoubleClickOpensTheEditorOfEachKind() throws Exception
	{
		Scene scene = new Scene();
		add(scene, curve(new Vec3(), new Vec3(1, 0, 0)), "C");
		add(scene, new SplineMesh(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(1, 1, 0)}, 2, 2, false, false), "S");
		add(scene, new TriangleMesh(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(0, 1, 0)}, new int[][] {{0, 1, 2}}), "T");
		add(scene, new Cube(1, 1, 1), "B");
		window = new ADSWindow(scene);
		// The Cube row has no editor, so closeEditor is expected to find no frame and return null.
		String[] titles = {"Edit Curve - C", "Edit Spline Mesh - S", "Edit Triangle Mesh - T", null};
		JTree tree = StartTest.find(window.getComponent().getContentPane(), JTree.class);
		for (int row = 0; row < 4; row++)
		{
			final int r = row;
			SwingUtilities.invokeAndWait(() -> {
				// The tree is given a size because getRowBounds needs a laid-out tree to return
				// the row's position.
				tree.setSize(200, 200);
				tree.setSelectionRow(r);
				Rectangle at = tree.getRowBounds(r);
				// MOUSE_CLICKED with a click count of 2 is taken as a double click on the row's
				// point two pixels inside its bounds.
				tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_CLICKED, 0, 0, at.x + 2, at.y + 2, 2, false, MouseEvent.BUTTON1));
			});
			assertEquals(titles[row], closeEditor());
		}
		// The item is taken by position: the second entry of the second menu, and the label check
		// guards against a different layout.
		JMenuItem item = (JMenuItem) window.getComponent().getJMenuBar().getMenu(1).getMenuComponent(1);
		assertEquals("Edit Object", item.getText());
		SwingUtilities.invokeAndWait(() -> {
			tree.setSelectionRow(0);
			item.doClick();
		});
		assertEquals("Edit Curve - C", closeEditor());
	}

	/** The title of the editor window on screen (null if none), which is then closed. */
	static String closeEditor()
	{
		String title = null;
		for (Frame f : Frame.getFrames())
			if (f.isShowing() && f.getTitle().startsWith("Edit"))
			{
				// Fails if a second showing editor frame is found, so a double click must open
				// exactly one editor.
				assertNull(title, "one editor");
				title = f.getTitle();
				f.dispose();
			}
		return title;
	}

	@Test
	public void clickPicksAnEndAndSnapPointMovesItOntoTheNearestCurve() throws Exception
	{
		CurveEditorWindow editor = openPath();
		// Snap Point only becomes visible once a vertex is selected.
		assertFalse(button(editor, "Snap Point").isVisible());
		click(editor, new Vec3(4, 3, 0), false);
		assertArrayEquals(new boolean[] {false, false, true}, editor.getSelection());
		assertTrue(button(editor, "Snap Point").isVisible());
		click(editor, new Vec3(), true);
		assertArrayEquals(new boolean[] {true, false, true}, editor.getSelection());
		select(editor, 2);
		press(editor, "Snap Point");
		// The closest point on the rail x = 6 to (4,3,0) is (6,3,0).
		assertEquals(new Vec3(6, 3, 0), points(editor)[2]);
		assertEquals(new Vec3(4, 3, 0), ((Curve) path.getObject()).getVertexPositions()[2], "the scene waits for OK");
	}

	@Test
	public void axisButtonsTurnTheEndSegmentKeepingItsLength() throws Exception
	{
		CurveEditorWindow editor = openPath();
		select(editor, 2);
		// The end segment from (4,0,0) to (4,3,0) has length 3, so the horizontal turn gives
		// (7,0,0), the depth turn (4,0,3) and the vertical turn (4,3,0) again.
		press(editor, "Horizontal Point");
		assertEquals(new Vec3(7, 0, 0), points(editor)[2]);
		press(editor, "Depth Point");
		assertEquals(new Vec3(4, 0, 3), points(editor)[2]);
		press(editor, "Vertical Point");
		assertEquals(new Vec3(4, 3, 0), points(editor)[2]);
	}

	@Test
	public void extendAddsAVertexBeyondTheSelectedEnd() throws Exception
	{
		CurveEditorWindow editor = openPath();
		select(editor, 0);
		press(editor, "Extend one Point");
		assertEquals(4, points(editor).length);
		// The first segment runs from (0,0,0) to (4,0,0); extending it by its length puts a new
		// vertex at (-4,0,0) at index 0, and the selection moves onto it.
		assertEquals(new Vec3(-4, 0, 0), points(editor)[0]);
		assertArrayEquals(new boolean[] {true, false, false, false}, editor.getSelection());
	}

	@Test
	public void lengthFieldShowsAndSetsTheEndSegment() throws Exception
	{
		CurveEditorWindow editor = openPath();
		select(editor, 0);
		JTextField field = StartTest.find(editor.getComponent().getContentPane(), JTextField.class);
		// With vertex 0 selected, the field shows the length of its segment to vertex 1, which is
		// 4.
		assertEquals("4", field.getText());
		SwingUtilities.invokeAndWait(() -> {
			field.setText("2.5");
			field.postActionEvent();
		});
		// Setting 2.5 keeps vertex 1 at (4,0,0) and moves vertex 0 along the segment to 4 - 2.5 =
		// 1.5.
		assertEquals(new Vec3(1.5, 0, 0), points(editor)[0]);
		assertEquals("2.5", field.getText());
	}

	@Test
	public void angleButtonWritesTheAngleAtEachVertex() throws Exception
	{
		CurveEditorWindow editor = openPath();
		// Two snapshots of the same view, taken before and after the toggle, isolate what the
		// angle text adds.
		java.awt.image.BufferedImage before = paint(editor), after;
		press(editor, "Angle");
		try
		{
			assertTrue(Curve.isDisplayEdgeAngles());
			after = paint(editor);
		}
		finally
		{
			// The display flag is static, so it is toggled back in finally to keep later tests
			// from drawing angles.
			Curve.toggleDisplayEdgeAngles();
		}
		int changed = 0;
		for (int x = 0; x < before.getWidth(); x++)
			for (int y = 0; y < before.getHeight(); y++)
				if (before.getRGB(x, y) != after.getRGB(x, y))
					changed++;
		// More than 20 changed pixels counts as text being drawn, not as a small rendering
		// difference.
		assertTrue(changed > 20, "the angle text is drawn");
	}

	static java.awt.image.BufferedImage paint(MeshEditorWindow editor) throws Exception
	{
		Component view = editor.getView().getComponent();
		// BufferedImage throws IllegalArgumentException if the view has zero width or height.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(view.getWidth(), view.getHeight(), java.awt.image.BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> view.paint(image.getGraphics()));
		return image;
	}

	@Test
	public void okPutsTheCurveIntoTheSavedSceneWithUndoAndCancelDropsIt() throws Exception
	{
		CurveEditorWindow editor = openPath();
		File dir = Files.createTempDirectory("edit").toFile();
		// Writing the scene first gives saveCommand a file to write back to.
		window.getScene().writeToFile(new File(dir, "job.ads"));
		Curve before = (Curve) path.getObject();
		select(editor, 2);
		press(editor, "Horizontal Point");
		SwingUtilities.invokeAndWait(() -> button(editor.getComponent().getContentPane(), "OK").doClick());
		assertFalse(editor.getComponent().isDisplayable());
		assertEquals(new Vec3(7, 0, 0), ((Curve) path.getObject()).getVertexPositions()[2]);
		window.saveCommand();
		// The file is read into a separate Scene, so the check sees what was written to disk and
		// not the in-memory object.
		Curve saved = (Curve) new Scene(new File(dir, "job.ads")).getObjectById(path.getId()).getObject();
		assertEquals(new Vec3(7, 0, 0), saved.getVertexPositions()[2]);
		// The first item of the second menu undoes the OK here.
		SwingUtilities.invokeAndWait(() -> ((JMenuItem) window.getComponent().getJMenuBar().getMenu(1).getMenuComponent(0)).doClick());
		// assertSame shows that undo restores the original Curve instance, not a copy with equal
		// points.
		assertSame(before, path.getObject());
		CurveEditorWindow second = edit(window, path, CurveEditorWindow.class);
		select(second, 2);
		press(second, "Depth Point");
		SwingUtilities.invokeAndWait(() -> button(second.getComponent().getContentPane(), "Cancel").doClick());
		// Cancel discards the depth move, so the object is still the original instance.
		assertSame(before, path.getObject());
	}
}
