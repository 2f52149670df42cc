/*
 * Supplies the fixed 10-pixel padding that ComponentsDialog puts around its rows.
 */
package brinetro.ui;

/**
 * Shared layout values for dialogs.
 */
public class UIUtilities
{
	/** Return the standard padding around the content of a dialog, in pixels. */
	public static int getStandardDialogInsets()
	{
		return 10;
	}
}
