/*
 * A Curve subclass with no extra data: it reads and writes exactly what Curve does. duplicate
 * rebuilds it from the curve's vertices, smoothness, smoothing method and closed flag, so the copy
 * keeps this class and its common name and texture.
 */
package brinetro.object;

import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A mirror plane, drawn as a curve; never a notch.
 */
public class MirrorPlaneObject extends Curve
{
	/** As Curve. */
	public MirrorPlaneObject(Vec3[] v, float[] smoothness, int smoothingMethod, boolean closed)
	{
		super(v, smoothness, smoothingMethod, closed);
	}

	/** Read a mirror plane written by writeToFile. */
	protected MirrorPlaneObject(DataInputStream in) throws IOException
	{
		super(in);
	}

	@Override
	public Object3D duplicate()
	{
		MirrorPlaneObject m = new MirrorPlaneObject(getVertexPositions(), getSmoothness(), getSmoothingMethod(), isClosed());
		m.copyCommon(this);
		return m;
	}
}
