/*
 * Describes a surface whose colours and scalars are the same everywhere, held in public fields
 * that callers read and set directly. Only the diffuse colour reaches getAverageSpec, and the
 * default mapping just pairs this texture with the object.
 */
package brinetro.texture;

import brinetro.math.RGBColor;
import brinetro.object.Object3D;

/**
 * A texture with the same surface properties everywhere. Its diffuse colour is the colour of
 * the object it is applied to.
 */
public class UniformTexture extends Texture
{
	/** Base colour. */
	public RGBColor diffuseColor;

	/** Highlight colour. */
	public RGBColor specularColor;

	/** Transparency of each channel, 0 = opaque, 1 = fully transparent. */
	public RGBColor transparentColor;

	/** Phong exponent. */
	public double shininess;

	/** Strength of the specular highlight, 0 to 1. */
	public double specularity;

	/** Surface roughness, 0 to 1. */
	public double roughness;

	/** The constructor: white diffuse colour, black specular colour, opaque, no highlight. */
	public UniformTexture()
	{
		// shininess, specularity and roughness are not set here, so they keep Java's default of 0.
		diffuseColor = new RGBColor(1.0, 1.0, 1.0);
		specularColor = new RGBColor(0.0, 0.0, 0.0);
		transparentColor = new RGBColor(0.0, 0.0, 0.0);
	}

	/** Copy the diffuse colour into spec.diffuse. */
	public void getAverageSpec(TextureSpec spec, double time, Object param)
	{
		// Copies the three channels into spec.diffuse instead of handing over diffuseColor itself.
		// Time and param play no part, since nothing varies over the surface.
		spec.diffuse.setRGB(diffuseColor.getRed(), diffuseColor.getGreen(), diffuseColor.getBlue());
	}

	/** Return a mapping of this texture onto an object. */
	public TextureMapping getDefaultMapping(Object3D obj)
	{
		return new TextureMapping(obj, this);
	}
}
