/*
 * A tree node without geometry whose only data is an action code; the code is written after the
 * common name and colour block and read back in the same order.
 */
package brinetro.object;

import brinetro.math.BoundingBox;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A grouping node without geometry. The children of a SUBTRACT folder are subtracted from the
 * folder's parent object.
 */
public class Folder extends Object3D
{
	/** Plain grouping. */
	public static final int NONE = 0;
	/** The children are subtracted from the folder's parent object. */
	public static final int SUBTRACT = 1;

	/**
	 * The action is not checked: any int is stored and written to the stream, although only NONE
	 * and SUBTRACT are named.
	 */
	private int action;

	/** A plain folder. */
	public Folder()
	{
		this(NONE);
	}

	/** A folder with an action (NONE or SUBTRACT). */
	public Folder(int action)
	{
		this.action = action;
	}

	/** Read a folder written by writeToFile. */
	protected Folder(DataInputStream in) throws IOException
	{
		super(in);
		action = in.readInt();
	}

	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		out.writeInt(action);
	}

	public int getAction()
	{
		return action;
	}

	@Override
	public BoundingBox getBounds()
	{
		// The result is a fixed zero box at the local origin, the same box boundsOf gives for an
		// empty point list.
		return new BoundingBox(0, 0, 0, 0, 0, 0);
	}

	@Override
	public Object3D duplicate()
	{
		// The copy keeps the action, and copyCommon carries over the name and the texture.
		Folder f = new Folder(action);
		f.copyCommon(this);
		return f;
	}
}
