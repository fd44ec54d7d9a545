/*
 * Declares string key/value persistence, plus helpers that build or open file paths in a private
 * directory and in a temporary location.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

public interface IStorage {
    String getValueForKey(String key) throws CTException;

    void storeValue(String key, String value) throws CTException;

    IFile getSecureFileLocation(String requestedName, String attr)
            throws CTException;

    String getTempFileLocation(String requestedName) throws CTException;

    String getSecureFileDirectory() throws CTException;
}
