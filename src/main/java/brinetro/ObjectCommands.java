package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.RGBColor;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.Mesh;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;
import brinetro.texture.Texture;
import brinetro.texture.UniformTexture;

import java.awt.Color;
import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The main window's commands on the selected objects (footer buttons). Each change is recorded
 * in an UndoRecord pushed on the window's undo stack; the view, the list and the footer are then
 * refreshed.
 */
class ObjectCommands
{
	/** The distance last used by the Snap To command; 0 until it is first used. */
	private static double snapDistance;

	/** Give the selected objects a colour chosen by the user (a UniformTexture on each Object3D). */
	static void setColor(ADSWindow window)
	{
		ObjectInfo[] sel = selected(window);
		if (sel.length == 0)
			return;
		Color chosen = JColorChooser.showDialog(window.getComponent(), "Set Color", ViewerCanvas.getColor(sel[0].getObject()));
		if (chosen == null)
			return;
		UniformTexture tex = new UniformTexture();
		tex.diffuseColor = new RGBColor(chosen.getRed() / 255.0, chosen.getGreen() / 255.0, chosen.getBlue() / 255.0);
		window.getScene().addTexture(tex);
		UndoRecord undo = new UndoRecord(window, false);
		for (ObjectInfo info : sel)
		{
			Object3D obj = info.getObject();
			if (obj == null)
				continue;
			Texture old = obj.getTexture();
			info.setTexture(tex, tex.getDefaultMapping(obj));
			undo.addUndo(() -> obj.setTexture(old));
		}
		done(window, undo);
	}

	/** Put the selected objects in a group named by the user ("" = no group). */
	static void setGroup(ADSWindow window)
	{
		ObjectInfo[] sel = selected(window);
		if (sel.length == 0)
			return;
		Object answer = JOptionPane.showInputDialog(window.getComponent(), "Group name:", "Set Group", JOptionPane.QUESTION_MESSAGE, null, null, sel[0].getGroup());
		if (answer == null)
			return;
		String group = answer.toString().trim();
		UndoRecord undo = new UndoRecord(window, false);
		for (ObjectInfo info : sel)
		{
			String old = info.getGroup();
			info.setGroup(group);
			undo.addUndo(() -> info.setGroup(old));
		}
		done(window, undo);
	}

	/** Scale the one selected circle-shaped curve about its centre to a diameter given by the user. */
	static void setCurveDiameter(ADSWindow window)
	{
		ObjectInfo[] sel = selected(window);
		if (sel.length != 1 || !(sel[0].getObject() instanceof Curve) || !((Curve) sel[0].getObject()).isCircleShape())
			return;
		Curve curve = (Curve) sel[0].getObject();
		Vec3[] v = curve.getVertexPositions();
		Vec3 centre = new Vec3();
		for (Vec3 p : v)
			centre.add(p);
		centre.divideBy(v.length);
		double radius = 0;
		for (Vec3 p : v)
			radius += p.distance(centre);
		radius /= v.length;
		double diameter = askNumber(window, "Circle Diameter", "Diameter:", 2 * radius);
		if (Double.isNaN(diameter))
			return;
		double factor = diameter / (2 * radius);
		Vec3[] old = curve.getVertexPositions();
		for (Vec3 p : v)
			p.set(centre.plus(p.minus(centre).times(factor)));
		curve.setVertexPositions(v);
		UndoRecord undo = new UndoRecord(window, false);
		undo.addUndo(() -> curve.setVertexPositions(old));
		done(window, undo);
	}

	/**
	 * Move each vertex of the first selected curve or mesh that lies within a distance (asked for)
	 * of another shown curve onto the nearest point of those curves.
	 */
	static void conformToCurves(ADSWindow window)
	{
		ObjectInfo[] sel = selected(window);
		if (sel.length == 0 || !(sel[0].getObject() instanceof Mesh))
			return;
		ObjectInfo info = sel[0];
		ArrayList<Vec3[]> edges = new ArrayList<Vec3[]>();
		for (ObjectInfo other : window.getScene().getObjects())
			if (other != info && other.getObject() instanceof Curve && !(other.getObject() instanceof MirrorPlaneObject) && window.getView().isShown(other))
				edges.addAll(ViewerCanvas.getWorldEdges(other));
		if (edges.isEmpty())
		{
			message(window, "Snap To", "There is no other curve to snap to.");
			return;
		}
		if (snapDistance <= 0)
			snapDistance = Math.max(0.05 * info.getTranslatedBounds().getSize().length(), 1e-3);
		double distance = askNumber(window, "Snap To", "Snap the vertices that lie within this distance of a curve:", snapDistance);
		if (Double.isNaN(distance))
			return;
		snapDistance = distance;
		Mat4 toWorld = info.getCoords().fromLocal(), toLocal = info.getCoords().toLocal();
		Vec3[] v = ((Mesh) info.getObject()).getVertexPositions();
		Vec3[] old = ((Mesh) info.getObject()).getVertexPositions();
		int moved = 0;
		for (int i = 0; i < v.length; i++)
		{
			Vec3 p = toWorld.times(v[i]), nearest = null;
			for (Vec3[] seg : edges)
			{
				Vec3 q = closestOnSegment(p, seg[0], seg[1]);
				if (nearest == null || p.distance(q) < p.distance(nearest))
					nearest = q;
			}
			if (p.distance(nearest) <= distance && p.distance(nearest) > 0)
			{
				v[i] = toLocal.times(nearest);
				moved++;
			}
		}
		if (moved == 0)
		{
			message(window, "Snap To", "No vertex lies within " + window.getScene().roundThree(distance) + " of a curve.");
			return;
		}
		Object3D obj = info.getObject();
		setPositions(obj, v);
		UndoRecord undo = new UndoRecord(window, false);
		undo.addUndo(() -> setPositions(obj, old));
		done(window, undo);
	}

	/** Scale the first selected spline mesh about the centre of its bounds to sizes given by the user. */
	static void resizeMesh(ADSWindow window)
	{
		ObjectInfo[] sel = selected(window);
		if (sel.length == 0 || !(sel[0].getObject() instanceof SplineMesh))
			return;
		SplineMesh mesh = (SplineMesh) sel[0].getObject();
		BoundingBox bounds = mesh.getBounds();
		Vec3 size = bounds.getSize(), centre = bounds.getCenter();
		double[] oldSize = {size.x, size.y, size.z};
		String[] axis = {"X", "Y", "Z"};
		JTextField[] field = new JTextField[3];
		JPanel panel = new JPanel(new GridLayout(3, 2, 4, 4));
		for (int i = 0; i < 3; i++)
		{
			panel.add(new JLabel(axis[i] + " size:"));
			field[i] = new JTextField(window.getScene().roundThree(oldSize[i]), 8);
			panel.add(field[i]);
		}
		if (JOptionPane.showConfirmDialog(window.getComponent(), panel, "Resize", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// An axis along which the mesh is flat cannot be scaled; its field is ignored.
		double[] factor = new double[3];
		for (int i = 0; i < 3; i++)
		{
			double value = parse(field[i].getText());
			if (oldSize[i] > 0 && !(value > 0))
			{
				message(window, "Resize", "The " + axis[i] + " size must be a number greater than 0.");
				return;
			}
			factor[i] = (oldSize[i] > 0 ? value / oldSize[i] : 1.0);
		}
		Vec3[] v = mesh.getVertexPositions(), old = mesh.getVertexPositions();
		for (Vec3 p : v)
			p.set(new Vec3(centre.x + (p.x - centre.x) * factor[0], centre.y + (p.y - centre.y) * factor[1], centre.z + (p.z - centre.z) * factor[2]));
		mesh.setVertexPositions(v);
		UndoRecord undo = new UndoRecord(window, false);
		undo.addUndo(() -> mesh.setVertexPositions(old));
		done(window, undo);
	}

	/**
	 * Replace the selected meshes (triangle and spline meshes; curves are left alone) by one triangle
	 * mesh in world space, named after the first. Faces keep their colour, or take their object's.
	 */
	static void joinMeshes(ADSWindow window)
	{
		Scene scene = window.getScene();
		ArrayList<ObjectInfo> parts = new ArrayList<ObjectInfo>();
		for (ObjectInfo info : selected(window))
			if (info.getObject() instanceof Mesh && !(info.getObject() instanceof Curve))
				parts.add(info);
		if (parts.size() < 2)
		{
			message(window, "Join Meshes", "Select two or more meshes to join.");
			return;
		}
		ArrayList<Vec3> vert = new ArrayList<Vec3>();
		ArrayList<int[]> face = new ArrayList<int[]>();
		ArrayList<RGBColor> colour = new ArrayList<RGBColor>();
		for (ObjectInfo info : parts)
		{
			TriangleMesh mesh = info.getObject().convertToTriangleMesh(0.1);
			Mat4 toWorld = info.getCoords().fromLocal();
			int base = vert.size();
			for (Vec3 p : mesh.getVertexPositions())
				vert.add(toWorld.times(p));
			Texture tex = info.getObject().getTexture();
			RGBColor own = (tex instanceof UniformTexture ? ((UniformTexture) tex).diffuseColor : null);
			TriangleMesh.Face[] f = mesh.getFaces();
			for (int i = 0; i < f.length; i++)
			{
				face.add(new int[] {base + f[i].v1, base + f[i].v2, base + f[i].v3});
				colour.add(mesh.getFaceColor(i) != null ? mesh.getFaceColor(i) : own);
			}
		}
		TriangleMesh joined = new TriangleMesh(vert.toArray(new Vec3[0]), face.toArray(new int[0][]));
		for (int i = 0; i < colour.size(); i++)
			joined.getFaces()[i].setFaceColor(colour.get(i));
		joined.setTexture(parts.get(0).getObject().getTexture());
		UndoRecord undo = new UndoRecord(window, false);
		for (ObjectInfo info : parts)
			if (scene.indexOf(info) >= 0)
				removeObject(scene, info, undo);
		ObjectInfo result = new ObjectInfo(joined, new CoordinateSystem(), parts.get(0).getName());
		scene.addObject(result, undo);
		window.setSelection(new int[] {scene.indexOf(result)});
		done(window, undo);
	}

	/**
	 * Remove an object and its descendants from the scene; the undo record puts them back at their
	 * places in the list and under their parent.
	 */
	static void removeObject(Scene scene, ObjectInfo info, UndoRecord undo)
	{
		Vector<ObjectInfo> objects = scene.getObjects();
		ObjectInfo parent = info.getParent();
		int position = (parent == null ? 0 : Arrays.asList(parent.getChildren()).indexOf(info));
		TreeMap<Integer, ObjectInfo> places = new TreeMap<Integer, ObjectInfo>();
		places.put(scene.indexOf(info), info);
		for (ObjectInfo child : info.getDescendantChildren(info))
			if (scene.indexOf(child) >= 0)
				places.put(scene.indexOf(child), child);
		scene.removeObject(info);
		undo.addUndo(() -> {
			synchronized (scene)
			{
				for (Map.Entry<Integer, ObjectInfo> place : places.entrySet())
					objects.insertElementAt(place.getValue(), Math.min(place.getKey(), objects.size()));
			}
			if (parent != null)
				parent.addChild(info, position);
		});
	}

	/** The point of segment a-b nearest to p. */
	static Vec3 closestOnSegment(Vec3 p, Vec3 a, Vec3 b)
	{
		Vec3 ab = b.minus(a);
		double len2 = ab.dot(ab);
		double t = (len2 == 0 ? 0 : Math.max(0, Math.min(1, p.minus(a).dot(ab) / len2)));
		return a.plus(ab.times(t));
	}

	private static ObjectInfo[] selected(ADSWindow window)
	{
		return window.getSelectedObjects().toArray(new ObjectInfo[0]);
	}

	/** Push the record and refresh the view, the list and (through the modified state) the footer. */
	private static void done(ADSWindow window, UndoRecord undo)
	{
		window.setUndoRecord(undo);
		window.updateTree();
		window.updateImage();
	}

	private static void setPositions(Object3D obj, Vec3[] v)
	{
		if (obj instanceof Curve)
			((Curve) obj).setVertexPositions(v);
		else if (obj instanceof TriangleMesh)
			((TriangleMesh) obj).setVertexPositions(v);
		else if (obj instanceof SplineMesh)
			((SplineMesh) obj).setVertexPositions(v);
	}

	/** Ask for a number greater than 0; NaN when cancelled or not such a number (after saying so). */
	private static double askNumber(ADSWindow window, String title, String prompt, double initial)
	{
		Object answer = JOptionPane.showInputDialog(window.getComponent(), prompt, title, JOptionPane.QUESTION_MESSAGE, null, null, window.getScene().roundThree(initial));
		if (answer == null)
			return Double.NaN;
		double value = parse(answer.toString());
		if (value > 0)
			return value;
		message(window, title, "Please enter a number greater than 0.");
		return Double.NaN;
	}

	private static double parse(String text)
	{
		try
		{
			double value = Double.parseDouble(text.trim());
			return (Double.isInfinite(value) ? Double.NaN : value);
		}
		catch (NumberFormatException ex)
		{
			return Double.NaN;
		}
	}

	private static void message(ADSWindow window, String title, String text)
	{
		JOptionPane.showMessageDialog(window.getComponent(), text, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
