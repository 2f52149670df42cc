/*
 * Abstract base for lights that adds no data of its own; its stream constructor reads only the
 * common name and colour block.
 */
package brinetro.object;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A light source.
 */
public abstract class Light extends Object3D
{
	protected Light()
	{
	}

	/** Read the data every object holds (see Object3D.writeToFile). */
	protected Light(DataInputStream in) throws IOException
	{
		super(in);
	}
}
