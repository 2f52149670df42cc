/*
 * Makes a smoothed copy of a selected curve: when the first selected object is a Curve, the curve
 * is subdivided four times and the result is added to the scene with a copy of the original's
 * coordinates and its name. The addition is recorded in a new undo record, which is then
 * registered on the window.
 */
package brinetro;

import brinetro.math.BoundingBox;
import brinetro.math.CoordinateSystem;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.util.Vector;

public class ContourTrace {
  private ADSWindow window;

//-------------------------------------------------------------------
public ContourTrace(ADSWindow window) {
  this.window = window;
}

//-------------------------------------------------------------------
public void trace() {

  System.out.println("Contour Trace ");

  int[] selection = window.getSelectedIndices();
  Vector<ObjectInfo> objects = window.getScene().getObjects();
  ObjectInfo selectedInfo = null;

  // Only the first selected index is used, and an empty scene or selection leaves selectedInfo
  // null, so nothing is added.
  if (objects.size() > 0 && selection.length > 0) {
    selectedInfo = objects.elementAt(selection[0]);
  }

  if (selectedInfo != null &&
      selectedInfo.getObject() instanceof Curve) {
    BoundingBox selectedBounds = selectedInfo.getTranslatedBounds();
    selectedBounds.getCenter();

    Curve curve = (Curve)selectedInfo.getObject();
    curve.getVertexPositions();

    CoordinateSystem curveCs = selectedInfo.getCoords();
    curveCs.duplicate().fromLocal();

    // Each subdivideCurve call works on the previous result, so the chain refines the curve four
    // times.
    Curve traced = curve.subdivideCurve().subdivideCurve().subdivideCurve().subdivideCurve();
    // The record is filled by addObject and only then handed to the window.
    UndoRecord undo = new UndoRecord(window, false);
    window.addObject(new ObjectInfo(traced, curveCs.duplicate(), selectedInfo.getName()), undo);
    window.setUndoRecord(undo);

  }
}


}
