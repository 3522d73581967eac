/*
 * Declares a single-method contract that maps one string to another.
 */
package usage;

public interface StringTransformer {
    String transform(String s);
}
