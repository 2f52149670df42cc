/*
 * Exercises the spline and triangle mesh editor windows' buttons on a small spline grid or a
 * two-triangle square, placed beside a 2 x 6 x 2 box, plus the main window's Trim and its undo.
 * The press, pressing, note, select, points, edit, add, curve, button and paint helpers come from
 * CurveEditorTest through a static import. withBox builds the scene, stores the new ADSWindow in
 * the window field and returns the mesh's ObjectInfo; open then opens the chosen editor on that
 * mesh. closeWindows disposes every window after each test.
 */
package brinetro;

import static brinetro.CurveEditorTest.*;
import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Cube;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

import java.awt.Color;
import java.awt.Window;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The spline and triangle mesh editors' footer buttons and viewer controls, and the main window's Trim. */
public class MeshEditorTest
{
	/**
	 * Set by withBox, so each test must call withBox or open before using it.
	 */
	ADSWindow window;

	/** A 3 x 3 spline grid over x, y in [0, 4] at z = 0. */
	static SplineMesh grid()
	{
		// Index i becomes column i % 3 and row i / 3 with spacing 2; for example i = 5 gives (4,
		// 2, 0) and i = 3 gives (0, 2, 0).
		Vec3[] v = new Vec3[9];
		for (int i = 0; i < 9; i++)
			v[i] = new Vec3(2 * (i % 3), 2 * (i / 3), 0);
		return new SplineMesh(v, 3, 3, false, false);
	}

	/** The square x, y in [0, 4] at z = 0 as two triangles. */
	static TriangleMesh square()
	{
		// Corners run counter-clockwise from the origin, and both faces share the diagonal 0-2.
		return new TriangleMesh(new Vec3[] {new Vec3(), new Vec3(4, 0, 0), new Vec3(4, 4, 0), new Vec3(0, 4, 0)}, new int[][] {{0, 1, 2}, {0, 2, 3}});
	}

	/** A window with the mesh and a 2 x 6 x 2 box centred at (4, 2, 0), so x from 3 to 5. */
	ObjectInfo withBox(Object mesh)
	{
		Scene scene = new Scene();
		ObjectInfo info = add(scene, mesh, "Mesh");
		// The box has sizes 2, 6 and 2 about (4, 2, 0), so it spans x 3 to 5, y -1 to 5 and z -1
		// to 1.
		scene.addObject(new Cube(2, 6, 2), new CoordinateSystem(new Vec3(4, 2, 0), Vec3.vz(), Vec3.vy()), "Box", null);
		window = new ADSWindow(scene);
		return info;
	}

	<T extends MeshEditorWindow> T open(Object mesh, Class<T> kind) throws Exception
	{
		ObjectInfo info = withBox(mesh);
		return edit(window, info, kind);
	}

	@AfterEach
	public void closeWindows() throws Exception
	{
		// Disposes every window, including editors a test left open, on the event thread so later
		// tests find no stray frames.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	@Test
	public void splineTrimMovesTheBorderPointsOntoTheBox() throws Exception
	{
		SplineMeshEditorWindow editor = open(grid(), SplineMeshEditorWindow.class);
		// Only the grid's right column (points 2, 5 and 8, at x = 4) lies inside the box, hence
		// three points updated. Point 3, at x = 0, must stay where it is.
		assertEquals("3 points updated.", note(pressing(editor, "Trim")));
		Vec3[] v = points(editor);
		assertEquals(new Vec3(3, 2, 0), v[5]);
		assertEquals(new Vec3(3, 1, 0), v[2]);
		assertEquals(new Vec3(0, 2, 0), v[3]);
	}

	@Test
	public void splineSelectionExtendSelectsTheRow() throws Exception
	{
		SplineMeshEditorWindow editor = open(grid(), SplineMeshEditorWindow.class);
		// With nothing selected the button only reports this message; the expected text matches
		// the message exactly as it is shown.
		assertEquals("Select two points to extent the selection.", note(pressing(editor, "Selection Extend")));
		select(editor, 3, 4);
		press(editor, "Selection Extend");
		// Points 3 and 4 are neighbours in the middle row, so extending must select that whole
		// row, 3 to 5.
		assertArrayEquals(new boolean[] {false, false, false, true, true, true, false, false, false}, editor.getSelection());
	}

	@Test
	public void splineAngleButtonTurnsTheAngleDisplayOn() throws Exception
	{
		SplineMeshEditorWindow editor = open(grid(), SplineMeshEditorWindow.class);
		press(editor, "Angle");
		// The edge-angle display is static and shared by every editor, so the finally block
		// toggles it back to keep later tests unaffected even when the assertion fails.
		try
		{
			assertTrue(SplineMesh.isDisplayEdgeAngles());
		}
		finally
		{
			SplineMesh.toggleDisplayEdgeAngles();
		}
	}

	@Test
	public void focusFramesTheSelectedPoints() throws Exception
	{
		TriMeshEditorWindow editor = open(square(), TriMeshEditorWindow.class);
		select(editor, 1, 2);
		press(editor, "Focus");
		// The selected points (4, 0, 0) and (4, 4, 0) have their midpoint at (4, 2, 0), and Focus
		// must project it to the centre of the view component.
		Point2D.Double mid = editor.getView().project(new Vec3(4, 2, 0));
		JComponent view = (JComponent) editor.getView().getComponent();
		assertEquals(view.getWidth() / 2.0, mid.x, 1e-6);
		assertEquals(view.getHeight() / 2.0, mid.y, 1e-6);
	}

	@Test
	public void addPointSplitsTheEdgeBetweenTheSelectedPoints() throws Exception
	{
		TriMeshEditorWindow editor = open(square(), TriMeshEditorWindow.class);
		// With nothing selected the button only reports this message. With 0 and 1 selected, the
		// new point 4 lands at their midpoint (2, 0, 0), one face is split so the faces go from 2
		// to 3, and only the new point stays selected.
		assertEquals("Select two points joined by an edge.", note(pressing(editor, "Add Point")));
		select(editor, 0, 1);
		press(editor, "Add Point");
		assertEquals(new Vec3(2, 0, 0), points(editor)[4]);
		assertEquals(3, ((TriangleMesh) editor.getObject().getObject()).getFaces().length);
		assertArrayEquals(new boolean[] {false, false, false, false, true}, editor.getSelection());
	}

	@Test
	public void snapToMovesTheSelectedPointsOntoTheNearestCurve() throws Exception
	{
		ObjectInfo mesh = withBox(square());
		// The rail runs along y = -1, z = 1, from x = -1 to 9. Snapping drops points 0 and 1
		// straight onto it and keeps their x values, while the unselected point 2 stays put.
		window.addObject(new ObjectInfo(curve(new Vec3(-1, -1, 1), new Vec3(9, -1, 1)), new CoordinateSystem(), "Rail"), null);
		TriMeshEditorWindow editor = edit(window, mesh, TriMeshEditorWindow.class);
		select(editor, 0, 1);
		press(editor, "Snap To");
		assertEquals(new Vec3(0, -1, 1), points(editor)[0]);
		assertEquals(new Vec3(4, -1, 1), points(editor)[1]);
		assertEquals(new Vec3(4, 4, 0), points(editor)[2]);
	}

	@Test
	public void triangleTrimSplitsTheEdgesAtTheBox() throws Exception
	{
		TriMeshEditorWindow editor = open(square(), TriMeshEditorWindow.class);
		// Trimming the square against the box must add three points, giving seven. The first new
		// point, (3, 0, 0), is where edge 0-1 meets the box face at x = 3, and the selection array
		// must grow to match.
		assertEquals("3 points updated.", note(pressing(editor, "Trim")));
		Vec3[] v = points(editor);
		assertEquals(7, v.length);
		assertEquals(new Vec3(3, 0, 0), v[4]);
		assertEquals(7, editor.getSelection().length);
	}

	@Test
	public void triangleSelectionExtendFollowsTheEdgeLoop() throws Exception
	{
		// A strip with the bottom row 0 to 3 at y = 0 and the top row 4 to 7 at y = 1. Each unit
		// square is split along its diagonal from i to i + 5, so the bottom row is joined by the
		// edges i to i + 1.
		Vec3[] v = new Vec3[8];
		int[][] f = new int[6][];
		for (int i = 0; i < 4; i++)
		{
			v[i] = new Vec3(i, 0, 0);
			v[i + 4] = new Vec3(i, 1, 0);
			if (i < 3)
			{
				f[2 * i] = new int[] {i, i + 1, i + 5};
				f[2 * i + 1] = new int[] {i, i + 5, i + 4};
			}
		}
		TriMeshEditorWindow editor = open(new TriangleMesh(v, f), TriMeshEditorWindow.class);
		select(editor, 1, 2);
		press(editor, "Selection Extend");
		// Starting from 1 and 2, extending follows the bottom-row edges both ways, to 0 and to 3,
		// and selects nothing in the top row.
		assertArrayEquals(new boolean[] {true, true, true, true, false, false, false, false}, editor.getSelection());
	}

	@Test
	public void triangleSelectionExtendTakesTheStraightestEdge() throws Exception
	{
		// From point 1 the edge to 2 bends 22 degrees off the line 0-1, the later edge to 3 none.
		TriangleMesh mesh = new TriangleMesh(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(2, 0.4, 0), new Vec3(2, 0, 0)}, new int[][] {{0, 1, 2}, {1, 3, 2}});
		TriMeshEditorWindow editor = open(mesh, TriMeshEditorWindow.class);
		select(editor, 0, 1);
		press(editor, "Selection Extend");
		assertArrayEquals(new boolean[] {true, true, false, true}, editor.getSelection());
	}

	@Test
	public void fillMeshFacesClosesTheSelectedRim() throws Exception
	{
		// An open box: four sides between the bottom ring 0-3 and the top ring 4-7.
		Vec3[] v = new Vec3[8];
		int[][] f = new int[8][];
		for (int i = 0; i < 4; i++)
		{
			// Ring positions go 0 to (0, 0), 1 to (1, 0), 2 to (1, 1) and 3 to (0, 1). j is the
			// next corner around the ring, and each side is two triangles; the top ring is left
			// open.
			double x = (i == 1 || i == 2 ? 1 : 0), y = (i >= 2 ? 1 : 0);
			v[i] = new Vec3(x, y, 0);
			v[i + 4] = new Vec3(x, y, 1);
			int j = (i + 1) % 4;
			f[2 * i] = new int[] {i, j, j + 4};
			f[2 * i + 1] = new int[] {i, j + 4, i + 4};
		}
		TriMeshEditorWindow editor = open(new TriangleMesh(v, f), TriMeshEditorWindow.class);
		select(editor, 4, 5);
		// Two points are refused. Closing the four-point top ring adds a centre point 8 at (0.5,
		// 0.5, 1) and four triangles fanning from it, taking the faces from 8 to 12.
		assertEquals("Select three or more points to close.", note(pressing(editor, "Fill Mesh Faces")));
		select(editor, 4, 5, 6, 7);
		press(editor, "Fill Mesh Faces");
		TriangleMesh mesh = (TriangleMesh) editor.getObject().getObject();
		assertEquals(12, mesh.getFaces().length);
		assertEquals(new Vec3(0.5, 0.5, 1), points(editor)[8]);
		assertEquals(9, editor.getSelection().length);
	}

	@Test
	public void hideAndShowSceneControlsDropAndDrawTheOtherObjects() throws Exception
	{
		TriMeshEditorWindow editor = open(square(), TriMeshEditorWindow.class);
		// Counts pixels of one exact grey with the scene shown; more than 50 shows the other
		// objects are drawn there.
		int shown = greyPixels(editor);
		assertTrue(shown > 50);
		// Both controls are named "Solid Front": Show Scene first, then Hide Scene.
		javax.swing.JPanel toolbar = (javax.swing.JPanel) button(editor, "Solid Front").getParent();
		// The toolbar's second button hides the scene, so the count must drop to zero; the first
		// then brings back exactly the first count.
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JButton) toolbar.getComponent(1)).doClick());
		assertEquals(0, greyPixels(editor));
		SwingUtilities.invokeAndWait(() -> ((javax.swing.JButton) toolbar.getComponent(0)).doClick());
		assertEquals(shown, greyPixels(editor));
	}

	static int greyPixels(MeshEditorWindow editor) throws Exception
	{
		BufferedImage image = paint(editor);
		// Only exact RGB matches count, across the whole painted image.
		int grey = new Color(185, 195, 210).getRGB(), n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				if (image.getRGB(x, y) == grey)
					n++;
		return n;
	}

	@Test
	public void mainWindowTrimSplitsTheSelectedMeshAndUndoPutsItBack() throws Exception
	{
		ObjectInfo mesh = withBox(square());
		// Scene order is the mesh at 0, the box at 1 and the lid at 2, placed at z = 10.
		ObjectInfo lid = add(window.getScene(), square(), "Lid");
		lid.setCoords(new CoordinateSystem(new Vec3(0, 0, 10), Vec3.vz(), Vec3.vy()));
		// Trim with no selection must only report this message.
		assertEquals("Select one or more mesh objects to trim.", note(window.footerBar::trimMeshEvent));
		window.setSelection(new int[] {2});
		// Aligning the lid moves it off z = 10, as the last assertion shows, so the later undo can
		// be seen to leave that change alone.
		window.footerBar.alignEvent();
		Vec3 aligned = lid.getCoords().getOrigin();
		window.setSelection(new int[] {0});
		// Trimming the mesh alone gives seven vertices, as in the editor. Undo must then restore
		// the original four vertices and two faces but keep the lid at its aligned origin.
		assertEquals("1 Objects updated.", note(window.footerBar::trimMeshEvent));
		assertEquals(7, ((TriangleMesh) mesh.getObject()).getVertexPositions().length);
		assertTrue(window.isModified());
		FooterBarTest.undo(window);
		assertArrayEquals(square().getVertexPositions(), ((TriangleMesh) mesh.getObject()).getVertexPositions());
		assertEquals(2, ((TriangleMesh) mesh.getObject()).getFaces().length);
		assertEquals(aligned, lid.getCoords().getOrigin());
		assertNotEquals(new Vec3(0, 0, 10), aligned);
	}
}
