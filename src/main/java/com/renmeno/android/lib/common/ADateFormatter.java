/*
 * Wraps a SimpleDateFormat built by init, which must run before format or parse, and converts time
 * zones between the pattern's +hhmm form and the +hh:mm form used in the strings this class
 * produces and accepts.
 */
package com.renmeno.android.lib.common;

import com.renmeno.clientAPI.IDateFormatter;
import com.renmeno.common.CTLog;
import com.renmeno.exceptions.CTException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ADateFormatter  implements  IDateFormatter
{	
	SimpleDateFormat m_formatter;
	public ADateFormatter()  
	{ 
	}
	
	public void init(String format) throws CTException
	{
		m_formatter = new SimpleDateFormat(format);
	}
	
	public  String  format(Date date) throws CTException
	{		
		// Inserting before the last two characters turns "+0200" into "+02:00", which works only
		// if the formatted text ends with a numeric zone.
		StringBuffer sb = new StringBuffer(m_formatter.format(date));			
		// Add colon to time zone
		return sb.insert(sb.length() - 2, ':').toString();
	}
	
	public  String  format(Calendar calendar) throws CTException
	{		
		StringBuffer sb = new StringBuffer(m_formatter.format(calendar.getTime()));			
		// Add colon to time zone
		return sb.insert(sb.length() - 2, ':').toString();
	}
	
	public Date parse(String str) throws CTException 
	{
		try
		{
			// Treat the UTC designator 'Z' as +00:00
	        if(str.endsWith("Z"))
	        	str = str.replace("Z", "+00:00");
	        // The pattern's Z reads the zone without the colon that format adds: "+02:00" -> "+0200"
	        str = str.replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
	        
			return (Date)m_formatter.parseObject(str);
		}
		catch(ParseException e)
		{
			// A parse failure is logged and rethrown as a CTException carrying the parse message.
			CTLog.warn("m_formatter.parseObject", e);
			throw new CTException(e.toString());
		}		
	}
	
	public Calendar parseTime(String str) throws CTException 
	{
		Date d = parse(str);
		// The Calendar uses the default time zone; only its instant comes from the parsed string.
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		return c;
	}
}
