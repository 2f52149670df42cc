package brinetro;

import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;

import buoy.event.RepaintEvent;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;

/**
 * The view of a mesh editor, like ViewerCanvas a plain stand-in for a renderer: the edited object
 * with its vertices (selected ones highlighted) and, while the scene is shown, the other objects of
 * the scene behind it in grey. A click selects the vertex under the mouse, shift-click adds it to
 * the selection. With the edge angle display of curves or spline meshes on, the angle at each
 * vertex is written beside it.
 */
public class MeshViewer extends ViewerCanvas
{
	private static final Color SCENE = new Color(185, 195, 210), VERTEX = new Color(40, 70, 200);

	private final MeshEditorWindow editor;
	private boolean sceneVisible = true;

	public MeshViewer(MeshEditorWindow editor)
	{
		super(editor.getParentWindow());
		this.editor = editor;
	}

	/** Show or hide the rest of the scene behind the edited object. */
	public void setSceneVisible(boolean visible)
	{
		sceneVisible = visible;
	}

	@Override
	protected void paint(RepaintEvent ev)
	{
		Graphics2D g = ev.getGraphics();
		prepare(g);
		ObjectInfo edited = editor.getObject();
		if (sceneVisible)
			for (ObjectInfo other : new ArrayList<ObjectInfo>(window.getScene().getObjects()))
				if (other.getId() != edited.getId() && isShown(other))
					drawObject(g, other, SCENE);
		drawObject(g, edited, LINE);
		Vec3[] v = editor.getWorldVertices();
		boolean[] sel = editor.getSelection();
		for (int i = 0; i < v.length; i++)
		{
			Point2D.Double p = project(v[i]);
			g.setColor(i < sel.length && sel[i] ? SELECTED : VERTEX);
			g.fillRect((int) p.x - 3, (int) p.y - 3, 7, 7);
		}
		g.setColor(LINE);
		for (int i = 0; i < v.length; i++)
		{
			String angle = getAngleText(edited, v, i);
			if (angle != null)
			{
				Point2D.Double p = project(v[i]);
				g.drawString(angle, (int) p.x + 6, (int) p.y - 6);
			}
		}
	}

	/**
	 * The angle at vertex i in degrees as text, or null: for a curve the angle between its two
	 * segments, for a spline mesh the angles along its u and v lines; only while the display of
	 * edge angles is on for that kind of object.
	 */
	private static String getAngleText(ObjectInfo info, Vec3[] v, int i)
	{
		if (info.getObject() instanceof Curve && Curve.isDisplayEdgeAngles())
		{
			int n = v.length;
			if (!((Curve) info.getObject()).isClosed() && (i == 0 || i == n - 1) || n < 3)
				return null;
			return degrees(Vec3.getAngle(v[(i + n - 1) % n], v[i], v[(i + 1) % n]));
		}
		if (info.getObject() instanceof SplineMesh && SplineMesh.isDisplayEdgeAngles())
		{
			SplineMesh mesh = (SplineMesh) info.getObject();
			int u = mesh.getUSize(), x = i % u, y = i / u;
			String text = null;
			if (x > 0 && x < u - 1)
				text = degrees(Vec3.getAngle(v[i - 1], v[i], v[i + 1]));
			if (y > 0 && y < mesh.getVSize() - 1)
				text = (text == null ? "" : text + " / ") + degrees(Vec3.getAngle(v[i - u], v[i], v[i + u]));
			return text;
		}
		return null;
	}

	private static String degrees(double angle)
	{
		return Math.round(angle * 10) / 10.0 + "\u00b0";
	}

	/** Select the vertex under the mouse (add = keep the other selected vertices). */
	@Override
	protected void clicked(int x, int y, boolean add)
	{
		Vec3[] v = editor.getWorldVertices();
		boolean[] sel = editor.getSelection();
		int best = -1;
		double bestDist = 6;
		for (int i = 0; i < v.length; i++)
		{
			double d = project(v[i]).distance(x, y);
			if (d < bestDist)
			{
				bestDist = d;
				best = i;
			}
		}
		if (!add)
			java.util.Arrays.fill(sel, false);
		if (best >= 0)
			sel[best] = true;
		editor.setSelection(sel);
	}
}
