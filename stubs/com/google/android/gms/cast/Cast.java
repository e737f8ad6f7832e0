// Stand-in for Google Cast (com.google.android.gms.cast): the Cast API of a GoogleApiClient, driving the stand-in Cast receiver (StandInCastReceiver).
package com.google.android.gms.cast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;

public final class Cast {
    public static final String EXTRA_APP_NO_LONGER_RUNNING = "com.google.android.gms.cast.EXTRA_APP_NO_LONGER_RUNNING";

    /** Connecting succeeds when the options name a Cast receiver that can be reached. */
    public static final Api<CastOptions> API = new Api<CastOptions>("Cast.API", new Api.Connector<CastOptions>() {
        @Override
        public int connect(CastOptions options) {
            return options != null && StandInCastReceiver.find(options.mCastDevice) != null
                    ? ConnectionResult.SUCCESS : ConnectionResult.NETWORK_ERROR;
        }
    });

    public static final CastApi CastApi = new CastApiImpl();

    private Cast() {
    }

    /**
     * The receiver a connected client talks to.
     */
    static StandInCastReceiver receiverFor(GoogleApiClient client) {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        CastOptions options = client.getApiOptions(API);
        StandInCastReceiver receiver = options == null ? null : StandInCastReceiver.find(options.mCastDevice);
        if (receiver == null) {
            throw new IllegalStateException("GoogleApiClient has no Cast device.");
        }
        return receiver;
    }

    public interface MessageReceivedCallback {
        void onMessageReceived(CastDevice castDevice, String namespace, String message);
    }

    /** Receiver events; does nothing unless overridden. */
    public static class Listener {
        /**
         * This is the only event here; the real Listener also reports application status and
         * volume changes.
         */
        public void onApplicationDisconnected(int statusCode) {
        }
    }

    public interface ApplicationConnectionResult extends Result {
    }

    public static final class CastOptions {
        final CastDevice mCastDevice;
        final Listener mListener;

        private CastOptions(Builder builder) {
            mCastDevice = builder.mCastDevice;
            mListener = builder.mListener;
        }

        public static Builder builder(CastDevice castDevice, Listener listener) {
            return new Builder(castDevice, listener);
        }

        public static final class Builder {
            private final CastDevice mCastDevice;
            private final Listener mListener;

            private Builder(CastDevice castDevice, Listener listener) {
                mCastDevice = castDevice;
                mListener = listener;
            }

            public CastOptions build() {
                return new CastOptions(this);
            }
        }
    }

    /**
     * There are only six calls here; the real CastApi also has sendMessage, joinApplication,
     * leaveApplication, mute control and more.
     */
    public interface CastApi {
        PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning);

        PendingResult<Status> stopApplication(GoogleApiClient client);

        void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException;

        void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;

        double getVolume(GoogleApiClient client);

        void setVolume(GoogleApiClient client, double volume) throws IOException;
    }

    private static final class CastApiImpl implements CastApi {
        @Override
        public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client,
                String applicationId, boolean relaunchIfRunning) {
            // The launch runs at once and its status is fixed before returning, while the real
            // call completes later; the result also lacks the real one's metadata and session id.
            final Status status = receiverFor(client).launchApplication(applicationId, relaunchIfRunning);
            return new PendingResult<ApplicationConnectionResult>(new ApplicationConnectionResult() {
                @Override
                public Status getStatus() {
                    return status;
                }
            });
        }

        @Override
        public PendingResult<Status> stopApplication(GoogleApiClient client) {
            return new PendingResult<Status>(receiverFor(client).stopApplication());
        }

        @Override
        public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace,
                MessageReceivedCallback callbacks) throws IOException {
            receiverFor(client).setMessageReceivedCallbacks(namespace, callbacks);
        }

        @Override
        public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException {
            receiverFor(client).setMessageReceivedCallbacks(namespace, null);
        }

        @Override
        public double getVolume(GoogleApiClient client) {
            return receiverFor(client).getVolume();
        }

        @Override
        public void setVolume(GoogleApiClient client, double volume) throws IOException {
            if (Double.isNaN(volume) || Double.isInfinite(volume)) {
                throw new IllegalArgumentException("Volume cannot be " + volume);
            }
            receiverFor(client).setVolume(volume);
        }
    }
}
