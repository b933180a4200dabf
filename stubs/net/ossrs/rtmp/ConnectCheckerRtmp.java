/*
 * Stand-in for net.ossrs.rtmp.ConnectCheckerRtmp of the pedro RTMP library (not served by Maven
 * Central): the RTMP publisher's connection events.
 */
package net.ossrs.rtmp;

public interface ConnectCheckerRtmp {

    void onConnectionSuccessRtmp();

    void onConnectionFailedRtmp(String reason);

    void onDisconnectRtmp();

    void onAuthErrorRtmp();

    void onAuthSuccessRtmp();
}
