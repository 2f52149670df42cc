/*
 * Keeps one value per mesh vertex in one array, shared by reference with whoever passed it in or
 * fetched it, so changes to that array show through.
 */
package brinetro.texture;

/**
 * A texture parameter with one value per vertex of a mesh, indexed like the mesh's getVertices().
 */
public class VertexParameterValue implements ParameterValue
{
	private double[] value;

	/** The constructor
     @param	val	One value per vertex
     */
	public VertexParameterValue(double[] val)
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
