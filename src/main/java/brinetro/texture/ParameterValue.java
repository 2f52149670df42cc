package brinetro.texture;

/**
 * The values of one texture parameter over a mesh.
 */
public interface ParameterValue
{
}
