/*
 * Holds a single position for the mesh classes; the static helpers copy positions in and out so
 * that callers never share a vertex's vector.
 */
package brinetro.object;

import brinetro.math.Vec3;

/**
 * One vertex of a mesh.
 */
public class MeshVertex
{
	/** The position in local coordinates. */
	public Vec3 r;

	/** Create a vertex at a copy of the given position. */
	public MeshVertex(Vec3 pos)
	{
		r = new Vec3(pos);
	}

	/** Fresh copies of the positions of these vertices. */
	static Vec3[] getPositions(MeshVertex[] vertex)
	{
		Vec3[] v = new Vec3[vertex.length];
		for (int i = 0; i < v.length; i++)
			v[i] = new Vec3(vertex[i].r);
		return v;
	}

	/** Write each vertex's position (copied). */
	static void setPositions(MeshVertex[] vertex, Vec3[] v)
	{
		// The loop copies min(v.length, vertex.length) positions and ignores any surplus on either
		// side; for example, 5 positions given to 3 vertices set only those 3.
		for (int i = 0; i < v.length && i < vertex.length; i++)
			vertex[i].r = new Vec3(v[i]);
	}
}
