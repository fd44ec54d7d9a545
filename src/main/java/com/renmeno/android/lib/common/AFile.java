/*
 * Wraps a java.io.File with one input or output stream chosen by a mode string, and adds line
 * reading and SHA-1 hashing. open must run first: it records the path used by the no-argument
 * sha1Digest and creates the stream that read, readLine, write and flush use, and close releases
 * whichever stream exists. Errors from java.io are rethrown as CTException carrying the original
 * exception's text.
 */
package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.IFile;
import com.renmeno.common.CTLog;
import com.renmeno.exceptions.CTException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Formatter;

public class AFile implements IFile {

    private File m_file = null;
    private FileOutputStream m_outputStream = null;
    private FileInputStream m_inputStream = null;
    private BufferedReader m_bufferedReader = null;

	private String m_name = null;

    public AFile() {

    }

    public void open(String name, String attr) throws CTException {
	m_name = name;
        try {
            m_file = new File(name);
            // The mode is tested by substring in the order r, w, a, so a mode such as "rw" opens
            // for reading only, and a mode containing none of these letters creates no stream.
            if (attr.indexOf("r") != -1) {
                if (!m_file.canRead())
                    throw new CTException("Cannot open file");
                m_inputStream = new FileInputStream(m_file);
            } else if (attr.indexOf("w") != -1) {
                if (!m_file.exists())
                    m_file.createNewFile();
                // The false flag makes the stream truncate existing content, while the append
                // branch below passes true so new bytes go after what is already in the file.
                if (m_file.canWrite())
                    m_outputStream = new FileOutputStream(m_file, false);
            } else if (attr.indexOf("a") != -1) {
                if (!m_file.exists())
                    m_file.createNewFile();
                if (m_file.canWrite())
                    m_outputStream = new FileOutputStream(m_file, true);
            }
        } catch (IOException e) {
            throw new CTException(e.toString());
        }
    }

    @Override
    public void close() throws CTException {
        try {
            if (m_outputStream != null) {
                m_outputStream.close();
            }

            if (m_inputStream != null) {
                m_inputStream.close();
            }
        } catch (IOException e) {
            throw new CTException(e.toString());
        }
    }

    @Override
    public void flush() throws CTException {
        try {
            if (m_outputStream != null) {
                m_outputStream.flush();
            }
        } catch (IOException e) {
            throw new CTException(e.toString());
        }
    }

    @Override
    public long getSize() throws CTException {
        try {
            // This needs open to have set m_file; File.length gives 0 for a missing file rather
            // than failing.
            return m_file.length();
        } catch (Exception e) {
            throw new CTException(e.toString());
        }
    }

    @Override
    public int read(byte[] buf, int len, int offset) throws CTException {
        try {
            // The interface orders arguments as (buf, len, offset) while InputStream.read takes
            // (buf, offset, len), so they are swapped here; the result is -1 at end of stream.
            return m_inputStream.read(buf, offset, len);
        } catch (IOException e) {
            throw new CTException(e.toString());
        }
    }

    @Override
    public String readLine() throws CTException {
        // The reader is built on the first call and reused, so successive calls continue line by
        // line; it decodes with the platform default charset and returns null at end of input.
        if (m_bufferedReader == null) {
            m_bufferedReader = new BufferedReader(new InputStreamReader(
                    m_inputStream));
        }
        try {
            return m_bufferedReader.readLine();
        } catch (IOException e) {
            throw new CTException(e);
        }
    }

    @Override
    public void write(byte[] buf, int len, int offset) throws CTException {
        try {
            // Same argument reordering as read: len and offset are swapped for OutputStream.write.
            m_outputStream.write(buf, offset, len);
        } catch (IOException e) {
            throw new CTException(e.toString());
        }
    }

    /**
     * Hashes the file at the given path, not the opened stream, reading it in 8192-byte chunks so
     * large files never need to fit in memory; the digest comes back as lowercase hex.
     */
    public String sha1Digest(String name) throws CTException {
	InputStream in = null;
	try {
		MessageDigest md = MessageDigest.getInstance("SHA1");
		in = new FileInputStream(name);
		byte[] buf = new byte[8192];
		int len;
		while((len = in.read(buf)) != -1) {
			md.update(buf, 0, len);
		}

		in.close();
		byte[] hash = md.digest();
		return byteArray2Hex(hash);
	} catch (Exception e) {
		CTLog.warn("sha1Digest", e);
		throw new CTException(e);
	} finally {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}
    }

    public String sha1Digest() throws CTException {
	return sha1Digest(m_name);
    }

    public FileInputStream getInputStream() {
	return m_inputStream;
    }

    /**
     * Each byte becomes two lowercase hex digits and a negative byte is formatted as its unsigned
     * value, so {0x0a, -1} gives "0aff" and a 20-byte SHA-1 digest gives 40 characters.
     */
    private static String byteArray2Hex(final byte[] hash) {
	Formatter formatter = new Formatter();
	for (byte b : hash) {
		formatter.format("%02x", b);
	}
	return formatter.toString();
    }
}
