package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

import java.util.ArrayList;

/**
 * Sets the order in which the features of a part are cut.
 */
public class OrderFeatures
{
	public OrderFeatures()
	{
	}

	/**
	 * Number the notch curves among the tube's children 1, 2, ... (their CNC poly order) by where
	 * their centres lie along the tube's centreline, from its first vertex.
	 */
	public void orderArcTube(ObjectInfo tube)
	{
		if (!(tube.getObject() instanceof ArcObject))
			return;
		Vec3[] verts = ((ArcObject) tube.getObject()).getVertexPositions();
		Mat4 toWorld = new LayoutModeling().getCoords(tube).duplicate().fromLocal();
		for (Vec3 v : verts)
			toWorld.transform(v);
		ArrayList<ObjectInfo> notches = new ArrayList<ObjectInfo>();
		ArrayList<Double> positions = new ArrayList<Double>();
		for (ObjectInfo child : tube.getChildren())
		{
			if (!(child.getObject() instanceof Curve) || child.getObject() instanceof MirrorPlaneObject)
				continue;
			double position = positionAlong(verts, child.getTranslatedBounds().getCenter());
			int at = 0;
			while (at < positions.size() && positions.get(at) <= position)
				at++;
			notches.add(at, child);
			positions.add(at, position);
		}
		for (int i = 0; i < notches.size(); i++)
			notches.get(i).setCncPolyOrder(i + 1);
	}

	/** Distance along the polyline, from its start, of the polyline point closest to p. */
	private static double positionAlong(Vec3[] verts, Vec3 p)
	{
		double best = Double.MAX_VALUE, position = 0, start = 0;
		for (int i = 0; i + 1 < verts.length; i++)
		{
			Vec3 a = verts[i], ab = verts[i + 1].minus(a);
			double len = ab.length();
			double t = (len == 0 ? 0 : Math.max(0, Math.min(len, p.minus(a).dot(ab) / len)));
			double dist = p.distance(len == 0 ? a : a.plus(ab.times(t / len)));
			if (dist < best)
			{
				best = dist;
				position = start + t;
			}
			start += len;
		}
		return position;
	}
}
