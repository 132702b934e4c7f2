/*
 * Stand-in for the OpenTok Android SDK's Connection (the SDK is not served by any registry).
 * One connection of a client to a session; equal only to itself.
 */
package com.opentok.android;

public class Connection {

    private final String connectionId;
    private final String data;

    Connection(String connectionId, String data) {
        this.connectionId = connectionId;
        this.data = data;
    }

    public String getConnectionId() {
        return connectionId;
    }

    public String getData() {
        return data;
    }
}
