/*
 * Parses XML from a string, a byte range, a stream or an opened AFile into a DOM Document. The
 * string and byte overloads wrap their input in a ByteArrayInputStream and all of them funnel into
 * parseXML(InputStream), where parser errors become CTException. getValue then extracts text from
 * a node of the parsed tree.
 */
package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.IFile;
import com.renmeno.clientAPI.IXMLParser;
import com.renmeno.exceptions.CTException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AXmlParser implements IXMLParser {

	@Override
	public Document parseXML(String str) throws CTException {

		try {
			ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
					str.getBytes("UTF-8"));
			return parseXML(byteArrayInputStream);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			throw new CTException();
		}
	}

	@Override
	public Document parseXML(byte[] buf, int len) throws CTException {

		// Only the first len bytes of buf are parsed.
		ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
				buf, 0, len);
		return parseXML(byteArrayInputStream);
	}

	public Document parseXML(InputStream stream) throws CTException {

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// keep external entities from being resolved where the parser allows it
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// feature not supported by this parser
		}
		try {
			DocumentBuilder docBuilder = factory.newDocumentBuilder();
			docBuilder.isValidating();

			return docBuilder.parse(stream);

		} catch (Exception e) {
			throw new CTException(e.toString());
		}
	}

	@Override
	public String getValue(Node node) throws CTException {

		try {
			NodeList children = node.getChildNodes();
			StringBuilder sb = new StringBuilder();

			// Concatenates the values of direct children only: text and CDATA children contribute,
			// while element children have a null node value and are skipped, so <a>x<b>y</b>z</a>
			// yields "xz".
			for (int i = 0; i < children.getLength(); i++) {
				String temp = children.item(i).getNodeValue();
				if (temp != null) {
					sb.append(temp);
				}
			}
			return sb.toString();
		} catch (Exception e) {
			throw new CTException(e.toString());
		}
	}


	@Override
	public Document parseXML(IFile xmlFile) throws CTException {

		// xmlFile must be an AFile opened in read mode. The cast sits outside the try, so another
		// IFile type raises ClassCastException rather than CTException.
		AFile aXmlFile = (AFile) xmlFile;

		try {
			return parseXML(aXmlFile.getInputStream());
		} catch (Exception e) {
			throw new CTException(e.toString());
		}
	}
}
