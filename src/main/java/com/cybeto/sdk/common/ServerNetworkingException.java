/*
 * Checked exception that carries another Throwable as its cause.
 */
package com.cybeto.sdk.common;

public class ServerNetworkingException extends Exception{
    public ServerNetworkingException(Throwable t) {
        super(t);
    }
}
