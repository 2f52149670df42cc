/*
 * Builds notch curves by sampling lines parallel to a tube's axis around its circumference and
 * finding where each enters or leaves another tube. Tube holds an arc tube's world-space vertices
 * and centreline, so nearest and inside are point-to-polyline distance tests. notchIntersections
 * runs every straight of every other tube through crossingNotch, which finds the closest approach,
 * samples POINTS generators with insideRun and joins them with closedLoop; notchEnds samples from
 * a tube's own end instead. Both gather curves in one UndoRecord through addCurve and pass it to
 * finish, which TabSlots also uses.
 */
package brinetro;

import brinetro.math.CoordinateSystem;
import brinetro.math.Mat4;
import brinetro.math.Vec3;
import brinetro.object.ArcObject;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;

import java.util.Vector;

import javax.swing.JOptionPane;

/**
 * Notch curves for arc tubes: closed curves in world space on a tube's outer surface, added as
 * children of the tube for the G-code export to cut. Where another tube meets a straight of the
 * notched tube, that tube's straight is taken as a cylinder; the notched tube's surface includes
 * its bends.
 */
public class TubeNotch {

    /** Points on each notch curve. */
    static final int POINTS = 48;

    /** A tube's centreline in world space, bends drawn as arcs, and its outer radius. */
    static class Tube {
        ObjectInfo info;
        double radius;
        Vec3[] verts;
        /**
         * verts are the raw vertices, consecutive pairs being the straights; path is the
         * centreline from getPathPoints(radius / 1000), the only thing nearest searches.
         */
        Vec3[] path;

        Tube(ObjectInfo info) {
            this.info = info;
            ArcObject arc = (ArcObject) info.getObject();
            // Positions are read in the tube's local space and converted with this matrix below.
            Mat4 toWorld = new LayoutModeling().getCoords(info).duplicate().fromLocal();
            radius = arc.getTubeDiameter() / 2;
            verts = arc.getVertexPositions();
            path = arc.getPathPoints(radius / 1000);
            for (int i = 0; i < verts.length; i++)
                verts[i] = toWorld.times(verts[i]);
            for (int i = 0; i < path.length; i++)
                path[i] = toWorld.times(path[i]);
        }

        /** The centreline point nearest to p. */
        Vec3 nearest(Vec3 p) {
            // Starting at path[0] makes a one-point path still give an answer; strict less-than
            // keeps the earliest of equally near points.
            Vec3 best = path[0];
            for (int i = 1; i < path.length; i++) {
                Vec3 a = path[i - 1], ab = path[i].minus(a);
                double len2 = ab.dot(ab);
                double t = (len2 > 0 ? Math.max(0, Math.min(1, p.minus(a).dot(ab) / len2)) : 0);
                Vec3 q = a.plus(ab.times(t));
                if (q.distance(p) < best.distance(p))
                    best = q;
            }
            return best;
        }

        boolean inside(Vec3 p) {
            // Strict less-than counts a point on the surface as outside; surface bisects on this
            // boundary.
            return nearest(p).distance(p) < radius;
        }
    }

    /**
     * Notch Intersection: for each selected tube, one notch curve per straight of another visible
     * tube that crosses it away from its ends, where that tube's outer surface meets the selected
     * tube's surface (on the side where more of the other tube lies).
     */
    public static void notchIntersections(ADSWindow window) {
        Vector<Tube> selected = selectedTubes(window);
        if (selected.isEmpty()) {
            message(window, "Select a tube to notch.");
            return;
        }
        UndoRecord undo = new UndoRecord(window, false);
        int added = 0;
        for (Tube tube : selected) {
            for (Tube other : otherTubes(window, tube)) {
                // total is the other tube's length along its straights, and before the length
                // ahead of straight k; crossingNotch compares them to choose the notch side.
                double total = 0;
                for (int k = 1; k < other.verts.length; k++)
                    total += other.verts[k].distance(other.verts[k - 1]);
                double before = 0;
                for (int k = 0; k + 1 < other.verts.length; k++) {
                    Vec3 a = other.verts[k], b = other.verts[k + 1];
                    double len = a.distance(b);
                    // A zero-length straight is skipped and adds nothing to before.
                    if (len > 0) {
                        Vector<Vec3> notch = crossingNotch(tube, other, a, b, k, before, total);
                        if (notch != null) {
                            addCurve(window, tube.info, notch, true, "Notch " + other.info.getName(), undo);
                            added++;
                        }
                    }
                    before += len;
                }
            }
        }
        finish(window, undo, added, "No other tube crosses the selected tube.");
    }

    /**
     * The notch where the straight a-b (segment k of the other tube, which has length before it and
     * total length in all) crosses the tube, or null when it does not cross it away from its ends.
     * The other tube's free ends are taken on past their end by the two radii.
     */
    static Vector<Vec3> crossingNotch(Tube tube, Tube other, Vec3 a, Vec3 b, int k, double before, double total) {
        double len = a.distance(b);
        Vec3 dir = b.minus(a).times(1 / len);
        // If the axes are farther apart than the two radii together, the tubes cannot touch.
        double reach = tube.radius + other.radius;
        // Only free ends are extended: straight 0 reaches back by reach, the last straight
        // forward; e.g. with 3 vertices k = 0 extends the start and k = 1 the end.
        double lo = (k == 0 ? -reach : 0);
        double hi = len + (k + 2 == other.verts.length ? reach : 0);
        double step = Math.min(tube.radius, other.radius) / 32;

        // Closest approach of the straight to the tube's centreline: sample, then refine.
        double t = lo, best = Double.MAX_VALUE;
        // Coarse sampling every step finds the best sample; the ternary search then narrows the
        // bracket one step either side of it.
        for (double s = lo; s <= hi; s += step) {
            Vec3 p = a.plus(dir.times(s));
            double d = tube.nearest(p).distance(p);
            if (d < best) {
                best = d;
                t = s;
            }
        }
        double from = Math.max(lo, t - step), to = Math.min(hi, t + step);
        // Each pass keeps two thirds of the bracket, so 60 passes shrink it by about 2.8e-11,
        // assuming the distance has a single minimum inside it.
        for (int i = 0; i < 60; i++) {
            double m1 = from + (to - from) / 3, m2 = to - (to - from) / 3;
            Vec3 p1 = a.plus(dir.times(m1)), p2 = a.plus(dir.times(m2));
            if (tube.nearest(p1).distance(p1) < tube.nearest(p2).distance(p2))
                to = m2;
            else
                from = m1;
        }
        t = (from + to) / 2;
        Vec3 centre = a.plus(dir.times(t));
        Vec3 onTube = tube.nearest(centre);
        if (onTube.distance(centre) >= reach)
            return null;
        // Where the other tube covers an end of this one it is an end joint (Notch Ends).
        if (onTube.distance(tube.path[0]) < other.radius || onTube.distance(tube.path[tube.path.length - 1]) < other.radius)
            return null;

        Vec3[] u = frame(dir);
        Vec3[] in = new Vec3[POINTS], out = new Vec3[POINTS];
        for (int i = 0; i < POINTS; i++) {
            // The half-step offset keeps generators off the frame axes; with 48 points the first
            // lies at 3.75 degrees.
            double angle = 2 * Math.PI * (i + 0.5) / POINTS;
            Vec3 start = centre.plus(u[0].times(other.radius * Math.cos(angle))).plus(u[1].times(other.radius * Math.sin(angle)));
            // start sits at parameter t along the straight, so the range is shifted by -t to stay
            // within lo to hi of the straight.
            double[] run = insideRun(tube, start, dir, lo - t, hi - t, step);
            if (run == null)
                continue;
            if (!Double.isNaN(run[0]))
                in[i] = start.plus(dir.times(run[0]));
            if (!Double.isNaN(run[1]))
                out[i] = start.plus(dir.times(run[1]));
        }
        // Its axis runs through this tube when its section fits inside this one's (within the
        // bends' chord error); generators that only graze the surface then find no side.
        boolean through = onTube.distance(centre) < tube.radius - other.radius + tube.radius / 100;
        // e.g. total 100 with the crossing at 70 along gives 70 >= 30, so entry points form the
        // first side; a crossing at 30 gives the exit points.
        boolean preferIn = (before + t >= total - before - t);
        Vector<Vec3> loop = closedLoop(preferIn ? in : out, preferIn ? out : in, through);
        // Fewer than three points cannot bound a cut, so the notch is dropped.
        return (loop.size() < 3 ? null : loop);
    }

    /**
     * When the other tube's axis runs through this tube (through), the side that more generators
     * found, the first on a tie; otherwise the longest run of generators that found both sides:
     * first side forward, second side back.
     */
    static Vector<Vec3> closedLoop(Vec3[] first, Vec3[] second, boolean through) {
        Vector<Vec3> loop = new Vector<Vec3>();
        if (through) {
            int found = 0;
            for (int i = 0; i < first.length; i++)
                found += (first[i] != null ? 1 : 0) - (second[i] != null ? 1 : 0);
            for (Vec3 p : (found >= 0 ? first : second))
                if (p != null)
                    loop.addElement(p);
            return loop;
        }
        int n = first.length, runStart = 0, runLength = 0;
        for (int i = 0; i < n; i++) {
            // i starts a run only when both sides are found at i but not both at the previous
            // generator, taken cyclically.
            if (first[i] == null || second[i] == null || (first[(i + n - 1) % n] != null && second[(i + n - 1) % n] != null))
                continue;
            int length = 0;
            // length < n keeps the walk from looping forever around the circle; e.g. both sides
            // found at generators 5 to 9 of 48 give a run starting at 5 of length 5.
            while (length < n && first[(i + length) % n] != null && second[(i + length) % n] != null)
                length++;
            if (length > runLength) {
                runStart = i;
                runLength = length;
            }
        }
        for (int j = 0; j < runLength; j++)
            loop.addElement(first[(runStart + j) % n]);
        for (int j = runLength - 1; j >= 0; j--)
            loop.addElement(second[(runStart + j) % n]);
        return loop;
    }

    /**
     * Notch Ends: for each end of each selected tube that meets another visible tube, a notch
     * curve at that end where the selected tube first meets the nearest such tube's outer surface.
     */
    public static void notchEnds(ADSWindow window) {
        Vector<Tube> selected = selectedTubes(window);
        if (selected.isEmpty()) {
            message(window, "Select a tube to notch.");
            return;
        }
        UndoRecord undo = new UndoRecord(window, false);
        int added = 0;
        for (Tube tube : selected) {
            int n = tube.verts.length;
            for (int end = 0; end < 2; end++) {
                // The tip and the vertex before it define the end straight; dir points out of the
                // tube past the tip.
                Vec3 tip = tube.verts[end == 0 ? 0 : n - 1], back = tube.verts[end == 0 ? 1 : n - 2];
                double segment = tip.distance(back);
                if (segment == 0)
                    continue;
                Tube meets = null;
                for (Tube other : otherTubes(window, tube)) {
                    double d = other.nearest(tip).distance(tip);
                    // Of the tubes within the two radii of the tip, the one with the nearest
                    // centreline is kept.
                    if (d < tube.radius + other.radius && (meets == null || d < meets.nearest(tip).distance(tip)))
                        meets = other;
                }
                if (meets == null)
                    continue;
                Vec3 dir = tip.minus(back).times(1 / segment);
                Vec3[] u = frame(dir);
                double step = Math.min(tube.radius, meets.radius) / 32;
                Vector<Vec3> notch = new Vector<Vec3>();
                for (int i = 0; i < POINTS; i++) {
                    double angle = 2 * Math.PI * (i + 0.5) / POINTS;
                    Vec3 start = tip.plus(u[0].times(tube.radius * Math.cos(angle))).plus(u[1].times(tube.radius * Math.sin(angle)));
                    // The search runs from the far end of the end straight to the sum of the radii
                    // beyond the tip; run[0] is where the generator first enters the other tube in
                    // the run nearest the tip.
                    double[] run = insideRun(meets, start, dir, -segment, tube.radius + meets.radius, step);
                    // A side that passes the other tube is cut square at the end.
                    double s = (run == null || Double.isNaN(run[0]) ? 0 : run[0]);
                    notch.addElement(start.plus(dir.times(s)));
                }
                addCurve(window, tube.info, notch, true, "End Notch " + meets.info.getName(), undo);
                added++;
            }
        }
        finish(window, undo, added, "No end of the selected tube meets another tube.");
    }

    /**
     * Along the line start + s dir, s from lo to hi in steps (s = 0 always sampled), the run inside
     * the tube nearest s = 0: {entry, exit}, NaN on a side where the range ends inside; null when
     * no sample is inside.
     */
    static double[] insideRun(Tube tube, Vec3 start, Vec3 dir, double lo, double hi, double step) {
        // Samples sit at j × step for j from ceil(lo / step) to floor(hi / step), so j = 0 is
        // included whenever lo <= 0 <= hi; e.g. lo = -1, hi = 2.5, step 1 give j = -1 to 2.
        int first = (int) Math.ceil(lo / step), last = (int) Math.floor(hi / step), nearest = Integer.MAX_VALUE;
        boolean[] inside = new boolean[last - first + 1];
        for (int j = first; j <= last; j++) {
            inside[j - first] = tube.inside(start.plus(dir.times(j * step)));
            // Strict less-than on |j| keeps the first of a tie, so with -1 and 1 both inside the
            // negative one is used.
            if (inside[j - first] && Math.abs(j) < Math.abs(nearest))
                nearest = j;
        }
        if (nearest == Integer.MAX_VALUE)
            return null;
        int j0 = nearest, j1 = nearest;
        while (j0 > first && inside[j0 - 1 - first])
            j0--;
        while (j1 < last && inside[j1 + 1 - first])
            j1++;
        // A run that reaches the end of the range has no outside sample to bisect against, so that
        // side is NaN.
        double entry = (j0 == first ? Double.NaN : surface(tube, start, dir, j0 * step, (j0 - 1) * step));
        double exit = (j1 == last ? Double.NaN : surface(tube, start, dir, j1 * step, (j1 + 1) * step));
        return new double[] {entry, exit};
    }

    /** Bisect for the tube's surface between s inside the tube and s outside it. */
    static double surface(Tube tube, Vec3 start, Vec3 dir, double inside, double outside) {
        // 50 halvings shrink the bracket by 2^50, about 1e-15 of a step.
        for (int i = 0; i < 50; i++) {
            double mid = (inside + outside) / 2;
            if (tube.inside(start.plus(dir.times(mid))))
                inside = mid;
            else
                outside = mid;
        }
        return (inside + outside) / 2;
    }

    /** Two unit vectors perpendicular to dir and to each other. */
    static Vec3[] frame(Vec3 dir) {
        // z serves as reference unless dir lies near it, in which case x is used, so the cross
        // product never comes close to zero.
        Vec3 u = dir.cross(Math.abs(dir.z) < 0.9 ? Vec3.vz() : new Vec3(1, 0, 0)).getNormal();
        return new Vec3[] {u, dir.cross(u).getNormal()};
    }

    /** The selected arc tubes that have a centreline. */
    static Vector<Tube> selectedTubes(ADSWindow window) {
        Vector<Tube> tubes = new Vector<Tube>();
        for (ObjectInfo info : window.getSelectedObjects())
            if (info.getObject() instanceof ArcObject && ((ArcObject) info.getObject()).getVertexPositions().length > 1)
                tubes.addElement(new Tube(info));
        return tubes;
    }

    /** The visible arc tubes of the scene other than tube. */
    static Vector<Tube> otherTubes(ADSWindow window, Tube tube) {
        Vector<Tube> tubes = new Vector<Tube>();
        for (ObjectInfo info : window.getScene().getObjects())
            if (info != tube.info && info.getObject() instanceof ArcObject && info.isVisible() && !info.isHiddenByParent()
                    && ((ArcObject) info.getObject()).getVertexPositions().length > 1)
                tubes.addElement(new Tube(info));
        return tubes;
    }

    /** Add a curve through the world points as a child of parent (top level when null). */
    static void addCurve(ADSWindow window, ObjectInfo parent, Vector<Vec3> points, boolean closed, String name, UndoRecord undo) {
        Curve curve = new Curve(points.toArray(new Vec3[0]), new float[points.size()], 0, closed);
        ObjectInfo info = new ObjectInfo(curve, new CoordinateSystem(), name);
        // The curve is linked to its parent before addObjectFast, so it is already a child when it
        // enters the scene.
        if (parent != null)
            parent.addChild(info, Integer.MAX_VALUE);
        window.addObjectFast(info, undo);
    }

    /** Record the undo step and refresh when anything was added, otherwise tell why not. */
    static void finish(ADSWindow window, UndoRecord undo, int added, String nothing) {
        // With nothing added the UndoRecord is never set, so no empty undo step is recorded and
        // the user sees why.
        if (added == 0) {
            message(window, nothing);
            return;
        }
        window.setUndoRecord(undo);
        window.updateTree();
        window.updateImage();
    }

    static void message(ADSWindow window, String text) {
        JOptionPane.showMessageDialog(window.getComponent(), text, "Note", JOptionPane.INFORMATION_MESSAGE);
    }
}
