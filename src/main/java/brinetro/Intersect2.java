/*
 * Tests a line segment against a triangle with the Möller–Trumbore method, returning the hit point
 * or null.
 */
package brinetro;

import brinetro.math.Vec3;

/**
 * Intersection of a line segment with a triangle.
 */
public class Intersect2
{
	private static final double EPS = 1e-9;

	/**
	 * The point where the segment p1-p2 meets the triangle abc (edges and segment ends included),
	 * or null when it misses it or lies parallel to its plane. All points in world space.
	 */
	public static Vec3 getIntersection(Vec3 p1, Vec3 p2, Vec3 a, Vec3 b, Vec3 c)
	{
		Vec3 dir = p2.minus(p1);
		Vec3 e1 = b.minus(a), e2 = c.minus(a);
		Vec3 h = dir.cross(e2);
		double det = e1.dot(h);
		// When det is near zero, the segment lies parallel to the triangle's plane. The tolerance
		// scales with the edge and segment lengths, so it means the same at any model size. A
		// zero-length segment makes the tolerance 0, and det == 0 still rejects it.
		if (Math.abs(det) < EPS * e1.length() * e2.length() * dir.length() || det == 0)
			return null;
		Vec3 s = p1.minus(a);
		// u is the barycentric weight of b; EPS lets hits just outside an edge count.
		double u = s.dot(h) / det;
		if (u < -EPS || u > 1 + EPS)
			return null;
		Vec3 q = s.cross(e1);
		// v is the weight of c; u + v above 1 puts the point past the edge bc.
		double v = dir.dot(q) / det;
		if (v < -EPS || u + v > 1 + EPS)
			return null;
		// t is the fraction along the segment, 0 at p1 and 1 at p2. For p1 (0.2,0.2,-1), p2
		// (0.2,0.2,1) and the triangle (0,0,0),(1,0,0),(0,1,0), u = v = 0.2 and t = 0.5, giving
		// the point (0.2,0.2,0).
		double t = e2.dot(q) / det;
		if (t < -EPS || t > 1 + EPS)
			return null;
		return p1.plus(dir.times(t));
	}
}
