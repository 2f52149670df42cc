/*
 * Drives STEP export and import through the File menus of a live window, checking that objects
 * come back with the same kind, place, size and colour, then feeds hand-written DATA sections
 * straight to STEPImporter to pin single import rules. clickMenu posts a menu click, waitFor polls
 * until the resulting dialog shows, inDialog and find search its component tree, and onEDT runs
 * each step on the event thread. chooseFile ends a file dialog and then waits until the export or
 * import it set off has finished. add, importData and the assertion helpers are shared with the
 * other STEP tests through static imports.
 */
package brinetro.translators.step;

import static org.junit.jupiter.api.Assertions.*;

import brinetro.ADSWindow;
import brinetro.Scene;
import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Cube;
import brinetro.object.Curve;
import brinetro.object.Cylinder;
import brinetro.object.Folder;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.Sphere;
import brinetro.object.TriangleMesh;
import brinetro.texture.UniformTexture;
import brinetro.translators.step.importer.STEPImporter;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** STEP export then import through the File menus, and the import rules the round trip rests on. */
public class StepRoundTripTest
{
	/**
	 * Adds an object at a position, optionally with a flat diffuse colour; with null colour no
	 * texture is set here, and the round trip then expects the object back in grey.
	 */
	static ObjectInfo add(Scene scene, Object3D obj, Vec3 at, RGBColor colour)
	{
		if (colour != null)
		{
			UniformTexture tex = new UniformTexture();
			tex.diffuseColor = colour;
			obj.setTexture(tex);
		}
		// The ObjectInfo is named after the object's simple class name, which StepExportTest later
		// looks for in the written text.
		ObjectInfo info = new ObjectInfo(obj, new CoordinateSystem(at, Vec3.vz(), Vec3.vy()), obj.getClass().getSimpleName());
		scene.addObject(info, null);
		return info;
	}

	/** Click File > menu > the STEP item later on the event thread, as a user would. */
	static void clickMenu(ADSWindow window, String menu)
	{
		// invokeLater rather than invokeAndWait: the item opens a modal dialog, and waiting for
		// the click would block this thread until that dialog closed, leaving nothing to answer
		// it.
		SwingUtilities.invokeLater(() -> {
			// Menu 0 of the bar is taken as File; the submenu is matched by its text, 'Export' or
			// 'Import', and the item by its exact label.
			JMenu file = window.getComponent().getJMenuBar().getMenu(0);
			for (Component c : file.getMenuComponents())
				if (c instanceof JMenu && ((JMenu) c).getText().equals(menu))
					for (Component item : ((JMenu) c).getMenuComponents())
						if (((JMenuItem) item).getText().equals("STEP ISO 10303 (.step)"))
							((JMenuItem) item).doClick();
		});
	}

	static <T> T waitFor(Supplier<T> find) throws InterruptedException
	{
		// 200 tries 50 ms apart give a dialog about ten seconds to appear before the test fails
		// with "timed out".
		for (int i = 0; i < 200; i++)
		{
			T found = find.get();
			if (found != null)
				return found;
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth-first search that checks each child before its descendants and returns the first
	 * match; a non-null text is compared with the button text, so it is meant for AbstractButton
	 * types.
	 */
	static <T> T find(Container c, Class<T> type, String text)
	{
		for (Component child : c.getComponents())
		{
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			if (child instanceof Container)
			{
				T found = find((Container) child, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** The showing dialog holding a component of that type (and text), or null. */
	static <T> T inDialog(Class<T> type, String text)
	{
		// Window.getWindows also lists hidden windows, so only showing JDialogs are searched, each
		// through its content pane; the first match wins.
		for (Window w : Window.getWindows())
			if (w instanceof JDialog && w.isShowing())
			{
				T found = find(((JDialog) w).getContentPane(), type, text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Runs a step on the event thread and makes the test thread wait until it has run.
	 */
	static void onEDT(Runnable r) throws Exception
	{
		SwingUtilities.invokeAndWait(r);
	}

	static void chooseFile(File file) throws Exception
	{
		// The chooser appears in a dialog of its own once the earlier step has run, so it is
		// polled for as well.
		JFileChooser chooser = waitFor(() -> inDialog(JFileChooser.class, null));
		onEDT(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		// approveSelection closes the chooser, and the menu action waiting on it resumes once this
		// task ends; the empty task queued after it runs only when that action, the file write or
		// the import, has finished.
		onEDT(() -> {});
	}

	static BoundingBox bounds(Object3D obj, CoordinateSystem coords)
	{
		// A throwaway ObjectInfo gives world bounds for an object that is in no scene, such as the
		// arc's mesh below.
		return new ObjectInfo(obj, coords, "").getTranslatedBounds();
	}

	static void assertSameBox(BoundingBox a, BoundingBox b)
	{
		double[] x = {a.minx, a.maxx, a.miny, a.maxy, a.minz, a.maxz}, y = {b.minx, b.maxx, b.miny, b.maxy, b.minz, b.maxz};
		// Both boxes are compared as min and max per axis to 1e-4, which allows for coordinates
		// rounded on the way through the file.
		assertArrayEquals(x, y, 1e-4);
	}

	static void assertColour(RGBColor expected, Object3D obj)
	{
		// The object must carry a UniformTexture or the cast fails; only the RGB channels are
		// compared, to 1e-6.
		RGBColor c = ((UniformTexture) obj.getTexture()).diffuseColor;
		assertArrayEquals(new float[] {expected.getRed(), expected.getGreen(), expected.getBlue()}, new float[] {c.getRed(), c.getGreen(), c.getBlue()}, 1e-6f);
	}

	@Test
	public void exportThenImportThroughTheMenusGivesTheSameObjects() throws Exception
	{
		RGBColor red = new RGBColor(0.9, 0.1, 0.1), green = new RGBColor(0.2, 0.7, 0.3), blue = new RGBColor(0.1, 0.2, 0.8);
		Scene scene = new Scene();
		ObjectInfo cube = add(scene, new Cube(1, 2, 3.25), new Vec3(1, 2, 3), red);
		add(scene, new Sphere(1.5, 1.5, 1.5), new Vec3(-4, 0, 1), null);
		add(scene, new Cylinder(2, 0.5, 0.5, 1), new Vec3(0, 5, 0), green);
		// The closed curve is made a child of the cube, placed after any existing children.
		ObjectInfo curve = add(scene, new Curve(new Vec3[] {new Vec3(0, 0, 0), new Vec3(4, 0, 0), new Vec3(4, 4, 1)}, null, 0, true), new Vec3(0, 0, 10), null);
		cube.addChild(curve, Integer.MAX_VALUE);
		Vec3[] tetra = {new Vec3(0, 0, 0), new Vec3(2, 0, 0), new Vec3(0, 2, 0), new Vec3(0, 0, 2)};
		add(scene, new TriangleMesh(tetra, new int[][] {{0, 2, 1}, {0, 1, 3}, {0, 3, 2}, {1, 2, 3}}), new Vec3(6, 0, 0), blue);
		add(scene, new ArcObject(new Vec3[] {new Vec3(), new Vec3(20, 0, 0), new Vec3(20, 20, 0)}, null, 0, false), new Vec3(0, -10, 0), null);
		// One window serves both halves, so export and import go through the same menus.
		ADSWindow window = new ADSWindow(scene);

		File file = new File(Files.createTempDirectory("step").toFile(), "frame.step");
		clickMenu(window, "Export");
		AbstractButton ok = waitFor(() -> inDialog(AbstractButton.class, "OK"));
		onEDT(ok::doClick);
		chooseFile(file);
		// A non-empty file shows the write finished before chooseFile returned.
		assertTrue(file.length() > 0);

		Scene imported = new Scene();
		// The same window gets an empty scene, so every object found afterwards came from the
		// file.
		window.setScene(imported);
		clickMenu(window, "Import");
		chooseFile(file);
		assertTrue(window.isModified());
		List<ObjectInfo> objects = new ArrayList<ObjectInfo>(imported.getObjects());
		// The import adds a Folder last, named after the file, holding all six objects as direct
		// children; the cube's child curve is among them.
		ObjectInfo folder = objects.remove(objects.size() - 1);
		assertTrue(folder.getObject() instanceof Folder);
		assertEquals("frame.step", folder.getName());
		assertEquals(6, objects.size());
		assertEquals(6, folder.getChildren().length);
		for (ObjectInfo original : scene.getObjects())
		{
			// The same kind (an arc tube comes back as a mesh) at the same place and size, same colour.
			Object3D obj = original.getObject();
			// An ArcObject is expected back as a TriangleMesh, with the bounds of its own
			// convertToTriangleMesh(0.01) result in its placement.
			Class<?> kind = obj instanceof ArcObject ? TriangleMesh.class : obj.getClass();
			BoundingBox box = obj instanceof ArcObject ? bounds(obj.convertToTriangleMesh(0.01), original.getCoords()) : original.getTranslatedBounds();
			// Objects are paired by class and by box centres within 1e-4, so import order does not
			// matter; get throws and fails the test when nothing matches.
			ObjectInfo back = objects.stream().filter(o -> o.getObject().getClass() == kind && o.getTranslatedBounds().getCenter().distance(box.getCenter()) < 1e-4).findFirst().get();
			assertSameBox(box, back.getTranslatedBounds());
			if (obj instanceof Curve && !(obj instanceof ArcObject))
				assertTrue(((Curve) back.getObject()).isClosed());
			// Originals with no texture are expected back as grey 0.8, 0.8, 0.8.
			assertColour(obj.getTexture() == null ? new RGBColor(0.8, 0.8, 0.8) : ((UniformTexture) obj.getTexture()).diffuseColor, back.getObject());
		}
		SwingUtilities.invokeAndWait(window::dispose);
	}

	@Test
	public void cancelOrAnEmptyFileNameLeavesTheSceneUntouched() throws Exception
	{
		Scene scene = new Scene();
		add(scene, new Cube(1, 1, 1), new Vec3(), null);
		ADSWindow window = new ADSWindow(scene);
		clickMenu(window, "Import");
		JFileChooser chooser = waitFor(() -> inDialog(JFileChooser.class, null));
		onEDT(() -> {
			// An empty file name with Open pressed must leave the chooser showing.
			chooser.setSelectedFile(new File(""));
			find(chooser, AbstractButton.class, "Open").doClick();
		});
		onEDT(() -> {});
		assertTrue(chooser.isShowing(), "an empty name is not accepted");
		onEDT(chooser::cancelSelection);
		onEDT(() -> {});
		clickMenu(window, "Export");
		// Cancel in the export options dialog must end the command before any chooser is shown.
		AbstractButton cancel = waitFor(() -> inDialog(AbstractButton.class, "Cancel"));
		onEDT(cancel::doClick);
		onEDT(() -> {});
		assertNull(inDialog(JFileChooser.class, null), "no file is asked for after Cancel");
		// Neither command may change the scene or mark the window modified.
		assertEquals(1, scene.getObjects().size());
		assertFalse(window.isModified());
		SwingUtilities.invokeAndWait(window::dispose);
	}

	/** Import a DATA section through importSTEP into a new scene; the objects without the file's folder. */
	static List<ObjectInfo> importData(String data) throws Exception
	{
		File file = File.createTempFile("rule", ".step");
		// The smallest Part 21 frame around the given entities, with an empty HEADER section.
		Files.writeString(file.toPath(), "ISO-10303-21;\nHEADER;\nENDSEC;\nDATA;\n" + data + "ENDSEC;\nEND-ISO-10303-21;\n");
		Scene scene = new Scene();
		STEPImporter.importSTEP(file, scene);
		List<ObjectInfo> objects = new ArrayList<ObjectInfo>(scene.getObjects());
		// importSTEP adds a folder as the last object; it is checked and dropped, so tests see
		// only the imported objects.
		assertTrue(objects.remove(objects.size() - 1).getObject() instanceof Folder);
		return objects;
	}

	@Test
	public void aCurveSetGivesEveryCurveAndATrimmedCircleStartsAtItsTrim() throws Exception
	{
		List<ObjectInfo> objects = importData("""
				#1=CARTESIAN_POINT('',(0.,0.,0.));
				#2=DIRECTION('',(0.,0.,1.));
				#3=DIRECTION('',(1.,0.,0.));
				#4=AXIS2_PLACEMENT_3D('',#1,#2,#3);
				#5=CIRCLE('',#4,2.);
				#6=CARTESIAN_POINT('',(2.,0.,0.));
				#7=CARTESIAN_POINT('',(0.,2.,0.));
				#8=TRIMMED_CURVE('',#5,(#6,PARAMETER_VALUE(0.)),(#7,PARAMETER_VALUE(1.5707963267948966)),.T.,.PARAMETER.);
				#9=VECTOR('',#3,5.);
				#10=LINE('',#1,#9);
				#11=GEOMETRIC_CURVE_SET('',(#8,#10));
				#12=GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION('wire',(#11),#13);
				""");
		// Both members of the curve set come in: the trimmed circle and the line of length 5 along
		// X.
		assertEquals(2, objects.size());
		// The line has two vertices, so the curve with more is taken as the arc.
		Curve arc = (Curve) objects.stream().filter(o -> ((Curve) o.getObject()).getVertexPositions().length > 2).findFirst().get().getObject();
		Vec3[] v = arc.getVertexPositions();
		assertFalse(arc.isClosed());
		// Trim point (2,0,0) is parameter 0 on the radius-2 circle, so the first vertex must match
		// it to 1e-9; the last must be the π/2 trim, (0,2,0).
		assertEquals(0, v[0].distance(new Vec3(2, 0, 0)), 1e-9);
		assertEquals(0, v[v.length - 1].distance(new Vec3(0, 2, 0)), 1e-6);
	}

	@Test
	public void aPlacementWithoutAxisOrReferenceDirectionKeepsItsLocation() throws Exception
	{
		// Circle #5 omits both directions (the axis is +Z), circle #6 the reference direction of its axis along X.
		List<ObjectInfo> objects = importData("""
				#1=CARTESIAN_POINT('',(5.,0.,0.));
				#2=DIRECTION('',(1.,0.,0.));
				#3=AXIS2_PLACEMENT_3D('',#1,$,$);
				#4=AXIS2_PLACEMENT_3D('',#1,#2,$);
				#5=CIRCLE('',#3,2.);
				#6=CIRCLE('',#4,2.);
				#7=GEOMETRIC_CURVE_SET('',(#5,#6));
				#8=GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION('rings',(#7),#9);
				""");
		assertEquals(2, objects.size());
		int alongX = 0;
		for (ObjectInfo o : objects)
		{
			// The circle whose axis is along X spans z from -2 to 2, so maxz > 1 picks it out; the
			// circle with the default +Z axis stays in z = 0.
			boolean x = o.getTranslatedBounds().maxz > 1;
			alongX += x ? 1 : 0;
			for (Vec3 p : ((Curve) o.getObject()).getVertexPositions())
			{
				// Vertices are stored in the object's frame, so each is turned into world space
				// before its distance from centre (5,0,0) is checked against radius 2.
				p = o.getCoords().fromLocal().times(p);
				assertEquals(2, p.distance(new Vec3(5, 0, 0)), 1e-9);
				// The along-X circle must lie in the plane x = 5 and the other in z = 0.
				assertEquals(0, x ? p.x - 5 : p.z, 1e-9);
			}
		}
		assertEquals(1, alongX);
	}

	@Test
	public void aNameWithAnApostropheAndALoneParenthesisComesInWhole() throws Exception
	{
		// The preemptive timeout fails the test after 20 seconds rather than letting a parser
		// stuck on the lone '(' inside the string hang the run.
		List<ObjectInfo> objects = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> importData("""
				#1=CARTESIAN_POINT('',(0.,0.,0.));
				#2=DIRECTION('',(1.,0.,0.));
				#3=VECTOR('',#2,5.);
				#4=LINE('',#1,#3);
				#5=GEOMETRIC_CURVE_SET('',(#4));
				#6=GEOMETRICALLY_BOUNDED_WIREFRAME_SHAPE_REPRESENTATION('Bob''s rail (left',(#5),#9);
				"""));
		assertEquals(1, objects.size());
		// The doubled quote is read back as one, and the parenthesis stays part of the name.
		assertEquals("Bob's rail (left", objects.get(0).getName());
	}

	@Test
	public void aSolidOfPlaneFacesComesInWholeWithTheColourOfMostFaces() throws Exception
	{
		// A tetrahedron; edge #22 (B to C) has its curve the other way round (same_sense .F.).
		// Faces #41 and #42 are styled like #40's colour chain, face #43 like #50's.
		List<ObjectInfo> objects = importData("""
				#1=CARTESIAN_POINT('',(0.,0.,0.));
				#2=CARTESIAN_POINT('',(1.,0.,0.));
				#3=CARTESIAN_POINT('',(0.,1.,0.));
				#4=CARTESIAN_POINT('',(0.,0.,1.));
				#11=VERTEX_POINT('',#1);
				#12=VERTEX_POINT('',#2);
				#13=VERTEX_POINT('',#3);
				#14=VERTEX_POINT('',#4);
				#21=EDGE_CURVE('',#11,#12,#99,.T.);
				#22=EDGE_CURVE('',#12,#13,#99,.F.);
				#23=EDGE_CURVE('',#13,#11,#99,.T.);
				#24=EDGE_CURVE('',#11,#14,#99,.T.);
				#25=EDGE_CURVE('',#12,#14,#99,.T.);
				#26=EDGE_CURVE('',#13,#14,#99,.T.);
				#31=EDGE_LOOP('',(#61,#62,#63));
				#32=EDGE_LOOP('',(#61,#65,#74));
				#33=EDGE_LOOP('',(#62,#66,#75));
				#34=EDGE_LOOP('',(#63,#64,#76));
				#61=ORIENTED_EDGE('',*,*,#21,.T.);
				#62=ORIENTED_EDGE('',*,*,#22,.T.);
				#63=ORIENTED_EDGE('',*,*,#23,.T.);
				#64=ORIENTED_EDGE('',*,*,#24,.T.);
				#65=ORIENTED_EDGE('',*,*,#25,.T.);
				#66=ORIENTED_EDGE('',*,*,#26,.T.);
				#74=ORIENTED_EDGE('',*,*,#24,.F.);
				#75=ORIENTED_EDGE('',*,*,#25,.F.);
				#76=ORIENTED_EDGE('',*,*,#26,.F.);
				#81=FACE_OUTER_BOUND('',#31,.T.);
				#82=FACE_BOUND('',#32,.T.);
				#83=FACE_BOUND('',#33,.T.);
				#84=FACE_BOUND('',#34,.T.);
				#90=PLANE('',#98);
				#41=ADVANCED_FACE('',(#81),#90,.T.);
				#42=ADVANCED_FACE('',(#82),#90,.T.);
				#43=ADVANCED_FACE('',(#83),#90,.T.);
				#44=ADVANCED_FACE('',(#84),#90,.T.);
				#45=CLOSED_SHELL('',(#41,#42,#43,#44));
				#46=MANIFOLD_SOLID_BREP('tet',#45);
				#47=ADVANCED_BREP_SHAPE_REPRESENTATION('tet',(#46),#97);
				#35=COLOUR_RGB('',0.25,0.5,0.75);
				#36=FILL_AREA_STYLE_COLOUR('',#35);
				#37=FILL_AREA_STYLE('',(#36));
				#38=SURFACE_STYLE_FILL_AREA(#37);
				#39=SURFACE_SIDE_STYLE('',(#38));
				#40=SURFACE_STYLE_USAGE(.BOTH.,#39);
				#48=PRESENTATION_STYLE_ASSIGNMENT((#40));
				#51=STYLED_ITEM('',(#48),#41);
				#52=STYLED_ITEM('',(#48),#42);
				#53=COLOUR_RGB('',1.,0.,0.);
				#54=SURFACE_STYLE_RENDERING(.NORMAL_SHADING.,#53);
				#55=SURFACE_SIDE_STYLE('',(#54));
				#50=SURFACE_STYLE_USAGE(.BOTH.,#55);
				#56=PRESENTATION_STYLE_ASSIGNMENT((#50));
				#57=STYLED_ITEM('',(#56),#43);
				""");
		// The four faces come in as one mesh of four triangles on four shared vertices, although
		// only face #41 has a FACE_OUTER_BOUND and edge #22 runs its curve backwards.
		assertEquals(1, objects.size());
		TriangleMesh mesh = (TriangleMesh) objects.get(0).getObject();
		assertEquals(4, mesh.getFaces().length);
		assertEquals(4, mesh.getVertices().length);
		// Faces #41 and #42 use the fill-area colour 0.25, 0.5, 0.75 and only #43 uses red, with
		// #44 unstyled, so the majority colour wins.
		assertColour(new RGBColor(0.25, 0.5, 0.75), mesh);
	}

	@Test
	public void aFaceWithItsHoleBoundListedFirstComesInWithItsOuterBound() throws Exception
	{
		// A 4 by 4 plate with a 2 by 2 hole; the hole's bound #43 comes before the outer bound #44.
		List<ObjectInfo> objects = importData("""
				#1=CARTESIAN_POINT('',(0.,0.,0.));
				#2=CARTESIAN_POINT('',(4.,0.,0.));
				#3=CARTESIAN_POINT('',(4.,4.,0.));
				#4=CARTESIAN_POINT('',(0.,4.,0.));
				#5=CARTESIAN_POINT('',(1.,1.,0.));
				#6=CARTESIAN_POINT('',(1.,3.,0.));
				#7=CARTESIAN_POINT('',(3.,3.,0.));
				#8=CARTESIAN_POINT('',(3.,1.,0.));
				#11=VERTEX_POINT('',#1);
				#12=VERTEX_POINT('',#2);
				#13=VERTEX_POINT('',#3);
				#14=VERTEX_POINT('',#4);
				#15=VERTEX_POINT('',#5);
				#16=VERTEX_POINT('',#6);
				#17=VERTEX_POINT('',#7);
				#18=VERTEX_POINT('',#8);
				#21=EDGE_CURVE('',#11,#12,#99,.T.);
				#22=EDGE_CURVE('',#12,#13,#99,.T.);
				#23=EDGE_CURVE('',#13,#14,#99,.T.);
				#24=EDGE_CURVE('',#14,#11,#99,.T.);
				#25=EDGE_CURVE('',#15,#16,#99,.T.);
				#26=EDGE_CURVE('',#16,#17,#99,.T.);
				#27=EDGE_CURVE('',#17,#18,#99,.T.);
				#28=EDGE_CURVE('',#18,#15,#99,.T.);
				#31=ORIENTED_EDGE('',*,*,#21,.T.);
				#32=ORIENTED_EDGE('',*,*,#22,.T.);
				#33=ORIENTED_EDGE('',*,*,#23,.T.);
				#34=ORIENTED_EDGE('',*,*,#24,.T.);
				#35=ORIENTED_EDGE('',*,*,#25,.T.);
				#36=ORIENTED_EDGE('',*,*,#26,.T.);
				#37=ORIENTED_EDGE('',*,*,#27,.T.);
				#38=ORIENTED_EDGE('',*,*,#28,.T.);
				#41=EDGE_LOOP('',(#31,#32,#33,#34));
				#42=EDGE_LOOP('',(#35,#36,#37,#38));
				#43=FACE_BOUND('',#42,.T.);
				#44=FACE_OUTER_BOUND('',#41,.T.);
				#45=PLANE('',#98);
				#46=ADVANCED_FACE('',(#43,#44),#45,.T.);
				#47=CLOSED_SHELL('',(#46));
				#48=MANIFOLD_SOLID_BREP('plate',#47);
				#49=ADVANCED_BREP_SHAPE_REPRESENTATION('plate',(#48),#97);
				""");
		assertEquals(1, objects.size());
		// Had the hole's loop been taken as the outer bound, x and y would span 1 to 3; 0 to 4
		// shows the FACE_OUTER_BOUND was used, though listed second.
		assertSameBox(new BoundingBox(0, 4, 0, 4, 0, 0), objects.get(0).getTranslatedBounds());
	}
}
