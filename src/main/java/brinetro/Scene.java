/*
 * Holds the document's objects, selection, textures and file identity, and reads and writes them
 * in the binary layout described below. Reading creates every ObjectInfo first, keyed by id, and
 * links parents in a second pass, so a child may come before its parent in the file. The selection
 * is kept twice, as indices into the flat list and as each object's selected flag; setSelection
 * and removeObject keep both in step. The mutators and write are synchronized on the scene, and
 * readers here iterate over toArray snapshots of the Vector.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.Object3D;
import brinetro.object.ObjectInfo;
import brinetro.object.ObjectType;
import brinetro.texture.Texture;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * The document: a flat list of every ObjectInfo (children included), the selection (indices into
 * that list), textures, file name and folder, and the unit scale.
 *
 * File (.ads): DataOutputStream binary. Header "brinetro-scene" (UTF), version (int), scale
 * (double), object count (int), then per object in list order: id, name, parent id (-1 = none),
 * position among the parent's children, visible, childrenHiddenWhenHidden, physical material id,
 * type (enum name), group, coordinates, a flag and the object (Object3D.writeToFile).
 */
public class Scene
{
	/**
	 * Must be the first UTF string of every file; read refuses any other header before reading
	 * further.
	 */
	private static final String MAGIC = "brinetro-scene";
	/**
	 * Only this exact number is accepted on read; any other version, lower or higher, gives an
	 * IOException.
	 */
	private static final int VERSION = 1;

	/**
	 * Every node, parent or child, has one entry here in file order; the tree links live in
	 * ObjectInfo. The selection holds indices into this list, so removing an element shifts every
	 * later index.
	 */
	private final Vector<ObjectInfo> objects = new Vector<ObjectInfo>();
	private final Vector<Texture> textures = new Vector<Texture>();
	/**
	 * Indices into objects, without repeats once set by setSelection; each listed object also has
	 * its selected flag set.
	 */
	private int[] selection = new int[0];
	/**
	 * Stays 1.0 for a new scene; reading a file takes the stored value.
	 */
	private double scale = 1.0;
	/**
	 * Name and directory are both null until a file is read or written; Reload treats null in
	 * either as not yet saved.
	 */
	private String name;
	private String directory;

	/** An empty, unsaved scene. */
	public Scene()
	{
	}

	/** Read a scene file; the name becomes the file name and the directory its folder. */
	public Scene(File file) throws IOException
	{
		// setFile runs only after read returns, so a scene never takes the name of a file it
		// failed to read; try-with-resources closes the stream on both paths.
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file))))
		{
			read(in);
		}
		setFile(file);
	}

	/**
	 * First pass: build each node and remember its parent id and child position; second pass: link
	 * the children. Field order must match write exactly, as the format has no tags or lengths.
	 */
	private void read(DataInputStream in) throws IOException
	{
		if (!MAGIC.equals(in.readUTF()))
			throw new IOException("Not a brinetro scene file");
		int version = in.readInt();
		if (version != VERSION)
			throw new IOException("Unsupported scene file version " + version);
		scale = in.readDouble();
		int count = in.readInt();
		// A negative count would otherwise fail at the array allocation with
		// NegativeArraySizeException; this check turns it into a format error.
		if (count < 0)
			throw new IOException("Bad object count " + count);
		HashMap<Integer, ObjectInfo> byId = new HashMap<Integer, ObjectInfo>();
		int[] parentId = new int[count];
		int[] childPos = new int[count];
		for (int i = 0; i < count; i++)
		{
			int id = in.readInt();
			String objName = in.readUTF();
			parentId[i] = in.readInt();
			childPos[i] = in.readInt();
			boolean visible = in.readBoolean();
			boolean childrenHidden = in.readBoolean();
			int material = in.readInt();
			String typeName = in.readUTF();
			String group = in.readUTF();
			CoordinateSystem coords = new CoordinateSystem(in);
			// The flag says whether a geometry follows; false means no payload and a null object.
			Object3D obj = (in.readBoolean() ? Object3D.readFromFile(in) : null);
			ObjectInfo info = new ObjectInfo(obj, coords, objName, id);
			info.setVisible(visible);
			info.setChildrenHiddenWhenHidden(childrenHidden);
			info.setPhysicalMaterialId(material);
			try
			{
				// valueOf throws IllegalArgumentException for an unknown name; it is turned into
				// an IOException so callers catch a single exception type.
				info.setType(ObjectType.valueOf(typeName));
			}
			catch (IllegalArgumentException ex)
			{
				throw new IOException("Unknown object type " + typeName);
			}
			info.setGroup(group);
			// Textures are collected from the geometries; a texture shared by several objects is
			// added once per object.
			if (obj != null && obj.getTexture() != null)
				textures.addElement(obj.getTexture());
			objects.addElement(info);
			// With repeated ids the later entry replaces the earlier one, so children then link to
			// the later node.
			byId.put(id, info);
		}
		// Link children in the order of their position within the parent.
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < count; i++)
			order.add(i);
		// List.sort is stable, so equal positions keep file order; the sort is global, which is
		// enough because positions only matter among one parent's children.
		order.sort((a, b) -> Integer.compare(childPos[a], childPos[b]));
		for (int i : order)
		{
			if (parentId[i] < 0)
				continue;
			ObjectInfo parent = byId.get(parentId[i]);
			if (parent == null)
				throw new IOException("Missing parent " + parentId[i]);
			// Children reach addChild in ascending stored position with Integer.MAX_VALUE as the
			// position, which rebuilds each parent's order; for example children stored with
			// positions 2, 0, 1 are linked in the order 0, 1, 2.
			parent.addChild(objects.elementAt(i), Integer.MAX_VALUE);
		}
	}

	/** Write the scene to a file; the name becomes the file name and the directory its folder. */
	public void writeToFile(File file) throws IOException
	{
		// As with reading, the name and directory change only after the whole file has been
		// written without an exception.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file))))
		{
			write(out);
		}
		setFile(file);
	}

	/**
	 * Synchronized with the mutators, and working on one snapshot, so the count written always
	 * matches the entries that follow.
	 */
	private synchronized void write(DataOutputStream out) throws IOException
	{
		ObjectInfo[] list = objects.toArray(new ObjectInfo[0]);
		out.writeUTF(MAGIC);
		out.writeInt(VERSION);
		out.writeDouble(scale);
		out.writeInt(list.length);
		for (ObjectInfo info : list)
		{
			ObjectInfo parent = info.getParent();
			// Top-level objects store 0; a child stores its index in getChildren, which read uses
			// to restore sibling order.
			int pos = 0;
			if (parent != null)
			{
				ObjectInfo[] siblings = parent.getChildren();
				for (int j = 0; j < siblings.length; j++)
					if (siblings[j] == info)
						pos = j;
			}
			out.writeInt(info.getId());
			out.writeUTF(info.getName());
			// Read treats any negative parent id as top level, so ids must not be negative for a
			// parent link to survive a save.
			out.writeInt(parent == null ? -1 : parent.getId());
			out.writeInt(pos);
			out.writeBoolean(info.isVisible());
			out.writeBoolean(info.isChildrenHiddenWhenHidden());
			out.writeInt(info.getPhysicalMaterialId());
			out.writeUTF(info.getType().name());
			out.writeUTF(info.getGroup());
			info.getCoords().writeToFile(out);
			Object3D obj = info.getObject();
			out.writeBoolean(obj != null);
			if (obj != null)
				obj.writeToFile(out);
		}
	}

	private void setFile(File file)
	{
		name = file.getName();
		// getAbsoluteFile makes a bare relative name still yield a folder; getParent of a plain
		// name would be null.
		directory = file.getAbsoluteFile().getParent();
	}

	/** The live, thread-safe flat list of every object, children included. */
	public Vector<ObjectInfo> getObjects()
	{
		return objects;
	}

	/** The object at an index of getObjects(). */
	public ObjectInfo getObject(int index)
	{
		// elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
		return objects.elementAt(index);
	}

	/** The object with that id, or null. */
	public ObjectInfo getObjectById(int id)
	{
		// Linear scan over a snapshot; with repeated ids the first in list order is returned.
		for (ObjectInfo info : objects.toArray(new ObjectInfo[0]))
			if (info.getId() == id)
				return info;
		return null;
	}

	/** Index of the object in getObjects(), or -1. */
	public int indexOf(ObjectInfo info)
	{
		return objects.indexOf(info);
	}

	/** Append this one node (not its children); the undo record (may be null) gets its removal. */
	public synchronized void addObject(ObjectInfo info, UndoRecord undo)
	{
		// Only this node is appended; its children need their own calls. The undo step goes
		// through removeObject, so it also removes whatever descendants the node has by then.
		objects.addElement(info);
		if (undo != null)
			undo.addUndo(() -> removeObject(info));
	}

	/** Wrap the geometry in a new node (new id) and append it. */
	public void addObject(Object3D obj, CoordinateSystem coords, String name, UndoRecord undo)
	{
		addObject(new ObjectInfo(obj, coords, name), undo);
	}

	/**
	 * Remove an object and its descendants from the list, unlink it from its parent and renumber the
	 * selection.
	 */
	public synchronized void removeObject(ObjectInfo info)
	{
		// Selected nodes are captured before removal, because the stored indices go stale once
		// elements shift. Example: selection {1, 3}, removing the object at 0 moves those two to 0
		// and 2, giving selection {0, 2}.
		ObjectInfo[] selected = selectedObjects();
		Vector<ObjectInfo> removed = info.getDescendantChildren(info);
		// The node itself goes first so that it, too, is taken out of the list and deselected.
		removed.insertElementAt(info, 0);
		for (ObjectInfo r : removed)
		{
			objects.removeElement(r);
			// Cleared so that a node added back later, for instance by undo, does not come back
			// marked as selected.
			r.selected = false;
		}
		// Only the link from the parent is cut; the descendants stay attached beneath info.
		if (info.getParent() != null)
			info.getParent().removeChild(info);
		ArrayList<Integer> kept = new ArrayList<Integer>();
		for (ObjectInfo s : selected)
		{
			int index = objects.indexOf(s);
			if (index >= 0)
				kept.add(index);
		}
		int[] sel = new int[kept.size()];
		for (int i = 0; i < sel.length; i++)
			sel[i] = kept.get(i);
		selection = sel;
	}

	private ObjectInfo[] selectedObjects()
	{
		// Relies on every stored index being in range; elementAt throws otherwise.
		ObjectInfo[] sel = new ObjectInfo[selection.length];
		for (int i = 0; i < sel.length; i++)
			sel[i] = objects.elementAt(selection[i]);
		return sel;
	}

	/** The selected indices into getObjects() (a copy). */
	public synchronized int[] getSelection()
	{
		return selection.clone();
	}

	/** Replace the selection (out-of-range and repeated indices are dropped; order kept). */
	public synchronized void setSelection(int[] sel)
	{
		// All flags are cleared first so the flag can then detect repeats in sel. Example with six
		// objects: {2, 5, 2, -1, 9} becomes {2, 5}.
		for (ObjectInfo info : objects)
			info.selected = false;
		int[] valid = new int[sel.length];
		int n = 0;
		for (int index : sel)
		{
			if (index < 0 || index >= objects.size() || objects.elementAt(index).selected)
				continue;
			objects.elementAt(index).selected = true;
			valid[n++] = index;
		}
		selection = java.util.Arrays.copyOf(valid, n);
	}

	/** Add a texture to the scene's texture list. */
	public void addTexture(Texture tex)
	{
		textures.addElement(tex);
	}

	/** Scene unit scale. */
	public double getScale()
	{
		return scale;
	}

	/** The file name with ".ads", null while unsaved. */
	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/** The folder holding the scene file (no trailing separator), null while unsaved. */
	public String getDirectory()
	{
		return directory;
	}

	public void setDirectory(String directory)
	{
		this.directory = directory;
	}

	/** The value rounded to at most 3 decimals, no trailing zeros, '.' as separator. */
	public String roundThree(double value)
	{
		// Locale.ROOT fixes '.' as separator whatever the default locale is; "0.###" gives 1.23456
		// as "1.235" and 2.5 as "2.5". A small negative such as -0.0001 formats as "-0", which
		// becomes "0".
		String text = new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.ROOT)).format(value);
		return ("-0".equals(text) ? "0" : text);
	}

	/** Polar angle of (a, b) in degrees in [0, 360). */
	public double getAngle(double a, double b)
	{
		// atan2 gives (-180, 180]; negatives move up by 360, so (0, -1) gives -90 and then 270.
		double angle = Math.toDegrees(Math.atan2(b, a));
		if (angle < 0)
			angle += 360.0;
		// Adding 360 to a tiny negative angle can round to exactly 360.0; mapping that to 0 keeps
		// the range half-open.
		return (angle >= 360.0 ? 0.0 : angle);
	}
}
