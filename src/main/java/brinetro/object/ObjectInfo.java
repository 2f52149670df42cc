/*
 * A scene node that ties geometry to a world placement, a unique id and tree links, plus flags for
 * display, grouping and CNC ordering. Ids come from one static counter that is raised past any
 * explicit id, so new ids never repeat one already issued or read in the same run. The tree is
 * kept as a parent pointer on each node plus a child Vector. addChild and removeChild update both
 * sides, while setParent sets only the pointer. Bounds queries run from the geometry's local
 * bounds, through the node's coordinate system, to a world box.
 */
package brinetro.object;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.texture.Texture;
import brinetro.texture.TextureMapping;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A scene node: geometry, absolute world placement, name, id, flags and tree links.
 * The natural order is the CNC cutting order (getCncPolyOrder()).
 */
public class ObjectInfo implements Comparable<ObjectInfo>
{
	/**
	 * A single static counter is shared by every node in the JVM, across all scenes.
	 */
	private static final AtomicInteger nextId = new AtomicInteger(1);

	/** Display name, the same value as getName(). */
	public String name;
	/** True while the node is selected; kept in step with the scene's selection. */
	public boolean selected;

	private Object3D object;
	private CoordinateSystem coords;
	private final int id;
	private boolean visible = true;
	private boolean childrenHiddenWhenHidden;
	private int physicalMaterialId = -1;
	private ObjectType type = ObjectType.NORMAL;
	private String group = "";
	private ObjectInfo parent;
	/**
	 * Vector synchronises each single call; addChild also locks it so that clamping the position
	 * and inserting happen as one step.
	 */
	private final Vector<ObjectInfo> children = new Vector<ObjectInfo>();
	private int cncPolyOrder;
	private int defaultPolyOrder;
	private int cncPointOffset;
	private boolean layoutView;
	private boolean replicateEnabled = true;

	/** A new node with a new unique id; the placement is copied. */
	public ObjectInfo(Object3D obj, CoordinateSystem coords, String name)
	{
		// getAndIncrement hands out the current value, so the first node created in a run gets id
		// 1.
		this(obj, coords, name, nextId.getAndIncrement());
	}

	/** A node with a given id (read from a file); later new ids are larger than it. */
	public ObjectInfo(Object3D obj, CoordinateSystem coords, String name, int id)
	{
		this.id = id;
		// Taking the max means that reading id 50 raises the counter to at least 51, while a
		// smaller id leaves it alone.
		nextId.accumulateAndGet(id + 1, Math::max);
		object = obj;
		// The coordinates are copied so that later edits by the caller do not move the node; null
		// gives a new default CoordinateSystem.
		this.coords = (coords == null ? new CoordinateSystem() : coords.duplicate());
		this.name = (name == null ? "" : name);
	}

	/** A copy with the same id, name, flags, material id, a copy of the placement and of the geometry.
	    The parent link is kept (one way); children are not copied. */
	public ObjectInfo duplicate()
	{
		// Passing the same id means the original and the copy share an id; the counter does not
		// change, because that id was already accounted for.
		ObjectInfo info = new ObjectInfo(object == null ? null : object.duplicate(), coords, name, id);
		info.visible = visible;
		info.childrenHiddenWhenHidden = childrenHiddenWhenHidden;
		info.physicalMaterialId = physicalMaterialId;
		info.type = type;
		info.group = group;
		// The copy points to the original's parent but is not in that parent's child list.
		info.parent = parent;
		info.cncPolyOrder = cncPolyOrder;
		info.defaultPolyOrder = defaultPolyOrder;
		info.cncPointOffset = cncPointOffset;
		info.layoutView = layoutView;
		info.replicateEnabled = replicateEnabled;
		return info;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = (name == null ? "" : name);
	}

	/** Unique, stable id within the scene. */
	public int getId()
	{
		return id;
	}

	/** The geometry (may be null). */
	public Object3D getObject()
	{
		return object;
	}

	public void setObject(Object3D obj)
	{
		object = obj;
	}

	/** The absolute world placement (the live one: duplicate it before editing). */
	public CoordinateSystem getCoords()
	{
		return coords;
	}

	public void setCoords(CoordinateSystem coords)
	{
		// The coordinates are stored as given, not duplicated as in the constructor, so the caller
		// and the node share the object.
		this.coords = coords;
	}

	public ObjectType getType()
	{
		return type;
	}

	public void setType(ObjectType type)
	{
		this.type = type;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	/** True when an ancestor is hidden. */
	public boolean isHiddenByParent()
	{
		// Every ancestor is checked, whatever its childrenHiddenWhenHidden flag says; this node's
		// own visible flag is not considered.
		for (ObjectInfo p = parent; p != null; p = p.parent)
			if (!p.visible)
				return true;
		return false;
	}

	/** Own flag: hiding this node also hides its children. */
	public boolean isChildrenHiddenWhenHidden()
	{
		return childrenHiddenWhenHidden;
	}

	public void setChildrenHiddenWhenHidden(boolean hidden)
	{
		childrenHiddenWhenHidden = hidden;
	}

	/** Tube material id; negative = none. */
	public int getPhysicalMaterialId()
	{
		return physicalMaterialId;
	}

	public void setPhysicalMaterialId(int id)
	{
		physicalMaterialId = id;
	}

	/** Group name; "" = none. */
	public String getGroup()
	{
		return group;
	}

	public void setGroup(String group)
	{
		this.group = (group == null ? "" : group);
	}

	/** The direct children as a new array (empty, never null). */
	public ObjectInfo[] getChildren()
	{
		return children.toArray(new ObjectInfo[0]);
	}

	/** The parent node, null at top level. */
	public ObjectInfo getParent()
	{
		return parent;
	}

	public void setParent(ObjectInfo parent)
	{
		this.parent = parent;
	}

	/** Insert a child at a position clamped to the child count, and set its parent. */
	public void addChild(ObjectInfo child, int position)
	{
		synchronized (children)
		{
			// The position is clamped to the list: with 4 children, -3 becomes 0 and 99 becomes 4
			// (append).
			int pos = Math.max(0, Math.min(position, children.size()));
			children.insertElementAt(child, pos);
		}
		// The parent is set outside the lock, and the child is not removed from any earlier
		// parent's list.
		child.parent = this;
	}

	/** Remove a direct child and clear its parent link. */
	public void removeChild(ObjectInfo child)
	{
		// The link is cleared only if it still points here, so a child already re-parented
		// elsewhere keeps its new parent.
		if (children.removeElement(child) && child.parent == this)
			child.parent = null;
	}

	/** A new Vector of all descendants of root (not root itself); depends only on the argument. */
	public Vector<ObjectInfo> getDescendantChildren(ObjectInfo root)
	{
		// The result is a depth-first preorder: each child is followed by its whole subtree before
		// the next sibling.
		Vector<ObjectInfo> result = new Vector<ObjectInfo>();
		if (root != null)
			addDescendants(root, result);
		return result;
	}

	private static void addDescendants(ObjectInfo node, Vector<ObjectInfo> result)
	{
		// getChildren returns a snapshot, so the walk uses the children as they were when each
		// node was reached.
		for (ObjectInfo child : node.getChildren())
		{
			result.addElement(child);
			addDescendants(child, result);
		}
	}

	/** Local bounds of the geometry (a zero box when there is none). */
	public BoundingBox getBounds()
	{
		if (object == null)
			return new BoundingBox(0, 0, 0, 0, 0, 0);
		return object.getBounds();
	}

	/** World bounds: the local bounds' corners placed by getCoords(). */
	public BoundingBox getTranslatedBounds()
	{
		BoundingBox b = getBounds();
		Mat4 m = coords.fromLocal();
		Vec3[] corners = new Vec3[8];
		for (int i = 0; i < 8; i++)
			corners[i] = m.times(new Vec3((i & 1) == 0 ? b.minx : b.maxx, (i & 2) == 0 ? b.miny : b.maxy, (i & 4) == 0 ? b.minz : b.maxz));
		return Object3D.boundsOf(corners);
	}

	/** Cutting order of this notch polygon. */
	public int getCncPolyOrder()
	{
		return cncPolyOrder;
	}

	public void setCncPolyOrder(int order)
	{
		cncPolyOrder = order;
	}

	public int getDefaultPolyOrder()
	{
		return defaultPolyOrder;
	}

	/** Index of the start point of the cut path. */
	public int getCncPointOffset()
	{
		return cncPointOffset;
	}

	/** True = use the layout placement, false = the modelling placement. */
	public void setLayoutView(boolean layout)
	{
		layoutView = layout;
	}

	/** Switch replication/mirroring of this node on or off. */
	public void setReplicateEnabled(boolean enabled)
	{
		replicateEnabled = enabled;
	}

	/** Drop this node's cached meshes. */
	public void clearCachedMeshes()
	{
		if (object != null)
			object.clearCachedMeshes();
	}

	/** Assign a texture to the geometry (the mapping is not kept). */
	public void setTexture(Texture tex, TextureMapping mapping)
	{
		// With no geometry this does nothing; the mapping argument is always ignored.
		if (object != null)
			object.setTexture(tex);
	}

	/** By CNC cutting order. */
	public int compareTo(ObjectInfo other)
	{
		// Only the cutting order is compared, so different nodes with the same order compare as 0,
		// and a stable sort keeps them in their existing relative order.
		return Integer.compare(cncPolyOrder, other.cncPolyOrder);
	}
}
