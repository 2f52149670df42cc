/*
 * Fixed unit settings: every getter returns a constant and the window argument is not kept. All
 * factors are 1, so code that multiplies by them, such as TubeNesting's scene-to-export scale,
 * leaves values in scene units times Scene.getScale().
 */
package brinetro;

/**
 * The unit settings of a window: the scene unit and the unit exports are written in. The program
 * models in inches and exports in inches; no other unit is offered yet.
 */
public class ScaleSettings
{
	public ScaleSettings(ADSWindow window)
	{
	}

	/** Symbol written after values in export headers. */
	public String getSymbol()
	{
		return "\"";
	}

	/** Name of the scene unit. */
	public String getLabel()
	{
		return "Inches";
	}

	/** Name of the export unit. */
	public String getExportLabel()
	{
		return "Inches";
	}

	/** Scene units per inch. */
	public double getInchScaleValue()
	{
		return 1.0;
	}

	/** Export units per inch. */
	public double getExportInchScaleValue()
	{
		return 1.0;
	}

	/** Factor from scene units to export units. */
	public double getExportScaleValue()
	{
		return 1.0;
	}
}
