/*
 * Ties one object to one texture. Both references are final, so a mapping never switches its
 * object or texture after construction.
 */
package brinetro.texture;

import brinetro.object.Object3D;

/**
 * Describes how a texture is applied to an object.
 */
public class TextureMapping
{
	private final Object3D object;
	private final Texture texture;

	/** The constructor
     @param	obj	The object the texture is applied to
     @param	tex	The texture
     */
	public TextureMapping(Object3D obj, Texture tex)
	{
		object = obj;
		texture = tex;
	}

	/** Get the object the texture is applied to. */
	public Object3D getObject()
	{
		return object;
	}

	/** Get the texture. */
	public Texture getTexture()
	{
		return texture;
	}
}
