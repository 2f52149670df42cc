/*
 * Carries the canvas whose camera changed. getWidget returns that same canvas, fixed at
 * construction.
 */
package brinetro.view;

import brinetro.ViewerCanvas;

/**
 * Dispatched by a ViewerCanvas when its camera changes.
 */
public class ViewChangedEvent
{
	private final ViewerCanvas view;

	public ViewChangedEvent(ViewerCanvas view)
	{
		this.view = view;
	}

	public ViewerCanvas getWidget()
	{
		return view;
	}
}
