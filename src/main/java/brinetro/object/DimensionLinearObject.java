/*
 * Holds a measured segment between two scene objects named by id, writes and reads its fields in
 * one fixed order, and finds each end's world target by looking the object up in the bound
 * window's scene. The connect-mode setters turn that world target into this node's local frame.
 * Until both the window and the node are bound, they only record the mode and leave the points as
 * they were. The getTranslated methods go the other way, mapping the stored local points to world
 * space through the node passed in.
 */
package brinetro.object;

import brinetro.ADSWindow;
import brinetro.math.BoundingBox;
import brinetro.math.Vec3;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A linear dimension between two connected objects A and B: a line from its A point to its B point,
 * each end attached to its object by a connect mode. It holds what the ConstraintSolver keeps true:
 * a target distance (negative = none), or x/y/z offsets of B from A in A's orientation (all 0 =
 * none), or an angle in degrees (negative = none), and whether A or B is anchored (fixed).
 *
 * The two points are local to the dimension's own node; the getTranslated* methods give them in
 * world coordinates. Looking up the connected objects needs the window and the node bound first
 * (setWindow, setObjectInfo).
 */
public class DimensionLinearObject extends Object3D
{
	/** The end sits at the centre of the connected object's world bounds. */
	public static final int CONNECT_CENTER = 0;
	/** The end sits at the connected object's origin. */
	public static final int CONNECT_ORIGIN = 1;

	/**
	 * The ids are only resolved later, through the scene's getObjectById in connectPoint; nothing
	 * checks that they exist when they are set.
	 */
	private int aConnectObjectId, bConnectObjectId;
	private int aConnectMode = CONNECT_CENTER, bConnectMode = CONNECT_CENTER;
	private boolean anchorA, anchorB;
	/**
	 * The defaults of -1 mean there is no distance and no angle constraint, and the x/y/z offsets
	 * start at 0, their unset value; the three-argument constructor overwrites targetDistance.
	 */
	private double targetDistance = -1.0, targetX, targetY, targetZ, angle = -1.0;
	private Vec3 aPoint = new Vec3(), bPoint = new Vec3();
	/**
	 * The window and info fields are neither serialised nor copied by duplicate, so a dimension
	 * that has been read or duplicated must be bound again before connectPoint can resolve
	 * anything.
	 */
	private ADSWindow window;
	private ObjectInfo info;

	/** A dimension from object A to object B (by id) with a target distance (negative = none). */
	public DimensionLinearObject(int aConnectObjectId, int bConnectObjectId, double targetDistance)
	{
		this.aConnectObjectId = aConnectObjectId;
		this.bConnectObjectId = bConnectObjectId;
		this.targetDistance = targetDistance;
	}

	/** Read a dimension written by writeToFile. */
	protected DimensionLinearObject(DataInputStream in) throws IOException
	{
		// super(in) consumes the common name and colour block first, and the reads below must stay
		// in exactly the order writeData uses.
		super(in);
		aConnectObjectId = in.readInt();
		bConnectObjectId = in.readInt();
		aConnectMode = in.readInt();
		bConnectMode = in.readInt();
		anchorA = in.readBoolean();
		anchorB = in.readBoolean();
		targetDistance = in.readDouble();
		targetX = in.readDouble();
		targetY = in.readDouble();
		targetZ = in.readDouble();
		angle = in.readDouble();
		aPoint = new Vec3(in);
		bPoint = new Vec3(in);
	}

	/**
	 * The write order mirrors the stream constructor field for field; a new field must go in at
	 * the same position in both, or every later field is misread.
	 */
	@Override
	protected void writeData(DataOutputStream out) throws IOException
	{
		out.writeInt(aConnectObjectId);
		out.writeInt(bConnectObjectId);
		out.writeInt(aConnectMode);
		out.writeInt(bConnectMode);
		out.writeBoolean(anchorA);
		out.writeBoolean(anchorB);
		out.writeDouble(targetDistance);
		out.writeDouble(targetX);
		out.writeDouble(targetY);
		out.writeDouble(targetZ);
		out.writeDouble(angle);
		aPoint.writeToFile(out);
		bPoint.writeToFile(out);
	}

	@Override
	public Object3D duplicate()
	{
		// The bound window and node are not carried over, and the points are copied into new
		// vectors so that editing the copy never moves the original.
		DimensionLinearObject d = new DimensionLinearObject(aConnectObjectId, bConnectObjectId, targetDistance);
		d.aConnectMode = aConnectMode;
		d.bConnectMode = bConnectMode;
		d.anchorA = anchorA;
		d.anchorB = anchorB;
		d.targetX = targetX;
		d.targetY = targetY;
		d.targetZ = targetZ;
		d.angle = angle;
		d.aPoint = new Vec3(aPoint);
		d.bPoint = new Vec3(bPoint);
		d.copyCommon(this);
		return d;
	}

	@Override
	public BoundingBox getBounds()
	{
		// The bounds cover only the two stored local points, so a dimension whose points coincide
		// gives a box of zero size.
		return boundsOf(new Vec3[] {aPoint, bPoint});
	}

	/** The A and B points, local, as new vectors. */
	public Vec3[] getPoints()
	{
		return new Vec3[] {new Vec3(aPoint), new Vec3(bPoint)};
	}

	/** Bind the window whose scene holds the connected objects (may be null). */
	public void setWindow(ADSWindow window)
	{
		this.window = window;
	}

	/** Bind the dimension's own node. */
	public void setObjectInfo(ObjectInfo info)
	{
		this.info = info;
	}

	/** Current distance between the A and B points. */
	public double getPointDistance()
	{
		// The distance is measured between the stored local points, not between the current
		// targets on the connected objects.
		return aPoint.distance(bPoint);
	}

	public boolean isAnchorToConnectedA()
	{
		return anchorA;
	}

	public void setAnchorToConnectedA(boolean anchor)
	{
		anchorA = anchor;
	}

	public boolean isAnchorToConnectedB()
	{
		return anchorB;
	}

	/** Wanted distance; negative = no distance constraint. */
	public double getTargetDistance()
	{
		return targetDistance;
	}

	/** Wanted X offset of one end from the other, in that object's orientation; 0 = unset. */
	public double getTargetXDistance()
	{
		return targetX;
	}

	public double getTargetYDistance()
	{
		return targetY;
	}

	public double getTargetZDistance()
	{
		return targetZ;
	}

	/** Wanted angle in degrees; negative = none. */
	public double getAngle()
	{
		return angle;
	}

	public void setAngle(double degrees)
	{
		angle = degrees;
	}

	public int getAConnectObjectId()
	{
		return aConnectObjectId;
	}

	public int getBConnectObjectId()
	{
		return bConnectObjectId;
	}

	/** Where end A belongs on its connected object, world; null when it cannot be found. */
	public Vec3 getTargetAPoint(ObjectInfo self)
	{
		// The result comes from the bound window's scene, and it is null when no window is bound
		// or the id is not in the scene.
		return connectPoint(aConnectObjectId, aConnectMode);
	}

	public Vec3 getTargetBPoint(ObjectInfo self)
	{
		return connectPoint(bConnectObjectId, bConnectMode);
	}

	/** End A now, world, as a new vector. */
	public Vec3 getTranslatedAPoint(ObjectInfo self)
	{
		// The fromLocal matrix maps the stored local point into world space; it is the inverse of
		// the toLocal step used in setAConnectMode.
		return self.getCoords().fromLocal().times(aPoint);
	}

	public Vec3 getTranslatedBPoint(ObjectInfo self)
	{
		return self.getCoords().fromLocal().times(bPoint);
	}

	/** Unit direction, world, from the B point toward the A point. */
	public Vec3 getTranslatedDimensionNormal(ObjectInfo self)
	{
		// The direction is taken as A minus B, so it points from B toward A.
		return getTranslatedAPoint(self).minus(getTranslatedBPoint(self)).getNormal();
	}

	public int getAConnectMode()
	{
		return aConnectMode;
	}

	/** Set how end A is attached and move it onto its connected object. */
	public void setAConnectMode(int mode)
	{
		// The mode is stored before the lookup and is kept even when the lookup fails; aPoint then
		// stays where it was until a later call can resolve it.
		aConnectMode = mode;
		Vec3 p = connectPoint(aConnectObjectId, mode);
		// toLocal brings the world target into this node's frame, so that getTranslatedAPoint
		// later returns that same world point.
		if (p != null && info != null)
			aPoint = info.getCoords().toLocal().times(p);
	}

	public int getBConnectMode()
	{
		return bConnectMode;
	}

	public void setBConnectMode(int mode)
	{
		// Same steps as setAConnectMode, applied to end B: the mode is kept, and bPoint moves only
		// when both the target and the node are available.
		bConnectMode = mode;
		Vec3 p = connectPoint(bConnectObjectId, mode);
		if (p != null && info != null)
			bPoint = info.getCoords().toLocal().times(p);
	}

	/** The dimension keeps no display mesh: the view draws its line from the points. */
	public void clearCachedMesh()
	{
	}

	private Vec3 connectPoint(int id, int mode)
	{
		// A missing window or an id not in the scene both give null; the setters in this class
		// then leave the point unchanged.
		if (window == null)
			return null;
		ObjectInfo target = window.getScene().getObjectById(id);
		if (target == null)
			return null;
		// Only CONNECT_ORIGIN is tested here, so any other mode value (for example 5) falls
		// through and behaves like CONNECT_CENTER.
		if (mode == CONNECT_ORIGIN)
			return target.getCoords().getOrigin();
		// The centre is that of the world axis-aligned box around the object's transformed local
		// bounds, as built by getTranslatedBounds.
		return target.getTranslatedBounds().getCenter();
	}
}
