/*
 * Stand-in for the OpenTok Android SDK's Connection (the SDK is not served by any registry).
 * One client's connection to a session; equal only to itself.
 */
package com.opentok.android;

public class Connection {

    Connection() {
    }
}
