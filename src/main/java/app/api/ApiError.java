/*
 * Holds a failed request's code and message; code 404 with message "gone" prints as "ApiError 404:
 * gone".
 */
package app.api;

public class ApiError {

    public final int code;
    public final String message;

    public ApiError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        return "ApiError " + code + ": " + message;
    }
}
