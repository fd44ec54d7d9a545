/*
 * Declares XML parsing from a string, a byte buffer or an IFile into a DOM Document, and text
 * extraction from a node.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public interface IXMLParser {
    // parses string
    Document parseXML(String xmlStr) throws CTException;

    // parses bytes of length
    Document parseXML(byte[] bytes, int len) throws CTException;

    String getValue(Node node) throws CTException;

    Document parseXML(IFile xmlFile) throws CTException;
}
