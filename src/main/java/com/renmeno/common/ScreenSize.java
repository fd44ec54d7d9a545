/*
 * Holds a width and height pair, which DiagnosticsID formats as "width,height".
 */
package com.renmeno.common;

public class ScreenSize
{
	public int m_width;
	public int m_height;

	public ScreenSize()
	{}

	public ScreenSize(int w, int h)
	{
		m_width = w;
		m_height = h;
	}

	/**
	 * Equal when both dimensions match; null or any other type is never equal.
	 */
	public boolean equals(Object obj)
	{
		boolean result = false;
		if (obj instanceof ScreenSize)
		{
			ScreenSize src = (ScreenSize) obj;
			if ((this.m_width == src.m_width) && (this.m_height == src.m_height))
				result = true;
		}
		return result;
	}

	public String toString()
	{
		return "ScreenSize " + m_width + " " + m_height;
	}
}
