package brinetro.view;

import brinetro.ViewerCanvas;

import buoy.widget.Widget;

/**
 * A control shown on a viewer canvas's toolbar.
 */
public interface ViewerControl
{
	/** Build the control's widget for one canvas. */
	Widget createWidget(ViewerCanvas view);

	/** The control's display name. */
	String getName();
}
