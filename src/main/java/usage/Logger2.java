/*
 * Declares a logging callback that takes a two-level severity and a message.
 */
package usage;

public interface Logger2 {

    public enum LogLevel {INFO, ERR}

    void log(LogLevel level, String message);
}
