/*
 * Declares a single sink that records one message per call.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

public interface ILog {
    void log(String message) throws CTException;
}
