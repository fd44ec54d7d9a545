/*
 * Writes each message both to the Android log, tagged with the app's package name, and to a file
 * in the app's private "log" directory, opening and closing that file on every call.
 */
package com.renmeno.android.lib.common;

import android.content.Context;
import android.util.Log;

import com.renmeno.clientAPI.ILog;
import com.renmeno.exceptions.CTException;

public class ALog implements ILog {
    private Context m_context;
    private String m_name;
    private AFile m_file = null;

    public ALog(Context context, String name) throws CTException {
        m_context = context;
        m_name = name;
    }

    private void openLogFile() {
        try {
            try {
                m_file = new AFile();
                // Append mode keeps earlier entries. If the configured name cannot be opened, the
                // fallback below writes to ctlog.txt in the same directory, and if that also fails
                // m_file stays null so only the Android log receives the message.
                m_file.open(m_context.getDir("log", Context.MODE_PRIVATE).getAbsolutePath() + "/" + m_name, "a");
            } catch (CTException e) {
                m_file = new AFile();
                m_file.open(m_context.getDir("log", Context.MODE_PRIVATE).getAbsolutePath() + "/ctlog.txt", "a");
            }
        } catch (CTException e) {
            m_file = null;
        }
    }

    private void closeLogFile() {
        try {
            if (m_file != null) {
                m_file.close();
                m_file = null;
            }
        } catch (Exception e) {
            m_file = null;
        }
    }

    @Override
    public void log(String message) throws CTException {
        try {
            Log.i(m_context.getPackageName(), message);
            openLogFile();
            if (m_file != null) {
                // Each entry ends with CR LF, and the text is encoded with the platform default
                // charset.
                byte[] buf = (message + "\r\n").getBytes();
                m_file.write(buf, buf.length, 0);
                m_file.flush();
            }
            closeLogFile();
        } catch (Exception e) {
            closeLogFile();
            Log.i("com.renmeno.android", "Can't access log file");
        }
    }
}
