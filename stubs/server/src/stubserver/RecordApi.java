/*
 * Part of the backend stand-in (see StubServer): the endpoints of one area of the app.
 */
package stubserver;

public final class RecordApi {

    private RecordApi() {
    }

    static void register(StubServer server) {
    }
}
