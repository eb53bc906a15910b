package location;

import tasks.TaskCompletion;

/**
 * Stand-in for play-services' binder that reports the result of a location update request
 * (internal to the library), for the listener's transport.
 */
public final class ResultCallback extends StatusCallback {
    public final LocationTransport transport;

    public ResultCallback(TaskCompletion completion, LocationTransport transport) {
        super(null, completion);
        this.transport = transport;
    }
}
