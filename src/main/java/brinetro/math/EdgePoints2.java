/*
 * Pairs two public, mutable 2D points, a and b, stored as given.
 */
package brinetro.math;

public class EdgePoints2 {
	  public Vec2 a;
	  public Vec2 b;
	  public EdgePoints2(Vec2 aval, Vec2 bval) {
		  a = aval;
		  b = bval;
	  }

}
