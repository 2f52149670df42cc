/*
 * Output holder filled in by getAverageSpec. The diffuse colour starts black, so textures write
 * into a colour that already exists.
 */
package brinetro.texture;

import brinetro.math.RGBColor;

/**
 * The surface properties of a texture at a point, as filled in by Texture.getAverageSpec.
 */
public class TextureSpec
{
	/** Diffuse colour; never null (black until a texture fills it in). */
	public RGBColor diffuse;

	/** The constructor. */
	public TextureSpec()
	{
		diffuse = new RGBColor(0.0, 0.0, 0.0);
	}
}
