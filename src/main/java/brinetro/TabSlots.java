/*
 * For each selected plain curve, divides the world-space outline into 2 × TABS equal-length
 * sections, raises every even section outward by half a section width, and adds one closed slot
 * curve per raised section plus one Tabs curve for the whole outline. Lengths along the outline
 * are prefix sums in at, which pointAt uses to find section ends; the outward side comes from the
 * outline's Newell normal. Every curve added goes into one UndoRecord handed to TubeNotch.finish,
 * which records it only when something was added.
 */
package brinetro;

import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.MirrorPlaneObject;
import brinetro.object.ObjectInfo;

import java.util.Vector;

/**
 * Tabs and slots along a cut outline, so that two parts key together. The outline is split into
 * equal sections; the Tabs curve is the outline with every other section stepped outward (the
 * part the outline bounds keeps a tab there), and each Slot curve is the outline of one tab, to
 * be cut in the part it keys into. On a notch of a tube the new points are put back on the tube's
 * surface, and the new curves go beside the outline under the same parent.
 */
public class TabSlots {

    /** Tabs along each outline. */
    static final int TABS = 4;

    public static void addTabsToNotch(ADSWindow window) {
        UndoRecord undo = new UndoRecord(window, false);
        int added = 0;
        for (ObjectInfo info : window.getSelectedObjects()) {
            if (!(info.getObject() instanceof Curve) || info.getObject() instanceof ArcObject || info.getObject() instanceof MirrorPlaneObject)
                continue;
            Curve curve = (Curve) info.getObject();
            Mat4 toWorld = new LayoutModeling().getCoords(info).duplicate().fromLocal();
            Vec3[] pts = curve.getVertexPositions();
            for (int i = 0; i < pts.length; i++)
                pts[i] = toWorld.times(pts[i]);
            // An open curve with n points has n - 1 segments and a closed one n, the last wrapping
            // to the first; one open point gives none, and a closed single point fails the length
            // check below.
            int segments = (curve.isClosed() ? pts.length : pts.length - 1);
            if (segments < 1)
                continue;
            double[] at = new double[segments + 1];
            for (int k = 0; k < segments; k++)
                at[k + 1] = at[k] + pts[k].distance(pts[(k + 1) % pts.length]);
            double length = at[segments];
            if (length <= 0)
                continue;

            // Newell's normal of the outline; the outward side of a tangent t is t x normal.
            Vec3 normal = new Vec3();
            for (int k = 0; k < pts.length; k++) {
                Vec3 a = pts[k], b = pts[(k + 1) % pts.length];
                // For a counter-clockwise loop in the xy plane the sum points along +z; along its
                // bottom edge the tangent is +x and +x cross +z is -y, away from the enclosed
                // area.
                normal.add(new Vec3((a.y - b.y) * (a.z + b.z), (a.z - b.z) * (a.x + b.x), (a.x - b.x) * (a.y + b.y)));
            }
            // A straight or degenerate outline has an almost zero normal; the threshold scales
            // with length squared because the Newell sum grows with area. Then a direction
            // perpendicular to the first segment is used.
            if (normal.length() < 1e-12 * length * length)
                normal = TubeNotch.frame(pts[1].minus(pts[0]).getNormal())[0];
            normal.normalize();
            ObjectInfo parent = info.getParent();
            TubeNotch.Tube tube = (parent != null && parent.getObject() instanceof ArcObject ? new TubeNotch.Tube(parent) : null);

            // Example: length 80 and TABS 4 give width 10 and depth 5, with sections [0,10],
            // [10,20] and so on; sections 0, 2, 4 and 6 are raised.
            double width = length / (2 * TABS), depth = width / 2;
            Vector<Vec3> tabs = new Vector<Vec3>();
            for (int j = 0; j < 2 * TABS; j++) {
                Vector<Vec3> section = new Vector<Vec3>();
                section.addElement(pointAt(pts, at, j * width));
                // Vertices strictly inside the section are added between its two end points, so
                // corners of the outline are kept.
                for (int k = 0; k < segments; k++)
                    if (at[k] > j * width && at[k] < (j + 1) * width)
                        section.addElement(pts[k]);
                section.addElement(pointAt(pts, at, (j + 1) * width));
                // Odd sections go into the Tabs curve unchanged.
                if (j % 2 == 1) {
                    for (Vec3 p : section)
                        addPoint(tabs, p);
                    continue;
                }
                Vector<Vec3> raised = new Vector<Vec3>();
                for (int i = 0; i < section.size(); i++) {
                    // Central difference inside the section, one-sided at its two ends.
                    Vec3 tangent = section.elementAt(Math.min(i + 1, section.size() - 1)).minus(section.elementAt(Math.max(i - 1, 0)));
                    Vec3 q = section.elementAt(i).plus(tangent.cross(normal).getNormal().times(depth));
                    if (tube != null) {
                        Vec3 c = tube.nearest(q);
                        // On a tube the raised point is pushed to exactly one radius from its
                        // nearest centreline point, putting it back on the surface.
                        q = c.plus(q.minus(c).getNormal().times(tube.radius));
                    }
                    raised.addElement(q);
                }
                // The section forward and then the raised points backward make a closed loop
                // around the tab.
                Vector<Vec3> slot = new Vector<Vec3>(section);
                for (int i = raised.size() - 1; i >= 0; i--)
                    slot.addElement(raised.elementAt(i));
                TubeNotch.addCurve(window, parent, slot, true, info.getName() + " Slot " + (j / 2 + 1), undo);
                added++;
                // The start and end of the section stay on the outline, so the Tabs curve steps
                // out to the raised points and back.
                addPoint(tabs, section.firstElement());
                for (Vec3 p : raised)
                    addPoint(tabs, p);
                addPoint(tabs, section.lastElement());
            }
            // On a closed outline the last section ends where the first begins, so the repeated
            // point is dropped before the curve closes itself.
            if (curve.isClosed() && tabs.lastElement().distance(tabs.firstElement()) < 1e-9)
                tabs.removeElementAt(tabs.size() - 1);
            TubeNotch.addCurve(window, parent, tabs, curve.isClosed(), info.getName() + " Tabs", undo);
            added++;
        }
        TubeNotch.finish(window, undo, added, "Select a curve (not a tube) to add tabs and slots to.");
    }

    /** The point at length s along the outline (at = the vertices' lengths along it). */
    static Vec3 pointAt(Vec3[] pts, double[] at, double s) {
        // Finds the segment that holds s, stopping at the last one; e.g. at {0, 4, 7} and s = 5
        // give k = 1 and the point a third of the way from pts[1] to pts[2]. An s a little past
        // the end from rounding extrapolates along the last segment.
        int k = 0;
        while (k + 2 < at.length && s > at[k + 1])
            k++;
        double span = at[k + 1] - at[k];
        Vec3 a = pts[k], b = pts[(k + 1) % pts.length];
        return a.plus(b.minus(a).times(span > 0 ? (s - at[k]) / span : 0));
    }

    static void addPoint(Vector<Vec3> points, Vec3 p) {
        // A point within 1e-9 of the previous one is dropped, so the end shared by neighbouring
        // sections is not repeated.
        if (points.isEmpty() || points.lastElement().distance(p) > 1e-9)
            points.addElement(p);
    }
}
