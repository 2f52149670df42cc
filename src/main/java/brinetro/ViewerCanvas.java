/*
 * Draws a scene as an orthographic wireframe and turns mouse input into view changes and
 * selections. The mouse handlers set up in the constructor change yaw, pitch, scale and centre,
 * and then viewChanged fires a ViewChangedEvent and repaints. Both paint and clicked go through
 * getWorldEdges, which turns each object into world-space segments, and through project, which
 * maps those segments to pixels using the same view state. Selection changes are sent to the
 * window, and paint shows them through each object's selected flag.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.DimensionLinearObject;
import brinetro.object.Folder;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;
import brinetro.texture.Texture;
import brinetro.texture.TextureSpec;
import brinetro.view.ViewChangedEvent;

import buoy.event.RepaintEvent;
import buoy.widget.CustomWidget;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Vector;

import javax.swing.JComponent;

/**
 * The 3-D view of a window. A plain stand-in for a renderer: it draws the edges of each visible
 * object (curve polylines, mesh edges, primitives as triangle meshes) in an orthographic projection
 * with Y up. Drag to turn the view, drag with the right button (or shift) to pan, wheel to zoom,
 * click to select.
 */
public class ViewerCanvas extends CustomWidget
{
	protected ADSWindow window;
	/**
	 * Yaw and pitch are in degrees and scale is in pixels per world unit; project, unproject and
	 * the mouse handlers all read these same fields.
	 */
	private double yaw = 30, pitch = 20, scale = 40;
	/**
	 * The world point that appears at the middle of the component.
	 */
	private Vec3 centre = new Vec3();
	/**
	 * The last mouse position during a drag; each drag step measures its movement from here and
	 * then moves this point on.
	 */
	private Point2D.Double dragStart;
	/**
	 * Set once the mouse moves while a button is pressed, so mouseReleased can tell a plain click
	 * from the end of a drag.
	 */
	private boolean dragged;

	protected static final Color BACKGROUND = new Color(250, 250, 250), LINE = new Color(60, 60, 60),
			SELECTED = new Color(255, 110, 0);

	public ViewerCanvas(ADSWindow window)
	{
		this.window = window;
		addEventLink(RepaintEvent.class, this, "paint");
		JComponent comp = (JComponent) getComponent();
		comp.setPreferredSize(new java.awt.Dimension(800, 600));
		MouseAdapter mouse = new MouseAdapter() {
			public void mousePressed(MouseEvent e)
			{
				dragStart = new Point2D.Double(e.getX(), e.getY());
				dragged = false;
			}
			public void mouseDragged(MouseEvent e)
			{
				double dx = e.getX() - dragStart.x, dy = e.getY() - dragStart.y;
				dragStart = new Point2D.Double(e.getX(), e.getY());
				dragged = true;
				// Panning moves centre against the mouse along the screen axes, expressed in world
				// terms. Dividing by scale turns pixels into world units, and dy is added rather
				// than subtracted because screen y grows downward.
				if (e.isShiftDown() || javax.swing.SwingUtilities.isRightMouseButton(e))
				{
					Vec3 right = unproject(1, 0), up = unproject(0, 1);
					centre.subtract(right.times(dx / scale));
					centre.add(up.times(dy / scale));
				}
				else
				{
					yaw += dx * 0.5;
					// Turns half a degree per pixel; pitch is clamped to -90..90 so the view
					// cannot tip over the top.
					pitch = Math.max(-90, Math.min(90, pitch + dy * 0.5));
				}
				viewChanged();
			}
			public void mouseReleased(MouseEvent e)
			{
				if (!dragged)
					clicked(e.getX(), e.getY(), e.isShiftDown() || e.isControlDown());
			}
			public void mouseWheelMoved(MouseWheelEvent e)
			{
				// One notch away from the user (rotation -1) multiplies scale by 1.1, so 40
				// becomes 44; each notch toward the user divides it by 1.1.
				scale *= Math.pow(1.1, -e.getWheelRotation());
				viewChanged();
			}
		};
		comp.addMouseListener(mouse);
		comp.addMouseMotionListener(mouse);
		comp.addMouseWheelListener(mouse);
	}

	private void viewChanged()
	{
		dispatchEvent(new ViewChangedEvent(this));
		repaint();
	}

	/** The screen position of a world point. */
	public Point2D.Double project(Vec3 p)
	{
		double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
		double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
		// The offset from centre is turned by yaw about world Y, then by pitch about the turned X
		// axis, and depth is dropped. Screen y is negated because pixel rows grow downward.
		double x = p.x - centre.x, y = p.y - centre.y, z = p.z - centre.z;
		double x1 = x * cy - z * sy, z1 = x * sy + z * cy;
		double y1 = y * cp - z1 * sp;
		JComponent comp = (JComponent) getComponent();
		return new Point2D.Double(comp.getWidth() / 2.0 + x1 * scale, comp.getHeight() / 2.0 - y1 * scale);
	}

	/** The world direction of a screen direction (dx to the right, dy up). */
	private Vec3 unproject(double dx, double dy)
	{
		double cy = Math.cos(Math.toRadians(yaw)), sy = Math.sin(Math.toRadians(yaw));
		double cp = Math.cos(Math.toRadians(pitch)), sp = Math.sin(Math.toRadians(pitch));
		// inverse of the rotation in project(): screen x = (cy, 0, -sy), screen y = (-sp*sy, cp, -sp*cy)
		return new Vec3(dx * cy - dy * sp * sy, dy * cp, -dx * sy - dy * sp * cy);
	}

	/** Centre the view on a box and zoom so that it fits. */
	public void frame(BoundingBox box)
	{
		if (box == null)
			return;
		centre = box.getCenter();
		Vec3 size = box.getSize();
		// The extent is the box diagonal, floored at 1e-3 so that a box around a single point does
		// not divide by zero.
		double extent = Math.max(size.length(), 1e-3);
		JComponent comp = (JComponent) getComponent();
		// Before layout the component has zero size, so its preferred size is used in place of the
		// real size.
		int w = comp.getWidth() > 0 ? comp.getWidth() : comp.getPreferredSize().width;
		int h = comp.getHeight() > 0 ? comp.getHeight() : comp.getPreferredSize().height;
		// For a 2x2x2 box (diagonal about 3.46) in an 800x600 view, scale = 0.85*600/3.46, about
		// 147 pixels per unit.
		scale = 0.85 * Math.min(w, h) / extent;
		viewChanged();
	}

	/** Handle a click that did not drag: select the object under the mouse. */
	protected void clicked(int x, int y, boolean add)
	{
		Scene scene = window.getScene();
		Vector<ObjectInfo> objects = scene.getObjects();
		int best = -1;
		// The pick radius is 6 pixels, and the object with the nearest edge inside it wins; the
		// strict comparison keeps the lower index when two objects tie.
		double bestDist = 6;
		for (int i = 0; i < objects.size(); i++)
		{
			ObjectInfo info = objects.elementAt(i);
			if (!isShown(info))
				continue;
			for (Vec3[] seg : getWorldEdges(info))
			{
				Point2D.Double a = project(seg[0]), b = project(seg[1]);
				double d = Line2D.ptSegDist(a.x, a.y, b.x, b.y, x, y);
				if (d < bestDist)
				{
					bestDist = d;
					best = i;
				}
			}
		}
		int[] sel = scene.getSelection();
		// With add (shift or control), a miss keeps the current selection and a hit appends the
		// index, with distinct dropping it if it was already selected. Without add, a miss clears
		// the selection and a hit selects only that object.
		if (best < 0)
			window.setSelection(add ? sel : new int[0]);
		else if (!add)
			window.setSelection(new int[] {best});
		else
		{
			int[] more = java.util.Arrays.copyOf(sel, sel.length + 1);
			more[sel.length] = best;
			window.setSelection(java.util.Arrays.stream(more).distinct().toArray());
		}
	}

	/** Whether the main view draws this object. */
	protected boolean isShown(ObjectInfo info)
	{
		if (!info.isVisible() || info.isHiddenByParent())
			return false;
		// Mirror planes are drawn only while the window's mirror toggle is shown.
		return !(info.getObject() instanceof MirrorPlaneObject) || window.mirrorToggle.isShown();
	}

	/** Paint the view: each shown object of the window's scene, selected ones highlighted. */
	protected void paint(RepaintEvent ev)
	{
		Graphics2D g = ev.getGraphics();
		prepare(g);
		// Loops over a copy of the scene's list, so a change to that list during painting does not
		// disturb this loop.
		for (ObjectInfo info : new ArrayList<ObjectInfo>(window.getScene().getObjects()))
			if (isShown(info))
				drawObject(g, info, info.selected ? SELECTED : getColor(info.getObject()));
	}

	/** Clear the background and draw the axes. */
	protected void prepare(Graphics2D g)
	{
		JComponent comp = (JComponent) getComponent();
		g.setColor(BACKGROUND);
		g.fillRect(0, 0, comp.getWidth(), comp.getHeight());
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		Color[] axisColor = {new Color(220, 80, 80), new Color(80, 180, 80), new Color(80, 80, 220)};
		Vec3[] axis = {new Vec3(1, 0, 0), new Vec3(0, 1, 0), new Vec3(0, 0, 1)};
		Point2D.Double o = project(new Vec3());
		for (int i = 0; i < 3; i++)
		{
			// Scaling by 50/scale cancels the zoom inside project, so each axis is drawn from the
			// world origin at no more than 50 pixels long at any zoom.
			Point2D.Double p = project(axis[i].times(50 / scale));
			g.setColor(axisColor[i]);
			g.draw(new Line2D.Double(o, p));
		}
	}

	/** Draw one object's edges in a colour. */
	protected void drawObject(Graphics2D g, ObjectInfo info, Color color)
	{
		g.setColor(color);
		// An identity comparison is enough because only the SELECTED constant is passed for
		// selected objects; texture colours always arrive as new Color objects.
		g.setStroke(new BasicStroke(color == SELECTED ? 2f : 1f));
		for (Vec3[] seg : getWorldEdges(info))
			g.draw(new Line2D.Double(project(seg[0]), project(seg[1])));
	}

	/** The colour of an object: the diffuse colour of its texture, or the line colour. */
	protected static Color getColor(Object3D obj)
	{
		Texture tex = obj == null ? null : obj.getTexture();
		if (tex == null)
			return LINE;
		TextureSpec spec = new TextureSpec();
		tex.getAverageSpec(spec, 0.0, null);
		// getARGB clamps the diffuse colour to the drawable range and makes it opaque.
		return new Color(spec.diffuse.getARGB());
	}

	/** The edges of an object in world coordinates, as pairs of points. */
	public static ArrayList<Vec3[]> getWorldEdges(ObjectInfo info)
	{
		ArrayList<Vec3[]> edges = new ArrayList<Vec3[]>();
		Object3D obj = info.getObject();
		// Folders have no geometry, so they yield no edges.
		if (obj == null || obj instanceof Folder)
			return edges;
		Mat4 toWorld = info.getCoords().fromLocal();
		Vec3[] v;
		if (obj instanceof Curve)
		{
			v = ((Curve) obj).getVertexPositions();
			// An open curve of 4 vertices gives 3 edges; a closed one gives 4, with the modulo
			// joining vertex 3 back to vertex 0.
			int n = ((Curve) obj).isClosed() ? v.length : v.length - 1;
			for (int i = 0; i < n; i++)
				edges.add(new Vec3[] {v[i], v[(i + 1) % v.length]});
		}
		else if (obj instanceof DimensionLinearObject)
			edges.add(((DimensionLinearObject) obj).getPoints());
		else if (obj instanceof SplineMesh)
		{
			SplineMesh mesh = (SplineMesh) obj;
			v = mesh.getVertexPositions();
			// Vertices are stored row by row at index y*u + x, and each one links to its right and
			// lower neighbours; u = 3 and w = 2 give 4 + 3 = 7 edges.
			int u = mesh.getUSize(), w = mesh.getVSize();
			for (int y = 0; y < w; y++)
				for (int x = 0; x < u; x++)
				{
					if (x + 1 < u)
						edges.add(new Vec3[] {v[y * u + x], v[y * u + x + 1]});
					if (y + 1 < w)
						edges.add(new Vec3[] {v[y * u + x], v[(y + 1) * u + x]});
				}
		}
		else
		{
			// Any other object is converted to a triangle mesh with tolerance 0.1 when
			// canConvertToTriangleMesh is nonzero; otherwise it yields no edges.
			TriangleMesh mesh = obj instanceof TriangleMesh ? (TriangleMesh) obj : obj.canConvertToTriangleMesh() == 0 ? null : obj.convertToTriangleMesh(0.1);
			if (mesh == null)
				return edges;
			v = mesh.getVertexPositions();
			for (TriangleMesh.Edge e : mesh.getEdges())
				edges.add(new Vec3[] {v[e.v1], v[e.v2]});
		}
		// Edges are gathered in local coordinates and moved to world coordinates in one pass, each
		// array slot being replaced by a new point.
		for (Vec3[] seg : edges)
		{
			seg[0] = toWorld.times(seg[0]);
			seg[1] = toWorld.times(seg[1]);
		}
		return edges;
	}
}
