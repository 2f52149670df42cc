/*
 * Writes the units and accuracy that a 3D STEP geometric representation context needs, then the
 * context itself, and returns the context's id for shapes to reference. Ids come in order from the
 * shared counter, so each entity line can name ones printed before it.
 */
package brinetro.translators.step.exporter;

import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicInteger;

public class GeometricContextExporter {

    /**
     * Printed with %g, so this value appears as 1.00000e-07, read in the length unit, millimetres.
     */
    private static final double UNCERTAINTY_VALUE = 0.0000001;
    private GeometricContextExporter(){}

    public static int writeGeometricContext(PrintWriter out, AtomicInteger id, double tolerance) {
        int idLength = id.getAndIncrement();
        int idAngle = id.getAndIncrement();
        int idSolidAngle = id.getAndIncrement();
        // Lengths under this context are in millimetres and plane angles in radians.
        out.printf(
                "#%d=( %s() %s(*) %s(.MILLI.,.METRE.) );%n",
                idLength, "LENGTH_UNIT", "NAMED_UNIT", "SI_UNIT"
        );
        out.printf(
                "#%d=( %s(*) %s() %s($,.RADIAN.) );%n",
                idAngle, "NAMED_UNIT", "PLANE_ANGLE_UNIT", "SI_UNIT"
        );
        out.printf(
                "#%d=( %s(*) %s($,.STERADIAN.) %s() );%n",
                idSolidAngle, "NAMED_UNIT", "SI_UNIT", "SOLID_ANGLE_UNIT"
        );
        int idUncert = id.getAndIncrement();
        out.printf(
                "#%d=%s(LENGTH_MEASURE(%g),#%d,'distance_accuracy_value','confusion accuracy');%n",
                idUncert, "UNCERTAINTY_MEASURE_WITH_UNIT", UNCERTAINTY_VALUE, idLength
        );
        // The context names the uncertainty and all three units, so those ids must be printed
        // first.
        int geomRepContext = id.getAndIncrement();
        out.printf(
                "#%d=( %s(3) %s((#%d)) %s((#%d,#%d,#%d)) %s('Context #1','3D Context with UNIT and UNCERTAINTY') );%n",
                geomRepContext, "GEOMETRIC_REPRESENTATION_CONTEXT", "GLOBAL_UNCERTAINTY_ASSIGNED_CONTEXT", idUncert, "GLOBAL_UNIT_ASSIGNED_CONTEXT", idLength, idAngle, idSolidAngle, "REPRESENTATION_CONTEXT"
        );
        return geomRepContext;
    }

}
