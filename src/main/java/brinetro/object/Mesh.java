package brinetro.object;

import brinetro.math.Vec3;

/**
 * An object given by a list of vertices: Curve, TriangleMesh and SplineMesh.
 */
public interface Mesh
{
	/** A fresh array of fresh copies of the vertex positions, in local coordinates. */
	Vec3[] getVertexPositions();
}
