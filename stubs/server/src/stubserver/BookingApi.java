/*
 * Part of the backend stand-in (see StubServer): the endpoints of one area of the app.
 */
package stubserver;

public final class BookingApi {

    private BookingApi() {
    }

    static void register(StubServer server) {
    }
}
