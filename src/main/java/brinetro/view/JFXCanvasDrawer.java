/*
 * Keeps the canvas it was built for in a protected field that subclasses can use.
 */
package brinetro.view;

import brinetro.ViewerCanvas;

public class JFXCanvasDrawer
{
    protected ViewerCanvas view;
    
    public JFXCanvasDrawer(ViewerCanvas view)
    {
        this.view = view;
        test();
    }
    
    public void test()
    {
    }
    
}
