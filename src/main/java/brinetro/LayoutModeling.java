/*
 * Answers layout questions for the export code with fixed values: every placement is the object's
 * modelling placement, every non-null object is enabled, and every notch has depth 0 and no
 * reversal.
 */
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
		// Null gets a new identity system, so callers never get a null placement back.
		if (info == null)
			return new CoordinateSystem();
		return info.getCoords();
	}

	/** Whether the object takes part in layout and export: no object is switched off in this program. */
	public boolean isObjectEnabled(ObjectInfo info)
	{
		return info != null;
	}

	/** Cut height of a notch polygon, scene units: 0, on the tube surface (no other depth is held). */
	public double getPolyDepth(ObjectInfo info)
	{
		return 0.0;
	}

	/** 1 when the cut path of the notch with that id runs reversed; no notch is marked, so 0. */
	public int getReverseOrder(String objectId)
	{
		return 0;
	}
}
