/*
 * Builds a connection of type C from options of type O.
 */
package app.transport;

public interface ConnectionProvider<C, O> {
    C createConnection();

    O getOptions();
}
