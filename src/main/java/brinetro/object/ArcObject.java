/*
 * Models a bent tube along a polyline centreline and derives both fabrication numbers and a
 * triangle mesh from it. interiorAngles gives one angle per vertex, and tangentLength and
 * arcLength turn each angle and the bend radius into the straight length cut from both
 * neighbouring segments and the arc that replaces it. getArcSegmentLength,
 * getArcSegmentStraightOffsets, getLength and getSegmentBendAngles are all built from these.
 * buildPath separately walks the vertices with repeats dropped and emits arc points with unit
 * tangents; convertToTriangleMesh sweeps circles along them, and getPathPoints returns them as
 * they are. The stream holds the three tube doubles after the Curve data, so reading and writing
 * must keep that order.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.Mat4;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

/**
 * A bent tube given by its centreline polyline (the curve's vertices, local). At each interior
 * vertex the tube bends on an arc of the bend radius R tangent to both segments: with theta the
 * interior angle at the vertex (180 degrees = straight), the arc starts and ends at the tangent
 * length T = R cot(theta/2) from the vertex and is R (pi - theta) long. Lengths are in scene units.
 */
public class ArcObject extends Curve
{
	/**
	 * Defaults apply only to tubes built by the public constructor; the stream constructor
	 * overwrites all three.
	 */
	private double tubeDiameter = 1.5;
	private double tubeWall = 0.065;
	private double bendRadius = 4.5;

	/** As Curve, with the default tube: diameter 1.5, wall 0.065, bend radius 4.5. */
	public ArcObject(Vec3[] v, float[] smoothness, int smoothingMethod, boolean closed)
	{
		super(v, smoothness, smoothingMethod, closed);
	}

	/** Read a tube written by writeToFile. */
	protected ArcObject(DataInputStream in) throws IOException
	{
		// The superclass data must be read first, because writeData writes it before the three
		// tube doubles.
		super(in);
		tubeDiameter = in.readDouble();
		tubeWall = in.readDouble();
		bendRadius = in.readDouble();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		super.writeData(out);
		out.writeDouble(tubeDiameter);
		out.writeDouble(tubeWall);
		out.writeDouble(bendRadius);
	}

	@Override
	public Object3D duplicate()
	{
		// getVertexPositions and getSmoothness return copies, so the duplicate shares no arrays
		// with this tube.
		ArcObject a = new ArcObject(getVertexPositions(), getSmoothness(), getSmoothingMethod(), isClosed());
		a.tubeDiameter = tubeDiameter;
		a.tubeWall = tubeWall;
		a.bendRadius = bendRadius;
		a.copyCommon(this);
		return a;
	}

	/** Outer diameter. */
	public double getTubeDiameter()
	{
		return tubeDiameter;
	}

	public void setTubeDiameter(double d)
	{
		tubeDiameter = d;
	}

	/** Wall thickness. */
	public double getTubeWall()
	{
		return tubeWall;
	}

	public void setTubeWall(double wall)
	{
		tubeWall = wall;
	}

	/** Centreline bend radius. */
	public double getBendRadius()
	{
		return bendRadius;
	}

	public void setBendRadius(double r)
	{
		bendRadius = r;
	}

	/**
	 * The bend radius used for fabrication lengths. The model holds no springback or pie-cut data, so
	 * this is the centreline bend radius for every combination of flags.
	 */
	public double getBendRadius(boolean radiusSpringback, boolean isPieCut)
	{
		return bendRadius;
	}

	/** Interior angle (radians, pi = straight) at each vertex; pi at the two ends. */
	private double[] interiorAngles()
	{
		Vec3[] v = getVertexPositions();
		double[] theta = new double[v.length];
		for (int k = 0; k < v.length; k++)
		{
			// Each entry starts as straight, so the ends and any vertex next to a zero-length
			// segment produce no bend.
			theta[k] = Math.PI;
			if (k == 0 || k == v.length - 1)
				continue;
			Vec3 d1 = v[k - 1].minus(v[k]), d2 = v[k + 1].minus(v[k]);
			if (d1.length() == 0 || d2.length() == 0)
				continue;
			// The cosine between the two directions pointing away from the vertex gives the
			// interior angle: a right-angle corner gives pi/2, a straight run pi, and a fold back
			// 0.
			double cos = d1.getNormal().dot(d2.getNormal());
			theta[k] = Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
		}
		return theta;
	}

	/** Tangent length R cot(theta/2) at each vertex (0 at the ends and for a fold back onto itself). */
	private static double tangentLength(double theta, double r)
	{
		// Both limits return 0. At pi the cotangent is already 0, and near 0 it would grow toward
		// infinity for a fold back. Example with R = 4.5 at a right-angle corner (theta = pi/2): T
		// = 4.5 / tan(pi/4) = 4.5.
		if (theta <= 1e-9 || theta >= Math.PI)
			return 0.0;
		return r / Math.tan(theta / 2.0);
	}

	/** Arc length R (pi - theta) at each vertex (0 for a fold back onto itself). */
	private static double arcLength(double theta, double r)
	{
		if (theta <= 1e-9 || theta >= Math.PI)
			return 0.0;
		// For the same right-angle corner, A = 4.5 * pi/2 ≈ 7.07, a quarter circle of the bend
		// radius.
		return r * (Math.PI - theta);
	}

	/**
	 * Three entries per centreline segment k (vertices k to k+1): [3k] = half the arc of the bend at
	 * vertex k (0 for the first segment), [3k+1] = the straight part (segment length minus the tangent
	 * lengths of both bends), [3k+2] = half the arc of the bend at vertex k+1 (0 for the last). A
	 * triple is the segment's share of the developed length; the first 3i entries add up to the
	 * developed length to the middle of the bend at vertex i, all of them to getLength. Measured along
	 * the sharp polyline, a segment's straight part starts [3k] + getArcSegmentStraightOffsets()[k]
	 * from vertex k and ends [3k+2] + offsets[k+1] before vertex k+1; laid out straight, a point d from
	 * vertex k lies at the developed length (first 3k entries) + d - offsets[k].
	 */
	public Vector<Double> getArcSegmentLength(boolean radiusSpringback, boolean isPieCut)
	{
		double r = getBendRadius(radiusSpringback, isPieCut);
		Vec3[] v = getVertexPositions();
		double[] theta = interiorAngles();
		Vector<Double> result = new Vector<Double>();
		for (int k = 0; k + 1 < v.length; k++)
		{
			// Example: two segments of length 10 meeting at a right angle with R = 4.5 give the
			// triples [0, 5.5, 3.53] and [3.53, 5.5, 0], which add up to 18.07, the value
			// getLength returns.
			double straight = v[k].distance(v[k + 1]) - tangentLength(theta[k], r) - tangentLength(theta[k + 1], r);
			result.addElement(arcLength(theta[k], r) / 2.0);
			result.addElement(straight);
			result.addElement(arcLength(theta[k + 1], r) / 2.0);
		}
		return result;
	}

	/**
	 * One entry per segment k: how much longer the sharp polyline is than the developed tube over the
	 * start bend's half, T - A/2 for the bend at vertex k (tangent length less half its arc; 0 for the
	 * first segment). See getArcSegmentLength.
	 */
	public Vector<Double> getArcSegmentStraightOffsets(boolean radiusSpringback, boolean isPieCut)
	{
		double r = getBendRadius(radiusSpringback, isPieCut);
		double[] theta = interiorAngles();
		Vector<Double> result = new Vector<Double>();
		for (int k = 0; k + 1 < theta.length; k++)
			result.addElement(tangentLength(theta[k], r) - arcLength(theta[k], r) / 2.0);
		return result;
	}

	/** Bend angle (degrees, 0 = straight) at each interior vertex. */
	public Vector<Double> getSegmentBendAngles()
	{
		double[] theta = interiorAngles();
		Vector<Double> result = new Vector<Double>();
		// Skips both ends, so the result has two fewer entries than there are vertices, and none
		// for fewer than three. A right-angle corner gives 180 - 90 = 90.
		for (int k = 1; k + 1 < theta.length; k++)
			result.addElement(Math.toDegrees(Math.PI - theta[k]));
		return result;
	}

	/** Total developed tube length: the straight parts plus the bend arcs. */
	public double getLength(boolean radiusSpringback, boolean isPieCut)
	{
		double r = getBendRadius(radiusSpringback, isPieCut);
		Vec3[] v = getVertexPositions();
		double[] theta = interiorAngles();
		double length = 0;
		for (int k = 0; k + 1 < v.length; k++)
			length += v[k].distance(v[k + 1]) - tangentLength(theta[k], r) - tangentLength(theta[k + 1], r);
		for (int k = 1; k + 1 < v.length; k++)
			length += arcLength(theta[k], r);
		return length;
	}

	/** Centreline bounds grown by the tube radius. */
	@Override
	public BoundingBox getBounds()
	{
		BoundingBox b = super.getBounds();
		// Adds the outer radius on every side of the box around the centreline vertices.
		double m = tubeDiameter / 2.0;
		return new BoundingBox(b.minx - m, b.maxx + m, b.miny - m, b.maxy + m, b.minz - m, b.maxz + m);
	}

	@Override
	public int canConvertToTriangleMesh()
	{
		return 1;
	}

	/**
	 * The tube as a closed triangle mesh, local: outer and inner walls swept along the centreline
	 * (straights, then each bend as an arc of the bend radius) and annular end faces; a solid rod
	 * with disc ends when the wall fills the tube.
	 */
	@Override
	public TriangleMesh convertToTriangleMesh(double tol)
	{
		ArrayList<Vec3> path = new ArrayList<Vec3>();
		ArrayList<Vec3> tangent = new ArrayList<Vec3>();
		buildPath(tol, path, tangent);
		// Fewer than two distinct centreline points leave nothing to sweep, so an empty mesh is
		// returned, with the common data still copied.
		if (path.size() < 2)
		{
			TriangleMesh empty = new TriangleMesh(new Vec3[0], new int[0][]);
			empty.copyCommon(this);
			return empty;
		}
		double ro = tubeDiameter / 2.0;
		double ri = ro - tubeWall;
		// A wall of zero, or one thick enough to leave no inner radius, selects the solid rod: one
		// layer of rings plus two centre vertices for disc caps.
		boolean hollow = (tubeWall > 0 && ri > 0);
		int sides = circleSteps(ro, tol, 8, 64);
		int rings = path.size();

		// Ring frames: u carried along the path by projection, w = t x u.
		Vec3[] u = new Vec3[rings], w = new Vec3[rings];
		Vec3 t0 = tangent.get(0);
		// The seed is chosen away from the tangent so the cross product cannot vanish: +z unless
		// the tangent lies nearly along z, in which case +x.
		Vec3 seed = (Math.abs(t0.z) < 0.9 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0));
		u[0] = t0.cross(seed).getNormal();
		for (int j = 0; j < rings; j++)
		{
			Vec3 t = tangent.get(j);
			if (j > 0)
			{
				Vec3 prev = u[j - 1];
				// Removing the part of the previous u that lies along the new tangent carries the
				// frame along the path without twisting, so matching indices on neighbouring rings
				// line up. If u ends up parallel to the tangent, the frame restarts from the seed
				// rule.
				u[j] = prev.minus(t.times(prev.dot(t)));
				if (u[j].length() < 1e-9)
					u[j] = t.cross(Math.abs(t.z) < 0.9 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0));
				u[j].normalize();
			}
			w[j] = t.cross(u[j]).getNormal();
		}

		int layers = (hollow ? 2 : 1);
		int ringVerts = rings * sides;
		// Layout: layer 0 holds the outer rings and layer 1 the inner rings, with ring j starting
		// at j*sides; a solid rod appends the start and end centres. For example, 3 rings of 8
		// sides give 48 vertices when hollow and 26 when solid.
		Vec3[] v = new Vec3[layers * ringVerts + (hollow ? 0 : 2)];
		for (int layer = 0; layer < layers; layer++)
		{
			double radius = (layer == 0 ? ro : ri);
			for (int j = 0; j < rings; j++)
				for (int i = 0; i < sides; i++)
				{
					double a = 2 * Math.PI * i / sides;
					Vec3 p = path.get(j).plus(u[j].times(radius * Math.cos(a))).plus(w[j].times(radius * Math.sin(a)));
					v[layer * ringVerts + j * sides + i] = p;
				}
		}
		int startCentre = layers * ringVerts, endCentre = startCentre + 1;
		if (!hollow)
		{
			v[startCentre] = new Vec3(path.get(0));
			v[endCentre] = new Vec3(path.get(rings - 1));
		}

		ArrayList<int[]> f = new ArrayList<int[]>();
		for (int layer = 0; layer < layers; layer++)
		{
			int base = layer * ringVerts;
			for (int j = 0; j + 1 < rings; j++)
				for (int i = 0; i < sides; i++)
				{
					int i1 = (i + 1) % sides;
					int a = base + j * sides + i, b = base + j * sides + i1;
					int c = base + (j + 1) * sides + i1, d = base + (j + 1) * sides + i;
					// The inner wall reverses the outer wall's order, so its normals point into
					// the bore, away from the tube material, while the outer ones point away from
					// the axis.
					if (layer == 0)
					{
						f.add(new int[] {a, b, c});
						f.add(new int[] {a, c, d});
					}
					else
					{
						f.add(new int[] {a, c, b});
						f.add(new int[] {a, d, c});
					}
				}
		}
		int lastRing = (rings - 1) * sides;
		for (int i = 0; i < sides; i++)
		{
			int i1 = (i + 1) % sides;
			if (hollow)
			{
				// Hollow ends are annuli joining matching outer and inner vertices. The end ring
				// uses the opposite order from the start ring, so each cap faces away from the
				// tube.
				int os = i, os1 = i1, is = ringVerts + i, is1 = ringVerts + i1;
				f.add(new int[] {os, is, is1});
				f.add(new int[] {os, is1, os1});
				int oe = lastRing + i, oe1 = lastRing + i1, ie = ringVerts + lastRing + i, ie1 = ringVerts + lastRing + i1;
				f.add(new int[] {oe, ie1, ie});
				f.add(new int[] {oe, oe1, ie1});
			}
			else
			{
				// Solid ends fan out from a centre vertex, with the start and end in opposite
				// orders for the same reason.
				f.add(new int[] {startCentre, i1, i});
				f.add(new int[] {endCentre, lastRing + i, lastRing + i1});
			}
		}
		TriangleMesh mesh = new TriangleMesh(v, f.toArray(new int[0][]));
		mesh.copyCommon(this);
		return mesh;
	}

	/** The centreline as drawn, local: straights between tangent points, each bend as arc points (chord error tol). */
	public Vec3[] getPathPoints(double tol)
	{
		ArrayList<Vec3> path = new ArrayList<Vec3>();
		buildPath(tol, path, new ArrayList<Vec3>());
		return path.toArray(new Vec3[0]);
	}

	/** Centreline points and unit tangents: straights between tangent points, arcs at the bends. */
	private void buildPath(double tol, ArrayList<Vec3> path, ArrayList<Vec3> tangent)
	{
		Vec3[] all = getVertexPositions();
		// Drop repeated points so every segment has a direction.
		ArrayList<Vec3> pts = new ArrayList<Vec3>();
		// The 1e-12 tolerance is absolute in scene units. Without this step a zero-length segment
		// would give a zero direction from getNormal.
		for (Vec3 p : all)
			if (pts.isEmpty() || pts.get(pts.size() - 1).distance(p) > 1e-12)
				pts.add(p);
		int n = pts.size();
		if (n < 2)
			return;
		Vec3[] dir = new Vec3[n - 1];
		for (int k = 0; k + 1 < n; k++)
			dir[k] = pts.get(k + 1).minus(pts.get(k)).getNormal();
		double r = bendRadius;
		addPathPoint(path, tangent, pts.get(0), dir[0]);
		for (int k = 1; k + 1 < n; k++)
		{
			Vec3 vk = pts.get(k);
			// theta is the interior angle between the reversed incoming direction and the outgoing
			// one, the same measure that interiorAngles uses.
			double cos = dir[k - 1].times(-1.0).dot(dir[k]);
			double theta = Math.acos(Math.max(-1.0, Math.min(1.0, cos)));
			double bend = Math.PI - theta;
			Vec3 axis = dir[k - 1].cross(dir[k]);
			// Straight runs, fold backs, collinear directions and a non-positive radius emit the
			// vertex itself, with the average of both directions as its tangent, instead of an
			// arc.
			if (bend < 1e-9 || theta <= 1e-9 || axis.length() < 1e-12 || r <= 0)
			{
				addPathPoint(path, tangent, vk, dir[k - 1].plus(dir[k]).getNormal());
				continue;
			}
			double tl = tangentLength(theta, r);
			Vec3 start = vk.minus(dir[k - 1].times(tl));
			// The centre lies on the corner's bisector, toward the inside of the bend, at R /
			// sin(theta/2) from the vertex; at a right angle with R = 4.5 that is 4.5 * sqrt(2) ≈
			// 6.36.
			Vec3 centre = vk.plus(dir[k].minus(dir[k - 1]).getNormal().times(r / Math.sin(theta / 2.0)));
			// Steps take the bend's share of a full circle's step count, with at least 2; a 90
			// degree bend gets a quarter of the full-circle count.
			int steps = Math.max(2, (int) Math.ceil(bend / (2 * Math.PI) * circleSteps(r, tol, 8, 256)));
			Vec3 radius = start.minus(centre);
			for (int s = 0; s <= steps; s++)
			{
				// Each step rotates the start radius and the incoming direction about the bend
				// axis by a growing share of the bend, from 0 at s = 0 to the full bend at s =
				// steps.
				Mat4 rot = Mat4.axisRotation(axis, bend * s / steps);
				Vec3 p = centre.plus(rot.timesDirection(radius));
				Vec3 t = rot.timesDirection(dir[k - 1]).getNormal();
				addPathPoint(path, tangent, p, t);
			}
		}
		addPathPoint(path, tangent, pts.get(n - 1), dir[n - 2]);
	}

	private static void addPathPoint(ArrayList<Vec3> path, ArrayList<Vec3> tangent, Vec3 p, Vec3 t)
	{
		// A point within 1e-12 of the last one only replaces the last tangent. Coinciding points
		// therefore yield one ring, and path and tangent stay the same length.
		if (!path.isEmpty() && path.get(path.size() - 1).distance(p) < 1e-12)
		{
			tangent.set(tangent.size() - 1, t);
			return;
		}
		// Stored as a copy, so later changes to p cannot move the path.
		path.add(new Vec3(p));
		tangent.add(t);
	}
}
