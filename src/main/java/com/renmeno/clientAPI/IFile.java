/*
 * Declares the file operations used across the program: open with a mode string, byte and line
 * reads, writes, flush and close, size, and a SHA-1 digest of either a named file or the opened
 * one.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

public interface IFile {
    void open(String name, String attr) throws CTException;

    void close() throws CTException;

    void flush() throws CTException;

    long getSize() throws CTException;

    /**
     * Arguments run (buf, len, offset), the reverse of the (buf, offset, len) order used by
     * java.io streams.
     */
    int read(byte[] buf, int len, int offset) throws CTException;

    String readLine() throws CTException;

    void write(byte[] buf, int len, int offset) throws CTException;

    String sha1Digest(String name) throws CTException;

    String sha1Digest() throws CTException;
}
