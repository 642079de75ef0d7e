/*
 * Holds one shared value; the private constructor stops other classes from making more instances.
 */
package galbevio.extensions;

public class Unit {
    public static Unit INSTANCE = new Unit();
    private Unit() {}
}
