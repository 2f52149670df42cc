/*
 * Stores a polyline's vertices, per-vertex smoothness, smoothing method and closed flag, and
 * derives bounds, a refined curve and a circle test from them. The constructors and
 * setVertexPositions copy every incoming point, and getVertexPositions and getSmoothness hand out
 * copies, so callers never share arrays or points with the curve. subdivideCurve fills a new Curve
 * with old vertices in the even slots and new segment points in the odd slots. isCircleShape tests
 * the vertices against their mean point. A static flag shared by all curves toggles edge-angle
 * display.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A polyline or spline through (method 2) or near (method 3) its vertices; method 0 = straight
 * segments.
 */
public class Curve extends Object3D implements Mesh
{
	private static boolean displayEdgeAngles;

	private Vec3[] vertex;
	private float[] smoothness;
	private int smoothingMethod;
	private boolean closed;

	/**
	 * @param v               the vertices, local; null entries are skipped
	 * @param smoothness      per vertex (0 = sharp)
	 * @param smoothingMethod 0 = none, 2 = interpolating, 3 = approximating
	 * @param closed          join the last vertex to the first
	 */
	public Curve(Vec3[] v, float[] smoothness, int smoothingMethod, boolean closed)
	{
		int n = 0;
		for (Vec3 p : v)
			if (p != null)
				n++;
		// Arrays are sized to the non-null count, so indices in the curve can differ from those in
		// v. Smoothness stays paired with its vertex through the source index i, and missing
		// entries default to 1.
		vertex = new Vec3[n];
		this.smoothness = new float[n];
		int j = 0;
		for (int i = 0; i < v.length; i++)
		{
			if (v[i] == null)
				continue;
			vertex[j] = new Vec3(v[i]);
			this.smoothness[j] = (smoothness != null && i < smoothness.length ? smoothness[i] : 1.0f);
			j++;
		}
		this.smoothingMethod = smoothingMethod;
		this.closed = closed;
	}

	/** Read a curve written by writeToFile. */
	protected Curve(DataInputStream in) throws IOException
	{
		super(in);
		// The order must match writeData: the points, one float per vertex, the method int, then
		// the closed boolean.
		vertex = readPoints(in);
		smoothness = new float[vertex.length];
		for (int i = 0; i < smoothness.length; i++)
			smoothness[i] = in.readFloat();
		smoothingMethod = in.readInt();
		closed = in.readBoolean();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		writePoints(out, vertex);
		for (float s : smoothness)
			out.writeFloat(s);
		out.writeInt(smoothingMethod);
		out.writeBoolean(closed);
	}

	@Override
	public Object3D duplicate()
	{
		Curve c = new Curve(vertex, smoothness, smoothingMethod, closed);
		c.copyCommon(this);
		return c;
	}

	/** Fresh copies of the vertex positions, local. */
	public Vec3[] getVertexPositions()
	{
		Vec3[] v = new Vec3[vertex.length];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vec3(vertex[i]);
		return v;
	}

	/** Replace the vertex positions (copied); smoothness is kept per index, new vertices get 1. */
	public void setVertexPositions(Vec3[] v)
	{
		Vec3[] nv = new Vec3[v.length];
		float[] ns = new float[v.length];
		for (int i = 0; i < v.length; i++)
		{
			nv[i] = new Vec3(v[i]);
			// Smoothness follows the index rather than the point, so removing an early vertex
			// shifts the remaining values onto other points.
			ns[i] = (i < smoothness.length ? smoothness[i] : 1.0f);
		}
		vertex = nv;
		smoothness = ns;
	}

	/** A copy of the smoothness values, one per vertex. */
	public float[] getSmoothness()
	{
		return smoothness.clone();
	}

	public int getSmoothingMethod()
	{
		return smoothingMethod;
	}

	public boolean isClosed()
	{
		return closed;
	}

	@Override
	public BoundingBox getBounds()
	{
		return boundsOf(vertex);
	}

	/**
	 * A new curve with every segment split in two; this curve is unchanged. Straight curves get the
	 * midpoints, interpolating curves the four-point scheme's points, approximating curves the
	 * cubic B-spline subdivision (both blended toward straight by the smoothness).
	 */
	public Curve subdivideCurve()
	{
		int n = vertex.length;
		if (n < 2)
			return (Curve) duplicate();
		// A closed curve adds a segment from the last vertex back to the first. Four vertices give
		// 4 segments and 8 points when closed, and 3 segments and 7 points when open.
		int segments = (closed ? n : n - 1);
		Vec3[] nv = new Vec3[n + segments];
		float[] ns = new float[n + segments];
		for (int i = 0; i < n; i++)
		{
			Vec3 p = vertex[i];
			// On an open curve the end points never move; only the interior vertices, or all
			// vertices when closed, are pulled by the rule.
			if (smoothingMethod == 3 && (closed || (i > 0 && i < n - 1)))
			{
				// Cubic B-spline vertex rule (p[i-1] + 6 p[i] + p[i+1]) / 8, blended by smoothness.
				Vec3 smooth = vertex[(i + n - 1) % n].plus(vertex[(i + 1) % n]).plus(p.times(6.0)).times(1.0 / 8.0);
				// Linear blend: smoothness 0 keeps the vertex, 1 takes the rule's point, and 0.5
				// goes halfway.
				p = p.plus(smooth.minus(p).times(smoothness[i]));
			}
			nv[2 * i] = new Vec3(p);
			ns[2 * i] = smoothness[i];
		}
		for (int i = 0; i < segments; i++)
		{
			int a = i, b = (i + 1) % n;
			Vec3 mid = vertex[a].midPoint(vertex[b]);
			if (smoothingMethod == 2)
			{
				// Four-point interpolating rule (-p0 + 9 p1 + 9 p2 - p3) / 16; open ends repeat the end point.
				Vec3 p0 = vertex[(closed || a > 0) ? (a + n - 1) % n : a];
				// At an open end the missing neighbour is replaced by the end point itself. For
				// vertices at x = 0, 1, 2, segment 0 to 1 gives (9*0 + 9*1 - 0 - 2)/16 = 0.4375
				// instead of 0.5.
				Vec3 p3 = vertex[(closed || b < n - 1) ? (b + 1) % n : b];
				Vec3 smooth = vertex[a].plus(vertex[b]).times(9.0).minus(p0).minus(p3).times(1.0 / 16.0);
				// The smaller smoothness of the two ends governs, so a sharp vertex keeps the new
				// point on the straight segment beside it.
				double s = Math.min(smoothness[a], smoothness[b]);
				mid = mid.plus(smooth.minus(mid).times(s));
			}
			int index = (2 * i + 1);
			nv[index] = mid;
			ns[index] = (smoothness[a] + smoothness[b]) / 2.0f;
		}
		Curve c = new Curve(nv, ns, smoothingMethod, closed);
		c.copyCommon(this);
		return c;
	}

	/**
	 * True when the curve is a circle: closed, at least 3 vertices, all at the same distance from their
	 * centre (within 0.1%) and in one plane; a straight (method 0) curve needs at least 8 vertices.
	 */
	public boolean isCircleShape()
	{
		int n = vertex.length;
		if (!closed || n < 3 || (smoothingMethod == 0 && n < 8))
			return false;
		Vec3 centre = new Vec3();
		for (Vec3 p : vertex)
			centre.add(p);
		centre.divideBy(n);
		double mean = 0;
		for (Vec3 p : vertex)
			mean += p.distance(centre);
		mean /= n;
		// A zero mean radius means all vertices coincide, which is not a circle.
		if (mean <= 1e-12)
			return false;
		for (Vec3 p : vertex)
			if (Math.abs(p.distance(centre) - mean) > mean * 1e-3)
				return false;
		// Plane through the centre: normal from the largest cross product of two radius vectors.
		Vec3 normal = new Vec3();
		Vec3 r0 = vertex[0].minus(centre);
		// Keeping the largest cross product picks the radius pair closest to perpendicular. It
		// stays zero only if all vertices lie on one line through the centre.
		for (int i = 1; i < n; i++)
		{
			Vec3 c = r0.cross(vertex[i].minus(centre));
			if (c.length() > normal.length())
				normal = c;
		}
		if (normal.length() <= 1e-12)
			return false;
		normal.normalize();
		for (Vec3 p : vertex)
			if (Math.abs(p.minus(centre).dot(normal)) > mean * 1e-3)
				return false;
		return true;
	}

	/** Flip the global flag that draws edge angles on every curve. */
	public static void toggleDisplayEdgeAngles()
	{
		displayEdgeAngles = !displayEdgeAngles;
	}

	/** The flag flipped by toggleDisplayEdgeAngles(). */
	public static boolean isDisplayEdgeAngles()
	{
		return displayEdgeAngles;
	}
}
