/*
 * Reads, adds and deletes rows of the telephony carrier table through the content resolver,
 * turning each row into a CTApn and marking which row is the preferred APN. Browsing is stateful:
 * reloadApnList opens a cursor on the whole table and moves it to the first row, each getNextApn
 * call reads the current row and then advances, and closeApnList releases the cursor. addApn
 * inserts a row, reads it back through the URI the insert returns, and can make it preferred
 * through SetDefault, confirming the result with isDefault.
 */
package com.renmeno.android.lib.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.renmeno.clientAPI.IApnExplorer;
import com.renmeno.common.CTLog;
import com.renmeno.exceptions.CTException;

public class AApnExplorer implements IApnExplorer
{
    static final public Uri APN_TABLE_URI = Uri.parse("content://telephony/carriers");
    static final public Uri PREFERRED_APN_URI = Uri.parse("content://telephony/carriers/preferapn");
    /**
     * Shared browsing cursor: null before reloadApnList and after closeApnList, and moved one row
     * per getNextApn call.
     */
    private Cursor m_cursor;
    private ContentResolver m_cr;
    private Context m_context;
    public AApnExplorer(Context androidContext)
    {
        m_context = androidContext;
        m_cr = m_context.getContentResolver();
    }

    public void reloadApnList() throws CTException
    {
        if (m_cursor != null)
        {
            // An earlier cursor is closed first so that repeated reloads don't leave it open.
            closeApnList();
        }
        m_cursor = m_cr.query(APN_TABLE_URI, null, null, null, null);
        int numRows = m_cursor.getCount();
        // Moving to the first row lets the first getNextApn read it; on an empty table the cursor
        // stays unmoved and getApn returns null because the count is zero.
        if (numRows > 0) m_cursor.moveToFirst();
    }

    public void closeApnList() throws CTException
    {

        if (m_cursor != null)
        {
            m_cursor.close();
            m_cursor = null;
        }
    }

	public CTApn getNextApn() throws CTException
	{
		CTApn res = getApn(m_cursor);
		// The cursor advances only after a row was read; once it passes the last row, getApn sees
		// isAfterLast and every later call returns null.
		if (res != null) m_cursor.moveToNext();
		return res;
	}

	public CTApn addApn(CTApn apn, boolean setActive)
	{
		CTApn res = null;
		ContentValues values = new ContentValues();
        values.put("name", apn.name);
        if (apn.numeric != null)
        {
             values.put("numeric", apn.numeric);
             values.put("mcc", apn.mcc);
             // The MNC is padded to two digits: mnc 5 gives 5/10 = 0, so "05" is stored, while mnc
             // 26 gives 2 and is stored as 26.
             if (apn.mnc / 10 > 0) values.put("mnc", apn.mnc);
             else values.put("mnc", "0"+apn.mnc);            
        }
        values.put("apn", apn.apn);
        if (apn.username != null) values.put("user", apn.username);
        if (apn.server != null) values.put("server", apn.server);
        if (apn.password != null) values.put("password", apn.password);
        if (apn.proxy != null) values.put("proxy", apn.proxy);
        // A port of zero means unset and is left out of the row.
        if (apn.proxyPort != 0) values.put("port", apn.proxyPort);
        if (apn.mmsProxy != null) values.put("mmsproxy", apn.mmsProxy);
        if (apn.mmsProxyPort != 0) values.put("mmsport", apn.mmsProxyPort);
        if (apn.mmsc != null) values.put("mmsc", apn.mmsc);
        if (apn.type != null) values.put("type", apn.type);       
                
        Cursor c = null;    	
    	try
    	{
	    	// The row is read back through the returned URI so that the result carries the ID and
	    	// the values as the provider stored them.
	    	Uri  newRow = m_cr.insert(APN_TABLE_URI,values);    	
	    	if (newRow != null)
	    	{
	    		c = m_cr.query(newRow,null,null,null,null);   
	    		c.moveToFirst();
	    		res = getApn(c);
	    		// The row becomes preferred if the caller asks or the input was marked current,
	    		// and current is then read back from the preferred-APN URI rather than assumed.
	    		if ((apn.current || setActive) && res != null)
	    		{
	    			SetDefault(res.ID);
	    			res.current = isDefault(res.ID);
	    		}
	    	}
    	}
    	catch(Exception e)
    	{
    		// Failures are logged, not thrown; res stays null unless the row had already been read
    		// back.
    		CTLog.error("addApn",e);
    		e.printStackTrace();
    	}
    	finally
    	{
    		if (c != null) c.close();
    	}

		return res;
	}

	public void deleteApn(int ID)
	{
		try
	    {
	    	// Rows are deleted by _id; the count removed is only logged, and errors are logged and
	    	// swallowed.
	    	int res = m_cr.delete(APN_TABLE_URI, "_id=" + ID, null);      	
	    	CTLog.fatal("deleteApn "+res);
	    }
	    catch (Exception e)
	    {
	    	CTLog.error("deleteApn",e);
	    	e.printStackTrace();
	    }
	}

	public int getCapabilities()
	{
		return ApnExplorerCapabilityAdd | ApnExplorerCapabilityDelete | ApnExplorerCapabilityExplore;
	}
	private CTApn getApn(Cursor c)
	{
		CTApn res = null;
        // Returns null for a null or empty cursor or one past its last row, which is how
        // getNextApn signals the end.
        if(c != null && c.getCount() > 0 && !c.isAfterLast())
        {
        	res = new CTApn();
            res.ID = c.getInt(c.getColumnIndex("_id"));
            res.name = c.getString(c.getColumnIndex("name"));
            res.mcc = c.getInt(c.getColumnIndex("mcc"));
            try
            {
            	// The MNC is stored as text, possibly zero-padded like "05", so it is parsed; a
            	// null or unparsable value becomes 0.
            	res.mnc = Integer.parseInt(c.getString(c.getColumnIndex("mnc")));
            }
            catch(Exception e)
            {
            	res.mnc = 0;
            }
            res.apn = c.getString(c.getColumnIndex("apn"));
            res.username = c.getString(c.getColumnIndex("user"));
            res.server = c.getString(c.getColumnIndex("server"));
            res.password = c.getString(c.getColumnIndex("password"));
            res.proxy = c.getString(c.getColumnIndex("proxy"));
            res.proxyPort = c.getInt(c.getColumnIndex("port"));
            res.mmsProxy = c.getString(c.getColumnIndex("mmsproxy"));
            res.mmsProxyPort = c.getInt(c.getColumnIndex("mmsport"));
            res.mmsc = c.getString(c.getColumnIndex("mmsc"));
            res.type = c.getString(c.getColumnIndex("type"));
            // A current flag of 1 is not taken on its own; current is set only if the
            // preferred-APN URI also returns this ID.
            int isCurrent = c.getInt(c.getColumnIndex("current"));
            if (isCurrent == 1)
            {
            	res.current = isDefault(res.ID);
            }

		}           
        return res;
	}

	private boolean isDefault(int ID)
	{
		boolean res = false;
		// Any row returned for this _id means it is the preferred APN; a null cursor counts as not
		// preferred.
		Cursor c = m_cr.query(PREFERRED_APN_URI, new String[] { "name", "apn" }, "_id=" + ID, null,null);
		if(c != null)
        {
	        if (c.getCount() > 0)
	        	res = true;
	        else
	        	res = false;
	        c.close();
        } 
		return res;
	}
	
	public void SetDefault(int id)
	{
        ContentValues values = new ContentValues();
        values.put("apn_id", id);
        try
        {                      
            // Writing apn_id to the preferred-APN URI selects that row; errors are only logged, so
            // addApn checks the outcome with isDefault.
            m_cr.update(PREFERRED_APN_URI, values, null, null);
        }
        catch(Exception e)
        {
            CTLog.error("SetDefault", e);
            e.printStackTrace();
        }
    }
}
