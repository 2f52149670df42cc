/*
 * An axis-aligned box stored as a minimum and maximum per axis, used for containment tests,
 * centring, sizing and merging.
 */
package brinetro.math;

/**
 * This class defines an axis-aligned box.
 */
public class BoundingBox
{
	public double minx, maxx, miny, maxy, minz, maxz;

	/**
	 * The constructor. Each pair gives the two ends of the box along one axis, in either order,
	 * e.g. x1 = 5, x2 = 2 gives minx = 2, maxx = 5.
	 */
	public BoundingBox(double x1, double x2, double y1, double y2, double z1, double z2)
	{
		minx = Math.min(x1, x2);
		maxx = Math.max(x1, x2);
		miny = Math.min(y1, y2);
		maxy = Math.max(y1, y2);
		minz = Math.min(z1, z2);
		maxz = Math.max(z1, z2);
	}

	/** Grow every side of the box by a margin. */
	public final void expandMargin(double m)
	{
		// A negative margin shrinks the box; one larger than half a side leaves the minimum above
		// the maximum on that axis.
		minx -= m;
		maxx += m;
		miny -= m;
		maxy += m;
		minz -= m;
		maxz += m;
	}

	/** Determine whether a point lies inside the box or on its surface. */
	public final boolean contains(Vec3 p)
	{
		return p.x >= minx && p.x <= maxx && p.y >= miny && p.y <= maxy && p.z >= minz && p.z <= maxz;
	}

	/** Return the centre of the box as a new vector. */
	public final Vec3 getCenter()
	{
		return new Vec3((minx + maxx) / 2, (miny + maxy) / 2, (minz + maxz) / 2);
	}

	/** Return the full extents of the box along x, y and z as a new vector. */
	public final Vec3 getSize()
	{
		return new Vec3(maxx - minx, maxy - miny, maxz - minz);
	}

	/** Return a new box holding both this box and another one. */
	public final BoundingBox merge(BoundingBox b)
	{
		// Merging x ranges 0..1 and 2..3 gives 0..3, which also covers the gap between them.
		return new BoundingBox(Math.min(minx, b.minx), Math.max(maxx, b.maxx),
				Math.min(miny, b.miny), Math.max(maxy, b.maxy),
				Math.min(minz, b.minz), Math.max(maxz, b.maxz));
	}
}
