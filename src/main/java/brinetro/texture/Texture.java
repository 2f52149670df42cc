/*
 * Common base for surface descriptions. Each subclass fills a caller's TextureSpec with its
 * average properties at a given time and parameters, and supplies a default TextureMapping for an
 * object. The name stays null until setName is called.
 */
package brinetro.texture;

import brinetro.object.Object3D;

/**
 * This is the base class of the textures (surface descriptions) that can be applied to objects.
 */
public abstract class Texture
{
	protected String name;

	/** Get the name of the texture, as shown in the texture list. */
	public String getName()
	{
		return name;
	}

	/** Set the name of the texture, as shown in the texture list. */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Fill in a TextureSpec with the average surface properties of this texture.
	 * @param spec	the spec to fill in (at least spec.diffuse is set)
	 * @param time	the current time
	 * @param param	texture parameters of the object, or null
	 */
	public abstract void getAverageSpec(TextureSpec spec, double time, Object param);

	/** Return the default mapping of this texture onto an object. */
	public abstract TextureMapping getDefaultMapping(Object3D obj);
}
