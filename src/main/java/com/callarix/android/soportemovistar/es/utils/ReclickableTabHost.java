package com.callarix.android.soportemovistar.es.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that notifies a listener when the already selected tab
 * is selected again.
 */
public class ReclickableTabHost extends TabHost
{
	public interface OnSelfTabClickedListener
	{					
		public void onSelfTabClicked(String tabId);
	}

	protected OnSelfTabClickedListener mCallback=null;
	  
    /**
     * Empty override replaces TabHost's own reaction to touch-mode changes.
     */
    @Override
    public void onTouchModeChanged(boolean isInTouchMode)
    {
	   // Intentionally ignored
    }

    /**
     * Sets the selected tab.
     * 
     * @param index 
     *            The index of the tab.
     */
    @Override
    public void setCurrentTab(int index)
    {
    	String tab_id;
    	
	   // Selecting the current tab again does not call super, so normal tab-change listeners don't
	   // fire. Only mCallback is told, with the tab's tag. Without a listener it does nothing.
	   if (index == getCurrentTab())
	   {
	       // Same as current one
	       if (mCallback!=null)
	       {
	    	  tab_id = getCurrentTabTag();
		      mCallback.onSelfTabClicked(tab_id);
	       }
	   }
	   else
	   {
	      super.setCurrentTab(index);
	   }
    }
    
	public ReclickableTabHost(Context context, AttributeSet attrs)
	{
	   super(context, attrs);
	}

	public ReclickableTabHost(Context context)
	{
	   super(context);
	}	 
	
	public void setOnSelfTabClickedListener(OnSelfTabClickedListener listener)
	{
		mCallback= listener;
	}
}
