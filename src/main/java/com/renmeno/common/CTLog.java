/*
 * Process-wide logger: a lazily created singleton holds the ILog sink and a threshold level, and
 * one static method per severity filters messages before passing them on. A message goes out only
 * when its level is at or above the threshold, so the default LOG_LEVEL_NONE (5) mutes everything
 * until setLogLevel lowers it. Output reaches the sink only after init() sets it. Each line is
 * prefixed with the current Date text and the level name.
 */
package com.renmeno.common;

import com.renmeno.clientAPI.ILog;
import com.renmeno.exceptions.CTException;

import java.util.Date;

public class CTLog {

	public static final int LOG_LEVEL_DEBUG  = 0;
	public static final int LOG_LEVEL_INFO	 = 1;
	public static final int LOG_LEVEL_WARNING= 2;
	public static final int LOG_LEVEL_ERROR  = 3;
	public static final int LOG_LEVEL_FATAL  = 4;
	public static final int LOG_LEVEL_NONE  = 5;
	
	private static CTLog m_instance = null;

	private ILog m_logger = null;

	private int m_logLevel = LOG_LEVEL_NONE;

	/**
	 * Synchronized so that concurrent first calls create a single instance.
	 */
	public static synchronized CTLog getInstance()
	{
		if (m_instance == null)
			m_instance = new CTLog();

		return m_instance;
	}

	/**
	 * The banner is written through plog directly, so it appears whatever the level. Calling init
	 * again replaces the sink.
	 */
	public void init(ILog logger, String version)
	{
		m_logger = logger;
		plog(" --------------- ");
		plog(" LOG INITIALIZED - " + version);
		plog(" --------------- ");
	}

	/*******************************************************
	 * Logging methods                                     *
	 *******************************************************/
	public static void setLogLevel(int logLevel)
	{
		getInstance().m_logLevel = logLevel;
	}

	public static int getLogLevel()
	{
		return getInstance().m_logLevel;
	}

	public static void fatal(String message)
	{
		// With the level set to LOG_LEVEL_WARNING (2), fatal, error and warn pass this test, and
		// info and debug are dropped.
		if (LOG_LEVEL_FATAL >= getLogLevel())
			log(LOG_LEVEL_FATAL, message);
	}

	public static void fatal(String message, Exception e)
	{
		if (LOG_LEVEL_FATAL >= getLogLevel())
			log(LOG_LEVEL_FATAL, message, e);
	}

	public static void error(String message)
	{
		if (LOG_LEVEL_ERROR >= getLogLevel())
			log(LOG_LEVEL_ERROR, message);
	}

	public static void error(String message, Exception e)
	{
		if (LOG_LEVEL_ERROR >= getLogLevel())
			log(LOG_LEVEL_ERROR, message, e);
	}

	public static void warn(String message)
	{
		if (LOG_LEVEL_WARNING >= getLogLevel())
			log(LOG_LEVEL_WARNING, message);
	}

	public static void warn(String message, Exception e)
	{
		if (LOG_LEVEL_WARNING >= getLogLevel())
			log(LOG_LEVEL_WARNING, message, e);
	}

	public static void info(String message)
	{
		if (LOG_LEVEL_INFO >= getLogLevel())
			log(LOG_LEVEL_INFO, message);
	}

	public static void info(String message, Exception e)
	{
		if (LOG_LEVEL_INFO >= getLogLevel())
			log(LOG_LEVEL_INFO, message, e);
	}

	public static boolean isInfoEnabled()
	{
		// Uses the same test as the filters: true when the threshold is DEBUG or INFO, false from
		// WARNING up to NONE.
		return (getInstance().m_logLevel <= LOG_LEVEL_INFO);
	}

	public static void debug(String message)
	{
		if (LOG_LEVEL_DEBUG >= getLogLevel())
			log(LOG_LEVEL_DEBUG, message);
	}

	public static void debug(String message, Exception e)
	{
		if (LOG_LEVEL_DEBUG >= getLogLevel())
			log(LOG_LEVEL_DEBUG, message, e);
	}

	public static boolean isDebugEnabled()
	{
		return (getInstance().m_logLevel <= LOG_LEVEL_DEBUG);
	}

	private static void log(int level, String message)
	{
		CTLog log = getInstance();

		log.plog(levelToString(level) + ": " + message);
	}

	private static void log(int level, String message, Exception e)
	{
		CTLog log = getInstance();
		// Also echoes to standard output, even before init sets a sink. Only the exception's
		// message is kept, not its stack trace.
		System.out.println(levelToString(level) + ": " + message + " "+e.getMessage());
		log.plog(levelToString(level) + ": " + message + " "+e.getMessage());
	}

	private static String levelToString(int level)
	{
		// An unknown level gives an empty prefix.
		return (level == LOG_LEVEL_DEBUG) ? "DEBUG" : (level == LOG_LEVEL_INFO) ? "INFO" : (level == LOG_LEVEL_WARNING) ? "WARNING"
				: (level == LOG_LEVEL_ERROR) ? "ERROR" : (level == LOG_LEVEL_FATAL) ? "FATAL" : "";
	}

	/**
	 * Synchronized on the instance so that lines from several threads reach the sink one at a
	 * time. A CTException from the sink is printed to the console and not rethrown.
	 */
	private synchronized void plog(String message)
	{
		if (m_logger != null)
		{
			try
			{
				Date d = new Date(System.currentTimeMillis());
				m_logger.log(d.toString()+" "+message);
			} catch (CTException e)
			{
				System.out.println("plog "+e.toString());
				e.printStackTrace();
			}
		}
	}
}
