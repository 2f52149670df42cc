/*
 * Holds the start and end points of a loop edge in final fields, set once in the constructor and
 * only read after that.
 */
package brinetro.translators.step.model;

import brinetro.math.Vec3;

/**
 * The two end positions of one oriented edge of a face loop, in traversal order.
 */
public class GeometricEdge
{
	private final Vec3 start, end;

	public GeometricEdge(Vec3 start, Vec3 end)
	{
		this.start = start;
		this.end = end;
	}

	public Vec3 getStartPoint()
	{
		return start;
	}

	public Vec3 getEndPoint()
	{
		return end;
	}
}
