package com.torrotro.deployit.event;

/**
 * Published when the server must shut down.
 */
public class ShutdownEvent {
}
