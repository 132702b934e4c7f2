/*
 * Stand-in for the OpenTok Android SDK's Session (the SDK is not served by any registry).
 * Sessions built with the same session id in one process reach each other: connecting, leaving
 * and signals are delivered to the listeners of every connected session with that id, on the
 * main thread, as the SDK delivers them. No camera, codec, renderer or network is involved.
 */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Session {

    public interface SignalListener {
        void onSignalReceived(Session session, String type, String data, Connection connection);
    }

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);
    }

    public interface ConnectionListener {
        void onConnectionCreated(Session session, Connection connection);

        void onConnectionDestroyed(Session session, Connection connection);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    private static final Map<String, List<Session>> connected = new HashMap<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String apiKey;
    private final String sessionId;
    private Connection connection;
    private SignalListener signalListener;
    private SessionListener sessionListener;
    private ConnectionListener connectionListener;

    protected Session(Context context, String apiKey, String sessionId) {
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public Connection getConnection() {
        return connection;
    }

    public void setSignalListener(SignalListener listener) {
        this.signalListener = listener;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    /**
     * Joins the session with a token; a session that is already connected stays as it is.
     */
    public void connect(String token) {
        // A null or empty token, key or session id ends the call here with no callback at all,
        // unlike the SDK, which reports a failed connect to the session's listener as an error.
        if (connection != null || token == null || token.isEmpty() || apiKey == null || sessionId == null) {
            return;
        }
        List<Session> peers;
        synchronized (connected) {
            connection = new Connection();
            peers = peers();
            List<Session> list = connected.get(sessionId);
            if (list == null) {
                list = new ArrayList<>();
                connected.put(sessionId, list);
            }
            list.add(this);
        }
        final Connection joined = connection;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) sessionListener.onConnected(Session.this);
            }
        });
        for (final Session peer : peers) {
            peer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (peer.connectionListener != null) peer.connectionListener.onConnectionCreated(peer, joined);
                }
            });
            // The newcomer hears of each connection already there, as the SDK reports them.
            final Connection existing = peer.connection;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (connectionListener != null) connectionListener.onConnectionCreated(Session.this, existing);
                }
            });
        }
    }

    public void disconnect() {
        if (connection == null) {
            return;
        }
        final Connection left = connection;
        List<Session> peers;
        synchronized (connected) {
            List<Session> list = connected.get(sessionId);
            if (list != null) list.remove(this);
            peers = peers();
            connection = null;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (sessionListener != null) sessionListener.onDisconnected(Session.this);
            }
        });
        for (final Session peer : peers) {
            peer.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (peer.connectionListener != null) peer.connectionListener.onConnectionDestroyed(peer, left);
                }
            });
        }
    }

    /**
     * Sends a signal to every connection of the session, this one included, as the SDK does.
     */
    public void sendSignal(final String type, final String data) {
        // The signal is sent with no check on the length of type or data, unlike the SDK, which
        // refuses signals whose data or type exceed its size limits.
        if (connection == null) {
            return;
        }
        final Connection from = connection;
        List<Session> receivers;
        synchronized (connected) {
            receivers = new ArrayList<>(connected.get(sessionId));
        }
        for (final Session receiver : receivers) {
            receiver.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (receiver.signalListener != null) receiver.signalListener.onSignalReceived(receiver, type, data, from);
                }
            });
        }
    }

    private List<Session> peers() {
        List<Session> list = connected.get(sessionId);
        List<Session> peers = list == null ? new ArrayList<Session>() : new ArrayList<>(list);
        peers.remove(this);
        return peers;
    }
}
