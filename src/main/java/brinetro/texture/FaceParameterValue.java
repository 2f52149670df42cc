/*
 * Keeps one value per mesh face in a single array that the constructor, getter and setter share by
 * reference, so changes made to that array show through.
 */
package brinetro.texture;

/**
 * A texture parameter with one value per face of a mesh, indexed like the mesh's getFaces().
 */
public class FaceParameterValue implements ParameterValue
{
	private double[] value;

	/** The constructor
     @param	val	One value per face
     */
	public FaceParameterValue(double[] val)
	{
		value = val;
	}

	/** Get the values (the array itself, not a copy). */
	public double[] getValue()
	{
		return value;
	}

	/** Replace the values. */
	public void setValue(double[] val)
	{
		value = val;
	}
}
