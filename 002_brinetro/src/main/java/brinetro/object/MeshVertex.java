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
}
