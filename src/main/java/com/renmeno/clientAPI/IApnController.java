/*
 * Declares operations for reading and replacing a list of APN entries and for selecting the active
 * APN by name or from an XML document.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

import java.util.Vector;

import org.w3c.dom.Document;

public interface IApnController {
    Vector getApnVec() throws CTException;
    void setApnVec(Vector v) throws CTException;
    void setAPN(String apn) throws CTException;
    void setAPN(Document apnDoc) throws CTException;
    String getApnName() throws CTException;
}
