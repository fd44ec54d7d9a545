/*
 * Builds XML text through chained calls and hands it out as a String, as UTF-8 bytes on a stream,
 * or as bytes in an IFile. Writes go into a StringBuffer, which is moved into a CTList of String
 * chunks once it reaches CHUNK_SIZE characters. Each output method first flushes the rest into the
 * list, then walks the chunks in order. String values are escaped, other values are appended as
 * they are, and booleans are written as 1 or 0. The count of open tags must be zero before the
 * stream or file writers run.
 */
package com.renmeno.common;

import com.renmeno.clientAPI.IFile;
import com.renmeno.exceptions.CTException;

import java.io.OutputStream;

public class XMLBuffer {
	public final static int CHUNK_SIZE = 512;
	
	/**
	 * Chunks in the order they were appended; the full text is every chunk joined together,
	 * followed by whatever is still in sb.
	 */
	private CTList strList = new CTList();
	private StringBuffer sb = new StringBuffer(CHUNK_SIZE);
	
	/**
	 * Open tags minus closed tags: startTag adds one and endTag removes one. emptyTag leaves it
	 * unchanged, and writeElement leaves it where it was. Nothing checks that tag names match.
	 */
	private int counter = 0;
	
	public XMLBuffer startTag(String tag) {
		sb.append('<').append(tag).append('>');
		
		counter++;
		checkSbStatus();
		return this;
	}
	
	public XMLBuffer endTag(String tag) {
		sb.append("</").append(tag).append('>');
		
		counter--;
		checkSbStatus();
		return this;
	}
	
	public XMLBuffer emptyTag(String tag) {
		sb.append('<').append(tag).append("/>");
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer setValue(String val) {
		// The String values, here and in writeElement(String, String), go through escapeXml.
		sb.append(escapeXml(val));
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer setValue(int val) {
		sb.append(val);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer setValue(long val) {
		sb.append(val);
		
		checkSbStatus();
		return this;
	}
	
	public XMLBuffer setValue(double val) {
		sb.append(val);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer setValue(char val) {
		sb.append(val);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer setValue(boolean val) {
		sb.append(val ? 1 : 0);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer writeElement(String tag, String val) {
		startTag(tag);
		sb.append(escapeXml(val));
		endTag(tag);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer writeElement(String tag, int val) {
		startTag(tag);
		sb.append(val);
		endTag(tag);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer writeElement(String tag, double val) {
		startTag(tag);
		sb.append(val);
		endTag(tag);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer writeElement(String tag, char val) {
		startTag(tag);
		sb.append(val);
		endTag(tag);
		
		checkSbStatus();
		return this;
	}

	public XMLBuffer writeElement(String tag, boolean val) {
		startTag(tag);
		sb.append(val ? 1 : 0);
		endTag(tag);
		
		checkSbStatus();
		return this;
	}
	
	public String toString() {
		finilizeSb();
		
		// Builds a new String on each call and, unlike the two writers, does not check counter.
		StringBuffer sb = new StringBuffer();
		for (CTList.Iterator iter = strList.begin(); iter.hasNext();)
			sb.append(iter.next());
		
		return sb.toString();
	}

	public void writeToOutputStream(OutputStream stream) throws CTException {
		if (counter != 0)
			throw new CTException("invalid xml tag count " + counter);
		
		finilizeSb();
		
		try {
			for (CTList.Iterator iter = strList.begin(); iter.hasNext();)
				stream.write(((String)iter.next()).getBytes("UTF-8"));
			
			stream.flush();
		} catch (Exception e) {
			throw new CTException(e);
		}		
	}
	
	public void writeToFile(IFile f) throws CTException {
		if (counter != 0)
			throw new CTException("invalid xml tag count " + counter);
		
		finilizeSb();
		
		for (CTList.Iterator iter = strList.begin(); iter.hasNext();) {
			final byte[] curr = ((String)iter.next()).getBytes();
			f.write(curr, curr.length, 0);
		}
		
		f.flush();
	}
	
	public int size() {
		finilizeSb();
		
		int res = 0;
		for (CTList.Iterator iter = strList.begin(); iter.hasNext();)
			res += ((String)iter.next()).length();
		
		return res;
	}
	
	/**
	 * '&' is replaced first so the '&' in the entities added later is not escaped again. For
	 * example, "a<b" becomes "a&lt;b". NUL chars are dropped, and null input returns null.
	 */
	private String escapeXml(String str) {
		return 
			replaceString(
					replaceString(
							replaceString(
									replaceString(
											replaceString(
													replaceString(str, '&', "&amp;")
													, '<', "&lt;")
											, '>', "&gt;")
									, '"', "&quot;")
							, '\'', "&apos;")
					, '\0', "");
	}
	
	private String replaceString(String text, char repl, String with) {
		if (text != null) { 
			final StringBuffer buffer = new StringBuffer(text.length());
			
			int end;
			int start = 0;
			while(true) {
				// Copies the text between matches and puts the replacement in place of each match.
				// For "a&b" with '&', a match at index 1 gives "a&amp;", then the search from 2
				// finds nothing and "b" is appended.
				end = text.indexOf(repl, start);
				if(end == -1)
					break;
				
				buffer.append(text.substring(start, end)).append(with);
				
				start = end + 1;
			}
			
			buffer.append(text.substring(start));
			
			return buffer.toString();
		}
			
		return null; 
	}
	
	private void checkSbStatus() {
		// The check runs after the append, so a chunk can pass 512 chars: with 500 chars buffered,
		// a 30-char value makes a 530-char chunk.
		if (sb.length() >= CHUNK_SIZE) {
			strList.add(sb.toString());
			sb = new StringBuffer(CHUNK_SIZE);
		}
	}
	
	private void finilizeSb() {
		if (sb.length() > 0) {
			strList.add(sb.toString());
			// Resetting sb lets appends made after an output call continue, landing after the
			// chunks already listed.
			sb = new StringBuffer();
		}
	}
}
