/*
 * Stand-in for net.ossrs.rtmp.ConnectCheckerRtmp of the pedro RTMP library (not served by Maven
 * Central): the events of the RTMP publisher (SrsFlvMuxer), exactly the five LiveStreamer hears.
 */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {

    /** The server accepted connect and publish; media follows. */
    void onConnectionSuccessRtmp();

    /** The server could not be reached, refused the stream, or the connection broke. */
    void onConnectionFailedRtmp(String reason);

    /** A started publisher was stopped. */
    void onDisconnectRtmp();

    /** The server refused connect for want of authentication. */
    void onAuthErrorRtmp();

    /** Credentials were accepted (the stand-in publisher sends none, so it does not tell this). */
    void onAuthSuccessRtmp();
}
