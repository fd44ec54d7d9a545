/*
 * Declares a formatter that takes a pattern string through init and converts between that text
 * form and Date or Calendar values.
 */
package com.renmeno.clientAPI;

import com.renmeno.exceptions.CTException;

import java.util.Calendar;
import java.util.Date;

public interface IDateFormatter {
    void init(String format) throws CTException;
    String format(Date date) throws CTException;
    String format(Calendar cal) throws CTException;
    Date parse(String dateString) throws CTException;
    Calendar parseTime(String dateString) throws CTException;
}
