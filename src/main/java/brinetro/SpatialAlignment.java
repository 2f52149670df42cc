/*
 * Translates one selected mesh so that its vertex nearest to any edge of another shown object
 * lands on that edge. All vertices are taken to world space, every vertex is tried against every
 * edge of every other shown object, and the pair with the smallest gap gives the offset. Only the
 * origin moves, so orientation is kept, and the previous coordinate system becomes the undo step.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Mesh;
import brinetro.object.ObjectInfo;
import brinetro.object.SplineMesh;
import brinetro.object.TriangleMesh;

/**
 * Moves the selected spline or triangle mesh so that it meets the closest other object: the mesh
 * vertex nearest to any edge of another shown object is moved onto that edge (onto the tube's
 * surface for an arc tube, whose edges are its centreline).
 */
public class SpatialAlignment
{
	private final ADSWindow window;

	public SpatialAlignment(ADSWindow window)
	{
		this.window = window;
	}

	/** Align the first selected object when it is a spline or triangle mesh; records an undo step. */
	public void start()
	{
		Scene scene = window.getScene();
		int[] selection = scene.getSelection();
		if (selection.length == 0)
			return;
		ObjectInfo moving = scene.getObject(selection[0]);
		if (!(moving.getObject() instanceof SplineMesh || moving.getObject() instanceof TriangleMesh))
			return;
		Mat4 toWorld = moving.getCoords().fromLocal();
		Vec3[] v = ((Mesh) moving.getObject()).getVertexPositions();
		for (int i = 0; i < v.length; i++)
			v[i] = toWorld.times(v[i]);
		Vec3 from = null, to = null;
		for (ObjectInfo other : scene.getObjects().toArray(new ObjectInfo[0]))
		{
			if (other == moving || !window.getView().isShown(other))
				continue;
			// Non-zero only for arc tubes; other objects are matched to their edges directly.
			double radius = (other.getObject() instanceof ArcObject ? ((ArcObject) other.getObject()).getTubeDiameter() / 2 : 0);
			for (Vec3[] seg : ViewerCanvas.getWorldEdges(other))
				for (Vec3 p : v)
				{
					Vec3 q = ObjectCommands.closestOnSegment(p, seg[0], seg[1]);
					// q moves from the centreline toward p by the radius; when p lies exactly on
					// the centreline there is no direction and q stays on the axis.
					if (radius > 0 && p.distance(q) > 0)
						q = q.plus(p.minus(q).getNormal().times(radius));
					// from is always set together with to, so from.distance(to) is the best gap so
					// far; e.g. a vertex 3 from an edge replaces an earlier gap of 5.
					if (to == null || p.distance(q) < from.distance(to))
					{
						from = p;
						to = q;
					}
				}
		}
		if (to == null)
			return;
		// Two copies: old is kept untouched for the undo step, while a separate copy gets the new
		// origin.
		CoordinateSystem old = moving.getCoords().duplicate();
		CoordinateSystem moved = old.duplicate();
		moved.setOrigin(old.getOrigin().plus(to.minus(from)));
		moving.setCoords(moved);
		UndoRecord undo = new UndoRecord(window, false);
		undo.addUndo(() -> moving.setCoords(old));
		window.setUndoRecord(undo);
		window.updateTree();
		window.updateImage();
	}
}
