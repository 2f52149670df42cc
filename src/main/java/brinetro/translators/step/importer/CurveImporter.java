package brinetro.translators.step.importer;

import brinetro.math.CoordinateSystem;
import brinetro.math.Vec3;
import brinetro.object.Curve;
import brinetro.object.ObjectInfo;
import brinetro.translators.step.model.STEPEntity;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Utility class for importing STEP curve entities as 3D curve objects.
 */
public class CurveImporter {
	
	// STEP entity type constants
	public static final String PARABOLA = "PARABOLA";
	public static final String PARAMETER_VALUE = "PARAMETER_VALUE";
	public static final String REAL = "REAL";

	// Upper bound on the number of sample points generated for a single curve
	private static final int MAX_SAMPLE_POINTS = 10000;

	private CurveImporter() {
		// Private constructor to prevent instantiation
	}
	
	/**
	 * Creates an ObjectInfo object from a STEP curve entity.
	 *
	 * @param curveEntity   The STEP entity representing a curve
	 * @param entities      Map of all STEP entities
	 * @param objectName    Name for the new object
	 * @param trimStart     Optional start trim parameter
	 * @param trimEnd       Optional end trim parameter
	 * @param globalContext The global context coordinate system
	 * @return A new ObjectInfo with the imported curve, or null if creation failed
	 */
	public static ObjectInfo createObjectFromCurve(STEPEntity curveEntity,
												   Map<String, STEPEntity> entities, String objectName, Double trimStart, Double trimEnd, CoordinateSystem globalContext) {
		String curveType = curveEntity.getType();

		// Only LINE and the conic types receive trimStart and trimEnd. A B-spline is built from
		// all its control points, and a nested TRIMMED_CURVE reads its own trims instead.
		if (curveType.equals("TRIMMED_CURVE")) {
			return handleTrimmedCurve(curveEntity, entities, globalContext, objectName);
		}
		if (curveType.equals("B_SPLINE_CURVE_WITH_KNOTS")) {
			return createCurveFromBSplineCurveWithKnots(curveEntity, entities, globalContext, objectName);
		}
		if (curveType.equals("LINE") ) {
			return createCurveFromLine(curveEntity, entities, globalContext, objectName, trimStart, trimEnd);
		}
		if (curveType.equals(PARABOLA)) {
			return createCurveFromParabola(curveEntity, entities, globalContext, objectName, trimStart, trimEnd);
		}
		if (curveType.equals("CIRCLE")) {
			return createCurveFromCircle(curveEntity, entities, globalContext, objectName, trimStart, trimEnd);
		}
		if (curveType.equals("ELLIPSE")) {
			return createCurveFromEllipse(curveEntity, entities, globalContext, objectName, trimStart, trimEnd);
		}
		if (curveType.equals("HYPERBOLA")) {
			return createCurveFromHyperbola(curveEntity, entities, globalContext, objectName, trimStart, trimEnd);
		}

		// Unknown types yield null. This list must stay in step with isSupportedCurveType.
		return null;
	}

	/**
	 * Checks if a curve type is supported.
	 *
	 * @param curveType The type of the curve
	 * @return True if this importer can handle the curve type
	 */
	public static boolean isSupportedCurveType(String curveType) {
		// This must accept exactly the types that createObjectFromCurve dispatches. Otherwise
		// callers would accept curves that come back null.
		return curveType.equals("TRIMMED_CURVE") ||
			   curveType.equals("B_SPLINE_CURVE_WITH_KNOTS") ||
			   curveType.equals(PARABOLA) ||
			   curveType.equals("CIRCLE") ||
			   curveType.equals("ELLIPSE") ||
			   curveType.equals("HYPERBOLA") ||
			   curveType.equals("LINE");
			   }

	/**
	 * Handles TRIMMED_CURVE entities by processing their basis curve.
	 * STEP Entity: TRIMMED_CURVE(name, basis_curve_ref, trim1_spec, trim2_spec, sense_agreement, trim_preference)
	 * - basis_curve_ref: Reference to the curve to be trimmed (Index 1)
	 * - trim1_spec: Start parameter (Index 2)
	 * - trim2_spec: End parameter (Index 3)
	 *
	 * @param trimmedCurveEntity The TRIMMED_CURVE entity
	 * @param entities           Map of all STEP entities
	 * @param globalContext      The global context coordinate system
	 * @param objectName         Name for the new object
	 * @return A new ObjectInfo with the trimmed curve, or null if handling failed
	 */
	private static ObjectInfo handleTrimmedCurve(STEPEntity trimmedCurveEntity, Map<String, STEPEntity> entities,
												 CoordinateSystem globalContext, String objectName) {
		// TRIMMED_CURVE(name, basis_curve_ref, trim1_spec, trim2_spec, sense_agreement, trim_preference)
		// Index 0: Name String - ignored here
		// Index 1: basis_curve_ref - Reference to the curve being trimmed
		// Index 2: trim1_spec - Start parameter (List or String)
		// Index 3: trim2_spec - End parameter (List or String)
		// Index 4: sense_agreement - Boolean
		// Index 5: trim_preference - Enum String

		// Get the reference to the basis curve (Index 1)
		Object basisCurveRefObj = trimmedCurveEntity.getParameter(1);
		// The basis curve must be given as a String key into entities. Any other form, or a key
		// with no entity, yields null.
		if (basisCurveRefObj instanceof String) {
			String basisCurveRef = (String) basisCurveRefObj;
			STEPEntity basisCurveEntity = entities.get(basisCurveRef);
			if (basisCurveEntity != null) {
				// Get the trim parameters (Indices 2 and 3)
				Double trimStart = extractTrimParameter(trimmedCurveEntity.getParameter(2), entities);
				Double trimEnd = extractTrimParameter(trimmedCurveEntity.getParameter(3), entities);
				// Against the basis curve's sense (.F.) the curve runs from trim 1 back to trim 2,
				// which covers the same points as running from trim 2 to trim 1.
				if (".F.".equals(trimmedCurveEntity.getParameter(4))) {
					Double temp = trimStart;
					trimStart = trimEnd;
					trimEnd = temp;
				}

				// Create the object from the curve, passing trim parameters
				return createObjectFromCurve(basisCurveEntity, entities, objectName, trimStart, trimEnd, globalContext);
			}
		}
		return null;
	}


	/**
	 * Creates a Curve from a B_SPLINE_CURVE_WITH_KNOTS entity.
	 * STEP Entity:
	 * B_SPLINE_CURVE_WITH_KNOTS(
	 * name,
	 * degree,
	 * control_points_list, (Index 2)
	 * curve_form,          (Index 3)
	 * closed_curve,        (Index 4)
	 * self_intersect,      (Index 5)
	 * knot_multiplicities, (Index 6)
	 * knots,               (Index 7)
	 * knot_spec            (Index 8)
	 * )
	 *
	 * @param curveEntity   The B_SPLINE_CURVE_WITH_KNOTS entity
	 * @param entities      Map of all STEP entities
	 * @param globalContext The global context coordinate system
	 * @param objectName    Name for the new object (passed from trimmed curve or used default)
	 * @return A new ObjectInfo with the B-spline curve, or null if creation failed
	 */
	private static ObjectInfo createCurveFromBSplineCurveWithKnots(STEPEntity curveEntity,
																   Map<String, STEPEntity> entities,
																   CoordinateSystem globalContext, String objectName) {
		List<Object> params = curveEntity.getParameters();
		// Index 8 (knot_spec) is read below, so fewer than 9 parameters cannot be handled.
		if (params.size() < 9) {
			return null;
		}

		int degree = 0;
		Object degreeObj = params.get(1);
		if (degreeObj instanceof String) {
			degree = Integer.parseInt(((String) degreeObj).trim());
		}
		else {
			return null;
		}
		List<Object> controlPointsRefs = curveEntity.getListParameter(2);

		Vec3[] controlPoints = new Vec3[controlPointsRefs.size()];

		for (int i = 0; i < controlPointsRefs.size(); i++) {
			Object cpRefObj = controlPointsRefs.get(i);
			if (cpRefObj instanceof String) {
				String cpRef = (String) cpRefObj;
				STEPEntity cpEntity = entities.get(cpRef);
				if (cpEntity != null && cpEntity.getType().equals("CARTESIAN_POINT")) {
					List<Object> coordsList = cpEntity.getListParameter(1);
					if (coordsList != null && coordsList.size() >= 3) {
						double x = Double.parseDouble(((String) coordsList.get(0)).trim());
						double y = Double.parseDouble(((String) coordsList.get(1)).trim());
						double z = Double.parseDouble(((String) coordsList.get(2)).trim());
						Vec3 point = new Vec3(x, y, z);
						// Control points are converted into the frame of globalContext with
						// toLocal before the Curve is built.
						point = globalContext.toLocal().times(point);
						controlPoints[i] = point;
					}
				}
			}
		}

		// **Determine if the spline is closed**
		boolean isClosed = false; // Default to false
		Object closedObj = params.get(4);

		// Only the literal .T. marks the spline as closed. Any other value, or a non-String,
		// leaves it open.
		if (closedObj instanceof String) {
			String closedStr = ((String) closedObj).trim();
			if (closedStr.equals(".T.")) {
				isClosed = true;
			}
			else if (closedStr.equals(".F.")) {
				isClosed = false; // Explicitly set again for clarity
			}
		}

		String knotSpec = ((String) params.get(8)).trim();
		int smoothingMethod = 3; // Default
		// The knot multiplicities and knot values (indices 6 and 7) are not read. Only the
		// knot_spec enum chooses the smoothing method: 2 for piecewise Bezier knots and 3
		// otherwise.
		if (knotSpec.equals(".PIECEWISE_BEZIER_KNOTS.")) {
			smoothingMethod = 2;
		}

		// Every control point gets the same smoothness of 1.0.
		float[] smoothness = new float[controlPoints.length];
		for (int i = 0; i < smoothness.length; i++) {
			smoothness[i] = 1.0f;
		}

		Curve curve = new Curve(controlPoints, smoothness, smoothingMethod, isClosed);
		ObjectInfo info = new ObjectInfo(curve, globalContext, objectName);

		return info;
	}

	/**
	 * Extracts a Double value from a trim parameter object, which could be a
	 * string (number or entity reference) or a list.
	 *
	 * @param trimParamObj  The parameter object to extract from
	 * @param entities      Map of all STEP entities (needed if trimParamObj is a Reference)
	 * @return The extracted Double value, or null if extraction fails
	 */
	private static Double extractTrimParameter(Object trimParamObj, Map<String, STEPEntity> entities) {
		// STEP writes each trim as a set of trimming selects (often a point and a parameter), so
		// every element is examined. A parameter may be PARAMETER_VALUE followed by its value
		// list (as STEPEntity splits it), an inline PARAMETER_VALUE(...) string, a "#" reference
		// to a PARAMETER_VALUE or REAL entity, or a bare number.
		if (trimParamObj instanceof List) {
			List<?> trimParamList = (List<?>) trimParamObj;
			for (int k = 0; k < trimParamList.size(); k++) {
				Object trimElement = trimParamList.get(k);
				if (PARAMETER_VALUE.equals(trimElement) && k + 1 < trimParamList.size()
						&& trimParamList.get(k + 1) instanceof List && !((List<?>) trimParamList.get(k + 1)).isEmpty())
					return Double.parseDouble((String) ((List<?>) trimParamList.get(k + 1)).get(0));

				if (trimElement instanceof String) {
					String trimElementStr = (String) trimElement;

					// Check if it's a PARAMETER_VALUE entity
					if (trimElementStr.startsWith("PARAMETER_VALUE(")) {
						// Extract the numeric value between parentheses
						int startIndex = trimElementStr.indexOf('(') + 1;
						// lastIndexOf takes the final closing parenthesis. For example,
						// "PARAMETER_VALUE(1.5)" gives startIndex 16 and endIndex 19, which yields
						// "1.5".
						int endIndex = trimElementStr.lastIndexOf(')');
						String paramValueStr = trimElementStr.substring(startIndex, endIndex);
						return Double.parseDouble(paramValueStr);
					}

					// Check if it's a reference
					if (trimElementStr.startsWith("#")) {
						STEPEntity entity = entities.get(trimElementStr);
						if (entity != null) {
							if (entity.getType().equals(PARAMETER_VALUE)) {
								Object valueObj = entity.getParameter(0); // Value is the first parameter
								if (valueObj instanceof String) {
									return Double.parseDouble((String) valueObj);
								}
							}
							else if (entity.getType().equals(REAL)) {
								Object valueObj = entity.getParameter(0);
								if (valueObj instanceof String) {
									return Double.parseDouble((String) valueObj);
								}
							}
							// CARTESIAN_POINT trims are not supported: the next element is tried. A
							// trim given only as a point yields null, and the curve builder then
							// falls back to its default range, so such a curve is sampled untrimmed.
						}
					}
					// Try to parse directly if it's just a number string (edge case)
					else {
						try {
							return Double.parseDouble(trimElementStr);
						} catch (NumberFormatException e) {
							// Not a number: the next element is tried
						}
					}
				}
			}
		}
		// Handle if trimParamObj itself is a direct string (less common based on STEP, but possible)
		else if (trimParamObj instanceof String) {
			try {
				return Double.parseDouble((String) trimParamObj);
			} catch (NumberFormatException e) {
				return null; // Not a number
			}
		}
		// Null results here include an empty list and a list none of whose elements gives a value
		// (points, references that cannot be resolved, entity types other than those above).
		// Each trim end is resolved independently, so one end can be null while the other is set.
		return null;
	}

	// Approximates a PARABOLA entity with sampled points
	private static ObjectInfo createCurveFromParabola(STEPEntity curveEntity,
													  Map<String, STEPEntity> entities, CoordinateSystem globalContext, String objectName, Double trimStart,
													  Double trimEnd) {
		List<Object> params = curveEntity.getParameters();
		if (params.size() < 3)
			return null;

		// --- Get Parabola Properties ---
		// Position
		Object positionRefObj = params.get(1);
		// If the placement is missing or is not an AXIS2_PLACEMENT_3D, the identity system is
		// used, so the curve sits at the local origin.
		CoordinateSystem localCoords = new CoordinateSystem();
		if (positionRefObj instanceof String) {
			String positionRef = (String) positionRefObj;
			STEPEntity positionEntity = entities.get(positionRef);
			if (positionEntity != null && positionEntity.getType().equals("AXIS2_PLACEMENT_3D")) {
				localCoords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
			}
		}

		// Focal Length
		double focalDist;
		try {
			focalDist = Double.parseDouble(((String) params.get(2)).trim());
			// A zero focal distance would make the divisor below 4 * 0, so it is rejected here.
			if (focalDist == 0)
				return null; // Cannot create a parabola with zero focal distance
		} catch (NumberFormatException | ClassCastException e) {
			return null;
		}

		// Calculate parameter range
		double start = trimStart != null ? trimStart : -4 * Math.abs(focalDist);
		double end = trimEnd != null ? trimEnd : 4 * Math.abs(focalDist);

		// The parabola always uses 100 samples whatever the span, so step = (end - start) / 99.
		// With no trims and focalDist = 2, t runs from -8 to 8 and y reaches 64 / 8 = 8 at both
		// ends.
		int numPoints = 100;
		Vec3[] points = new Vec3[numPoints];
		double step = (end - start) / (numPoints - 1);

		for (int i = 0; i < numPoints; i++) {
			double t = start + i * step;
			// The parabola opens along local +x (-x for a negative focal distance).
			double x = t * t / (4 * focalDist);
			double y = t;
			Vec3 point = new Vec3(x, y, 0);
			// The point is first placed by the curve's own placement and only then mapped into
			// the frame of globalContext, where the curve is placed. The order matters because the
			// two transforms are not interchangeable in general.
			point = localCoords.fromLocal().times(point);
			point = globalContext.toLocal().times(point);
			points[i] = point;
		}

		float[] smoothness = new float[points.length];
		Arrays.fill(smoothness, 1.0f);

		// A parabola is always sampled as an open curve, using smoothing method 2 like the other
		// sampled curves.
		Curve curve = new Curve(points, smoothness, 2, false);
		return new ObjectInfo(curve, globalContext, objectName);
	}

	private static ObjectInfo createCurveFromCircle(STEPEntity curveEntity,
													Map<String, STEPEntity> entities, CoordinateSystem globalContext, String objectName, Double startParam,
													Double endParam) {
		List<Object> params = curveEntity.getParameters();
		if (params.size() < 3)
			return null;

		// --- Get Circle Properties ---
		// Position
		Object positionRefObj = params.get(1);
		CoordinateSystem localCoords = new CoordinateSystem();
		if (positionRefObj instanceof String) {
			String positionRef = (String) positionRefObj;
			STEPEntity positionEntity = entities.get(positionRef);
			if (positionEntity != null && positionEntity.getType().equals("AXIS2_PLACEMENT_3D")) {
				localCoords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
			}
		}

		// Radius
		double radius;
		try {
			radius = Double.parseDouble(((String) params.get(2)).trim());
			if (radius <= 0)
				return null;
		} catch (NumberFormatException | ClassCastException e) {
			return null;
		}

		// Determine angle range
		double startAngle = (startParam != null) ? startParam : 0.0;
		double endAngle = (endParam != null) ? endParam : (2 * Math.PI); // Default to full circle
		// The circle is periodic, so a start beyond the end runs on through angle 0 (2π): trims
		// of 3π/2 and π/2 give the half on the +x side.
		if (startAngle > endAngle) {
			endAngle += 2 * Math.PI;
		}
		double angleSpan = endAngle - startAngle;
		// The sample count scales with the arc: 100 points per full turn, never fewer than 20 and
		// never more than MAX_SAMPLE_POINTS. For example, a full circle (2π) gives 100, a quarter
		// arc (π/2) gives 25, a tiny arc gives 20, and a 700-radian span gives about 11140, which
		// is capped at 10000.
		int numPoints = Math.min(MAX_SAMPLE_POINTS, Math.max(20, (int) (100 * angleSpan / (2 * Math.PI))));
		// With at least 20 points the divisor is at least 19. If both trims are equal, the step is
		// 0 and every sample lands on the same point.
		double angleStep = angleSpan / (numPoints - 1);

		Vec3[] points = new Vec3[numPoints];
		for (int i = 0; i < numPoints; i++) {
			double theta = startAngle + i * angleStep;
			double x = radius * Math.cos(theta);
			double y = radius * Math.sin(theta);
			double z = 0; // Circle is planar
			Vec3 point = new Vec3(x, y, z);
			point = localCoords.fromLocal().times(point);
			if (globalContext != null) {
				point = globalContext.toLocal().times(point);
			}
			points[i] = point;
		}

		float[] smoothness = new float[points.length];
		Arrays.fill(smoothness, 1.0f);
		// Closed flag based on full circle vs trimmed
		boolean isClosed = Math.abs(endAngle - startAngle - 2 * Math.PI) < 1e-6;

		// The untrimmed default of 0 to 2π always produces a closed curve.
		Curve curve = new Curve(points, smoothness, 2, isClosed);
		return new ObjectInfo(curve, globalContext, objectName);
	}

	/**
	 * Creates a Curve from an ELLIPSE entity.
	 * Supports optional start and end angle parameters (trim parameters).
	 * 
	 * @param curveEntity    The ELLIPSE STEP entity
	 * @param entities       Map of all STEP entities
	 * @param globalContext  The global context coordinate system for relation
	 * @param objectName     Name for the new object
	 * @param startParam     Optional start angle in radians (trim parameter)
	 * @param endParam       Optional end angle in radians (trim parameter)
	 * @return A new ObjectInfo with a sampled approximation of the ellipse or elliptical arc, or null if creation failed
	 */
	private static ObjectInfo createCurveFromEllipse(STEPEntity curveEntity,
	                                               Map<String, STEPEntity> entities, CoordinateSystem globalContext, 
	                                               String objectName, Double startParam, Double endParam) {
	    List<Object> params = curveEntity.getParameters();
	    // The placement and both semi-axes are read from indices 1 to 3.
	    if (params.size() < 4) return null; // Need at least name, placement, semi-major, semi-minor

	    // Get position and coordinate system
	    Object positionRefObj = params.get(1);
	    CoordinateSystem localCoords = new CoordinateSystem();
	    if (positionRefObj instanceof String) {
	        String positionRef = (String) positionRefObj;
	        STEPEntity positionEntity = entities.get(positionRef);
	        if (positionEntity != null && positionEntity.getType().equals("AXIS2_PLACEMENT_3D")) {
	            localCoords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
	        }
	    }

	    // Get semi-major and semi-minor axis lengths
	    double semiMajorAxis, semiMinorAxis;
	    try {
	        semiMajorAxis = Double.parseDouble(((String) params.get(2)).trim());
	        semiMinorAxis = Double.parseDouble(((String) params.get(3)).trim());
	        if (semiMajorAxis <= 0 || semiMinorAxis <= 0) return null; // Axes must be positive
	    } catch (NumberFormatException | ClassCastException e) {
	        return null; // Invalid numeric parameters
	    }

	    // Determine angle range (use provided trim parameters or default to full ellipse)
	    double startAngle = (startParam != null) ? startParam : 0.0; 
	    double endAngle = (endParam != null) ? endParam : (2 * Math.PI);
	    
	    // The ellipse is periodic, so a start beyond the end runs on through angle 0 (2π)
	    if (startAngle > endAngle) {
	        endAngle += 2 * Math.PI;
	    }
	    
	    double angleSpan = endAngle - startAngle;
	    
	    // Decide on number of points based on angle span
	    int numPoints = Math.min(MAX_SAMPLE_POINTS, Math.max(20, (int)(100 * angleSpan / (2 * Math.PI))));
	    double angleStep = angleSpan / (numPoints - 1);

	    // Generate points along the elliptical arc
	    Vec3[] points = new Vec3[numPoints];
	    for (int i = 0; i < numPoints; i++) {
	        double theta = startAngle + i * angleStep;
	        
	        // Calculate point using parametric equations for ellipse
	        // x = a * cos(t), y = b * sin(t) where a=semiMajorAxis, b=semiMinorAxis
	        double x = semiMajorAxis * Math.cos(theta);
	        double y = semiMinorAxis * Math.sin(theta);
	        double z = 0; // Ellipse is planar
	        
	        // Transform point from local ellipse coordinates to target coordinate system
	        Vec3 point = new Vec3(x, y, z);
	        point = localCoords.fromLocal().times(point);
	        
	        // The curve is placed at globalContext, so the point goes into its frame with toLocal()
	        if (globalContext != null) { 
	            point = globalContext.toLocal().times(point);
	        }
	        
	        points[i] = point;
	    }

	    // Prepare smoothness array (default positive smoothness)
	    float[] smoothness = new float[points.length];
	    Arrays.fill(smoothness, 1.0f); 
	    
	    // Ellipses are typically closed when complete, open when trimmed
	    boolean isClosed = Math.abs(endAngle - startAngle - 2 * Math.PI) < 1e-6;
	    
	    // Create and return the curve object
	    Curve curve = new Curve(points, smoothness, 2, isClosed);
	    return new ObjectInfo(curve, globalContext, objectName);
	}

	// Approximates a HYPERBOLA entity with sampled points within the trim range
	private static ObjectInfo createCurveFromHyperbola(STEPEntity curveEntity,
			Map<String, STEPEntity> entities, CoordinateSystem globalContext, String objectName, Double startParam, Double endParam) {
		List<Object> params = curveEntity.getParameters();
		if (params.size() < 4) return null; // Need at least name, placement, two axes

		// Get position
		Object positionRefObj = params.get(1);
		CoordinateSystem localCoords = new CoordinateSystem();
		if (positionRefObj instanceof String) {
			 String positionRef = (String) positionRefObj;
			 STEPEntity positionEntity = entities.get(positionRef);
			 if (positionEntity != null && positionEntity.getType().equals("AXIS2_PLACEMENT_3D")) {
				 localCoords = STEPImporterUtils.extractCoordinateSystem(positionEntity, entities);
			 }
		 }

		// Get semi-axes
		double semiAxis, semiImagAxis; // semiAxis relates to positive X term
		try {
			 // Order is semi_axis, semi_imag_axis
			 semiAxis = Double.parseDouble(((String) params.get(2)).trim());
			 semiImagAxis = Double.parseDouble(((String) params.get(3)).trim());
			 if (semiAxis <= 0 || semiImagAxis <= 0) return null;
		 } catch (NumberFormatException | ClassCastException e) {
			 return null;
		 }

		// Use trim parameters for 'u' range, with defaults
		double startU = (startParam != null) ? startParam : -2.0;
		// By default u runs from -2 to 2, so x reaches about 3.76 * semiAxis and y about ±3.63 *
		// semiImagAxis. Because cosh(u) ≥ 1, only the branch with positive local x is produced.
		double endU = (endParam != null) ? endParam : 2.0;
		if (startU > endU) { double t=startU; startU=endU; endU=t; } // Swap if needed

		// Adjust number of points based on the range
		double paramSpan = endU - startU;
		// The hyperbola gets 100 samples per 4 units of u, with a floor of 50 and a cap of
		// MAX_SAMPLE_POINTS. The default span of 4 gives 100 points, and a span of 1 is raised to
		// 50.
		int numPoints = Math.min(MAX_SAMPLE_POINTS, Math.max(50, (int)(100 * paramSpan / 4.0))); // Rough estimate based on typical span
		double uStep = paramSpan / (numPoints - 1);
		Vec3[] points = new Vec3[numPoints];

		// Generate points within the parameter range
		for (int i = 0; i < numPoints; i++) {
			double u = startU + i * uStep; // Use parameter 'u'
			// Parametric equations for x^2/a^2 - y^2/b^2 = 1 are often x = a*cosh(u), y = b*sinh(u)
			double x = semiAxis * Math.cosh(u);
			double y = semiImagAxis * Math.sinh(u);
			double z = 0; // Hyperbola is planar

			Vec3 point = new Vec3(x, y, z);
			// Transform from hyperbola's local coords to the global context
			point = localCoords.fromLocal().times(point);
			if (globalContext != null && !globalContext.equals(new CoordinateSystem())) { // Avoid identity transform
				point = globalContext.toLocal().times(point);
			}
			points[i] = point;
		}

		float[] smoothness = new float[points.length];
		Arrays.fill(smoothness, 1.0f);
		// Only the positive-x branch is sampled, so the result is never closed.
		boolean isClosed = false; // Hyperbola is open

		Curve curve = new Curve(points, smoothness, 2, isClosed);
		return new ObjectInfo(curve, globalContext, objectName);
		}

	// Creates a curve from a STEP LINE entity
	private static ObjectInfo createCurveFromLine(STEPEntity curveEntity,
			Map<String, STEPEntity> entities, CoordinateSystem globalContext, String objectName, Double trimStart, Double trimEnd) {
		List<Object> params = curveEntity.getParameters();
		if (params.size() < 3) return null;

		// Get start point and direction vector references
		Object pointRefObj = params.get(1);
		// A missing or mistyped point leaves the start at the origin. A missing or mistyped vector
		// leaves the direction as the zero vector, which collapses the segment to a single point.
		Vec3 startPoint = new Vec3();
		if (pointRefObj instanceof String) {
			 String pointRef = (String) pointRefObj;
			 STEPEntity pointEntity = entities.get(pointRef);
			 if (pointEntity != null && pointEntity.getType().equals("CARTESIAN_POINT")) {
				 startPoint = STEPImporterUtils.extractCartesianPoint(pointEntity);
			 }
		}

		Object vectorRefObj = params.get(2);
		Vec3 direction = new Vec3();
		if (vectorRefObj instanceof String) {
			 String vectorRef = (String) vectorRefObj;
			 STEPEntity vectorEntity = entities.get(vectorRef);
			 if (vectorEntity != null && vectorEntity.getType().equals("VECTOR")) {
				 direction = STEPImporterUtils.extractVector(vectorEntity, entities);
			 }
		}

		// Transform start point and direction into the frame of globalContext, where the curve is placed
		startPoint = globalContext.toLocal().times(startPoint);
		direction = globalContext.toLocal().timesDirection(direction); // Use timesDirection for direction vectors

		// Use trim parameters for linear interpolation parameter 't', with defaults
		double start = (trimStart != null) ? trimStart : 0.0;
		double end = (trimEnd != null) ? trimEnd : 1.0;

		// Calculate start and end points using the trim parameters
		Vec3[] points = new Vec3[2]; // A line segment needs two points
		// Each end is startPoint + t * direction. For example, with start (1,0,0), direction
		// (0,2,0) and trims 0.5 and 3, the ends are (1,1,0) and (1,6,0). Without trims, t runs
		// from 0 to 1.
		points[0] = startPoint.plus(direction.times(start));
		points[1] = startPoint.plus(direction.times(end));

		// Prepare smoothness array
		float[] smoothness = new float[points.length];
		Arrays.fill(smoothness, 1.0f);
		boolean isClosed = false; // Lines are typically open

		Curve curve = new Curve(points, smoothness, 2, isClosed);
		return new ObjectInfo(curve, globalContext, objectName);
	}
}
