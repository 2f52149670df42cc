/*
 * Edits a curve's vertices with end-point tools. getSelectedEnd picks the end to work on, and each
 * tool rewrites the whole vertex array with setVertexPositions. Each tool then calls
 * objectChanged, which resizes the selection, refreshes the footer through selectionChanged and
 * redraws. Only the ends are moved or added, so inner vertices keep their positions.
 */
package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

/**
 * The editor of a curve's points, with the CurveEditorFooterBar: the end point tools act on the
 * selected end (the first vertex when it is selected, else the last one).
 */
public class CurveEditorWindow extends MeshEditorWindow
{
	private final CurveEditorFooterBar footer;

	public CurveEditorWindow(ADSWindow parent, ObjectInfo obj)
	{
		super(parent, obj, "Edit Curve");
		footer = new CurveEditorFooterBar(this);
		addFooter(footer);
		// The footer has to exist before this call; the null check in selectionChanged covers any
		// call made earlier during the superclass constructor.
		selectionChanged();
	}

	@Override
	protected void shown()
	{
		super.shown();
		footer.pack();
	}

	/** Refresh the footer's end point buttons and Length field. */
	@Override
	protected void selectionChanged()
	{
		// The footer is refreshed only for curves with at least 2 vertices, the minimum for an end
		// segment.
		if (footer != null && selected.length >= 2)
		{
			footer.reloadControls();
			footer.pack();
		}
	}

	private Curve getCurve()
	{
		return (Curve) info.getObject();
	}

	/**
	 * The selected end: {end index, index of its neighbour}, the first vertex when it is selected,
	 * else the last one; null when neither end is selected or the curve has fewer than 2 vertices.
	 */
	private int[] getSelectedEnd()
	{
		int n = selected.length;
		if (n < 2)
			return null;
		// When both ends are selected, the first vertex wins.
		if (selected[0])
			return new int[] {0, 1};
		if (selected[n - 1])
			return new int[] {n - 1, n - 2};
		return null;
	}

	/** Set the length of the selected end segment, keeping its direction (the end point moves). */
	public void setLength(double length)
	{
		int[] end = getSelectedEnd();
		if (end == null)
			return;
		Vec3[] v = getCurve().getVertexPositions();
		// The direction runs from the neighbour to the end. A zero-length segment has no
		// direction, so the tool does nothing.
		Vec3 dir = v[end[0]].minus(v[end[1]]);
		if (dir.length() == 0)
			return;
		// Works in local coordinates. With neighbour (0,0,0), end (3,4,0) and length 10, the end
		// moves to (6,8,0).
		v[end[0]] = v[end[1]].plus(dir.getNormal().times(length));
		getCurve().setVertexPositions(v);
		objectChanged();
	}

	/** Make the selected end segment parallel to the world Y axis, keeping its length. */
	public void verticalPoint()
	{
		alignEnd(new Vec3(0, 1, 0));
	}

	/** Make the selected end segment parallel to the world X axis, keeping its length. */
	public void horizontalPoint()
	{
		alignEnd(new Vec3(1, 0, 0));
	}

	/** Make the selected end segment parallel to the world Z axis, keeping its length. */
	public void depthPoint()
	{
		alignEnd(new Vec3(0, 0, 1));
	}

	/** Move the selected end point onto the axis line through its neighbour, on its own side. */
	private void alignEnd(Vec3 axis)
	{
		int[] end = getSelectedEnd();
		if (end == null)
			return;
		// The curve is converted to world space and back, so the axis is a world axis even when
		// the object is rotated.
		Mat4 toWorld = info.getCoords().fromLocal(), toLocal = info.getCoords().toLocal();
		Vec3[] v = getCurve().getVertexPositions();
		Vec3 p = toWorld.times(v[end[0]]), q = toWorld.times(v[end[1]]);
		Vec3 d = p.minus(q);
		// The sign keeps the end on its own side of the neighbour; a segment at right angles to
		// the axis goes to the positive side. With q = (0,0,0), p = (3,-4,0) and the Y axis, the
		// sign is -1 and p becomes (0,-5,0).
		double sign = (d.dot(axis) < 0 ? -1 : 1);
		v[end[0]] = toLocal.times(q.plus(axis.times(sign * d.length())));
		getCurve().setVertexPositions(v);
		objectChanged();
	}

	/**
	 * Extend one point: add a vertex beyond the selected end, along the end segment and as far from
	 * the end as its neighbour; the new vertex becomes the selected end.
	 */
	public void extendCurve()
	{
		int[] end = getSelectedEnd();
		if (end == null)
			return;
		Vec3[] v = getCurve().getVertexPositions();
		// The new vertex is the neighbour mirrored through the end, 2·end − neighbour: end (2,0,0)
		// with neighbour (1,0,0) gives (3,0,0).
		Vec3 added = v[end[0]].times(2).minus(v[end[1]]);
		Vec3[] nv = new Vec3[v.length + 1];
		boolean[] sel = new boolean[v.length + 1];
		// When extending the start, the old vertices and flags shift up one place so the new
		// vertex can take index 0.
		int offset = (end[0] == 0 ? 1 : 0);
		System.arraycopy(v, 0, nv, offset, v.length);
		System.arraycopy(selected, 0, sel, offset, v.length);
		int newIndex = (end[0] == 0 ? 0 : v.length);
		nv[newIndex] = added;
		sel[newIndex] = true;
		// The old end is deselected at its shifted index; for a 3-vertex curve extended at its
		// start, the old vertex 0 is now at index 1.
		sel[end[0] + offset] = false;
		getCurve().setVertexPositions(nv);
		selected = sel;
		objectChanged();
	}
}
