package brinetro.object;

/**
 * Kind tag of a scene node (ObjectInfo.getType()), compared with ==.
 */
public enum ObjectType
{
	/** An ordinary object. */
	NORMAL,
	/** A tube built as a pie-cut (segmented) tube: no radius springback, isPieCut in length queries. */
	PIE_CUT_TUBE
}
