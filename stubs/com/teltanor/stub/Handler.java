package com.teltanor.stub;

/**
 * Stand-in for the broker's trading server: one function it answers (see StandInServer.handle).
 */
public interface Handler {

    /**
     * Returns the reply data for the request data, both without the 42-byte session id and token
     * that travel in front of them (Session.id and Session.token hold the request's).
     */
    byte[] handle(Session session, byte[] data) throws Exception;

    /** Thrown by a handler to answer with a status other than "0000" and no data. */
    final class Failure extends Exception {
        public final String status;

        public Failure(String status) {
            super(status);
            this.status = status;
        }
    }
}
