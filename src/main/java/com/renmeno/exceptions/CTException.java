/*
 * Checked exception keeping its own text in m_msg; toString returns it alone, while getMessage
 * appends it to any superclass message.
 */
package com.renmeno.exceptions;

public class CTException extends Exception{

	private static final long serialVersionUID = -6520390838510019613L;
	String m_msg = "Default";

	/**
	 * Sets m_msg to the wrapped exception's toString, then appends " | " and its message if that
	 * is non-null.
	 */
	public CTException(Exception e){
		super();
		if (e.toString() != null)
			m_msg = e.toString();
		if (e.getMessage() != null){
			if (m_msg == null)
				m_msg = e.getMessage();
			else
				m_msg = m_msg +" | "+e.getMessage();
		}
	}
	
	public CTException(){
		super();
	}

	public CTException(String message){
		super(message);
		this.m_msg=message;
	}

	@Override
	public String toString(){
		return m_msg;
	}
	
	@Override
	public String getMessage(){
		// For new CTException("x") both parts are "x", so this yields "x : x".
		return super.getMessage() == null ? m_msg : super.getMessage()+" : "+m_msg;
	}
}
