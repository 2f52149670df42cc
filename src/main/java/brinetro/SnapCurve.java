/*
 * Finds the point on other visible curves nearest to a world point and uses it to move curve end
 * points in the curve editor. nearestPointOnCurves projects the point onto every world-space edge
 * from ViewerCanvas.getWorldEdges and keeps the closest; snapCurveToCurve takes the end points to
 * world space for the search and the results back to local space.
 */
package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

/**
 * Snaps points onto the curves of the scene ("Snap Point" of the curve editor).
 */
public class SnapCurve
{
	/**
	 * Move the selected end point(s) of the curve in the editor onto the nearest point of the
	 * nearest other visible curve, then refresh the editor.
	 */
	public void snapCurveToCurve(CurveEditorWindow editor, boolean[] selectedPoints)
	{
		ObjectInfo info = editor.getObject();
		Curve curve = (Curve) info.getObject();
		Vec3[] v = curve.getVertexPositions();
		Mat4 toWorld = info.getCoords().fromLocal(), toLocal = info.getCoords().toLocal();
		boolean moved = false;
		// Only the first and last vertex are tried; for a one-point curve both entries are 0 and
		// that point is tried twice.
		for (int i : new int[] {0, v.length - 1})
		{
			if (!selectedPoints[i])
				continue;
			// The edited object's own id is excluded so an end point cannot snap onto its own
			// curve.
			Vec3 p = nearestPointOnCurves(editor.getParentWindow().getScene(), info.getId(), toWorld.times(v[i]));
			if (p != null)
			{
				v[i] = toLocal.times(p);
				moved = true;
			}
		}
		if (moved)
		{
			curve.setVertexPositions(v);
			editor.objectChanged();
		}
	}

	/**
	 * The point nearest to p (world) on the visible curves of the scene, except the object with the
	 * given id and mirror planes; null when there is none.
	 */
	public static Vec3 nearestPointOnCurves(Scene scene, int excludeId, Vec3 p)
	{
		Vec3 best = null;
		double bestDist = Double.MAX_VALUE;
		for (ObjectInfo other : scene.getObjects().toArray(new ObjectInfo[0]))
		{
			if (other.getId() == excludeId || !(other.getObject() instanceof Curve) || other.getObject() instanceof MirrorPlaneObject
					|| !other.isVisible() || other.isHiddenByParent())
				continue;
			for (Vec3[] seg : ViewerCanvas.getWorldEdges(other))
			{
				Vec3 d = seg[1].minus(seg[0]);
				double len2 = d.dot(d);
				// t is the projection parameter clamped to the segment; e.g. for the segment
				// (0,0,0) to (2,0,0) and p = (3,1,0), 3/4 clamps to 1 and q = (2,0,0). A
				// zero-length segment uses its start point.
				double t = (len2 == 0 ? 0 : Math.max(0, Math.min(1, p.minus(seg[0]).dot(d) / len2)));
				Vec3 q = seg[0].plus(d.times(t));
				// Strict less-than keeps the first of equally near points in scene order.
				if (q.distance(p) < bestDist)
				{
					bestDist = q.distance(p);
					best = q;
				}
			}
		}
		return best;
	}
}
