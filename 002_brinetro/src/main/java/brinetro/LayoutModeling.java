package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.object.ObjectInfo;

/**
 * The layout placement of objects (the arranged view used for fabrication) versus their modelling
 * placement. No separate layout placement is held yet, so the modelling placement is returned.
 */
public class LayoutModeling
{
	public LayoutModeling()
	{
	}

	/** Local-to-world placement of the object (the live one); an identity system for null. */
	public CoordinateSystem getCoords(ObjectInfo info)
	{
		if (info == null)
			return new CoordinateSystem();
		return info.getCoords();
	}
}
