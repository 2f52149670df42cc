/*
 * Checks that BrineTro.main opens a scene file in a visible frame with the object tree filled in
 * and the view drawing edges. It also checks that saving through ADSWindow and reading the file
 * back with new Scene(File) keeps each object's name, class, id, position and parent link.
 * sampleScene builds the four-object scene these tests use, and LanguageTerminalTest uses it too.
 */
package brinetro;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.TriangleMesh;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The program's start on a scene file, and saving then opening a scene. */
public class StartTest
{
	/** A scene with a cube at (1,2,3), a curve as the cube's child, an arc tube and a mesh. */
	static Scene sampleScene()
	{
		Scene scene = new Scene();
		CoordinateSystem at = new CoordinateSystem(new Vec3(1, 2, 3), Vec3.vz(), Vec3.vy());
		ObjectInfo cube = new ObjectInfo(new Cube(1, 2, 3), at, "Box");
		ObjectInfo curve = new ObjectInfo(new Curve(new Vec3[] {new Vec3(), new Vec3(4, 0, 0), new Vec3(4, 4, 0)}, new float[3], 0, false), new CoordinateSystem(), "Path");
		// The curve becomes the cube's child; both are still added to the scene, cube first, so
		// Path is listed under Box.
		cube.addChild(curve, Integer.MAX_VALUE);
		scene.addObject(cube, null);
		scene.addObject(curve, null);
		scene.addObject(new ArcObject(new Vec3[] {new Vec3(), new Vec3(20, 0, 0), new Vec3(20, 20, 0)}, new float[3], 0, false), new CoordinateSystem(), "Tube", null);
		scene.addObject(new TriangleMesh(new Vec3[] {new Vec3(), new Vec3(1, 0, 0), new Vec3(0, 1, 0)}, new int[][] {{0, 1, 2}}), new CoordinateSystem(), "Tri", null);
		return scene;
	}

	/**
	 * Depth-first search for the first component of the given type, with no text test.
	 */
	static <T> T find(Container c, Class<T> type)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	@Test
	public void startListsAndDrawsTheSceneFile() throws Exception
	{
		File dir = Files.createTempDirectory("start").toFile();
		File file = new File(dir, "frame.ads");
		sampleScene().writeToFile(file);
		BrineTro.main(new String[] {file.getPath()});
		// An empty invokeAndWait returns only once the event queue has run everything posted
		// before it. The second round also covers tasks that those tasks posted.
		SwingUtilities.invokeAndWait(() -> {});
		SwingUtilities.invokeAndWait(() -> {});
		JFrame frame = null;
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f.getTitle().contains("frame.ads"))
				frame = (JFrame) f;
		assertNotNull(frame);
		JTree tree = find(frame.getContentPane(), JTree.class);
		// Expanding Box shows Path beneath it, giving the rows Box, Path, Tube and Tri.
		tree.expandRow(0);
		assertEquals("Box", tree.getPathForRow(0).getLastPathComponent().toString());
		assertEquals("Path", tree.getPathForRow(1).getLastPathComponent().toString());
		assertEquals(4, tree.getRowCount());
		final JFrame shown = frame;
		BufferedImage image = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		SwingUtilities.invokeAndWait(() -> {
			// The split pane's right component is the view; it is sized to the image and painted
			// straight into it, off screen.
			Component view = ((javax.swing.JSplitPane) find(shown.getContentPane(), javax.swing.JSplitPane.class)).getRightComponent();
			view.setSize(800, 600);
			view.paint(image.getGraphics());
		});
		// Counts pixels exactly equal to (60, 60, 60); more than 100 is taken as proof that edges
		// were drawn.
		int lineColour = new java.awt.Color(60, 60, 60).getRGB(), lines = 0;
		for (int x = 0; x < 800; x++)
			for (int y = 0; y < 600; y++)
				if (image.getRGB(x, y) == lineColour)
					lines++;
		assertTrue(lines > 100, "the view draws the objects' edges");
		SwingUtilities.invokeAndWait(shown::dispose);
	}

	@Test
	public void saveThenOpenKeepsTheObjects() throws Exception
	{
		File dir = Files.createTempDirectory("save").toFile();
		Scene scene = sampleScene();
		scene.setName("job.ads");
		scene.setDirectory(dir.getPath());
		ADSWindow window = new ADSWindow(scene);
		// Adding with an UndoRecord marks the window modified, and saveCommand must clear that
		// flag after writing the file into the scene's directory under its name.
		window.addObject(new ObjectInfo(new Cube(1, 1, 1), new CoordinateSystem(new Vec3(-5, 0, 0), Vec3.vz(), Vec3.vy()), "Added"), new UndoRecord(window, false));
		assertTrue(window.isModified());
		window.saveCommand();
		assertFalse(window.isModified());
		Scene opened = new Scene(new File(dir, "job.ads"));
		window.setScene(opened);
		assertEquals("job.ads", opened.getName());
		assertEquals(5, opened.getObjects().size());
		String[] names = {"Box", "Path", "Tube", "Tri", "Added"};
		Class<?>[] kinds = {Cube.class, Curve.class, ArcObject.class, TriangleMesh.class, Cube.class};
		for (int i = 0; i < 5; i++)
		{
			ObjectInfo info = opened.getObjects().elementAt(i);
			assertEquals(names[i], info.getName());
			assertEquals(kinds[i], info.getObject().getClass());
			// The original scene object also holds the added cube at index 4, so ids can be
			// compared position by position.
			assertEquals(scene.getObjects().elementAt(i).getId(), info.getId());
		}
		assertEquals(new Vec3(1, 2, 3), opened.getObjects().elementAt(0).getCoords().getOrigin());
		assertEquals(new Vec3(-5, 0, 0), opened.getObjects().elementAt(4).getCoords().getOrigin());
		// The curve's parent must be the very cube instance read from the file, not a copy.
		assertSame(opened.getObjects().elementAt(0), opened.getObjects().elementAt(1).getParent());
		window.dispose();
	}
}
