/*
 * Part of the backend stand-in (see StubServer): an error reply with an HTTP status.
 */
package stubserver;

public class ApiError extends Exception {

    public final int status;

    public ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
