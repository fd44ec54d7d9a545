/*
 * Builds Category and Issue objects from SAX parse events. startElement clears the text buffer and
 * creates a category or issue from its numeric attributes (or sets image data on the current
 * category), characters accumulates element text, and endElement copies that text into a field of
 * the current object or, at a closing category or issue tag, appends the finished object to its
 * list. Child elements always write into whichever category or issue was opened most recently. The
 * getters are meant to be read after the parse finishes.
 */
package com.callarix.android.soportemovistar.es.managers;

import com.callarix.android.soportemovistar.es.model.Category;
import com.callarix.android.soportemovistar.es.model.Issue;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SoporteParser extends DefaultHandler {

	/**
	 * An issue is appended only at its closing tag, so each entry already has its problem and
	 * solution text.
	 */
	private List<Issue> issuesArray = new ArrayList<Issue>();
	private List<Category> categoriesArray = new ArrayList<Category>();
	
	/**
	 * Cleared at every start tag, so at the end tag of a leaf element it holds exactly that
	 * element's text.
	 */
	private StringBuilder cadena = new StringBuilder();
	
	private Issue issue;
	private Category category;
	
	@Override
    public void startElement(String uri, String nombreLocal, String nombreCualif, Attributes atributos) throws SAXException {
        // Clearing here keeps text from the previous element out of the next field.
        cadena.setLength(0);
        if (nombreLocal.equals("category")) {
            category = new Category();
            // A missing or non-numeric id or parent makes Integer.parseInt throw
            // NumberFormatException, which ends the parse.
            category.setId(Integer.parseInt(atributos.getValue("id")));
            category.setParent(Integer.parseInt(atributos.getValue("parent")));
        } else if (nombreLocal.equals("issue")) {
            issue = new Issue();
            issue.setId(Integer.parseInt(atributos.getValue("id")));
            issue.setCategory(Integer.parseInt(atributos.getValue("category")));
        } else if (nombreLocal.equals("img")) {
            // img carries no text, so its data comes from attributes and goes to the category
            // opened last.
            category.setSrcImage(atributos.getValue("src"));
            category.setAlt(atributos.getValue("alt"));
        }
    }
	
	@Override
    public void characters(char[] ch, int comienzo, int longitud) {
        // A parser may deliver one text node in several chunks, so chunks are appended rather than
        // assigned.
        cadena.append(ch, comienzo, longitud);
    }
	
	@Override
    public void endElement(String uri, String nombreLocal, String nombreCualif) {

        if (nombreLocal.equals("problem")) {
            issue.setProblem(cadena.toString());
        } else if (nombreLocal.equals("solution")) {
        	issue.setSolution(cadena.toString());
        } else if (nombreLocal.equals("title")) {
            category.setTitle(cadena.toString());
        }else if (nombreLocal.equals("mode")) {
            category.setMode(cadena.toString());
        }else if (nombreLocal.equals("action")) {
            category.setAction(cadena.toString());
        }else if (nombreLocal.equals("receiverEmail")) {
            category.setEmailReceiver(cadena.toString());
        }else if (nombreLocal.equals("code")) {
            category.setCode(cadena.toString());
        }else if (nombreLocal.equals("tempCode")) {
            category.setTempCode(cadena.toString());
        } else if (nombreLocal.equals("issue")) {
            issuesArray.add(issue);
        } 
        else if (nombreLocal.equals("category")) {
            categoriesArray.add(category);
        }else if (nombreLocal.equals("problem")) {
            category.setTitle(cadena.toString());
        }
        
    }

	/**
	 * Returns the parser's own list, not a copy.
	 */
	public List<Issue> getIssuesArray() {
		return issuesArray;
	}

	public List<Category> getCategoriesArray() {
		return categoriesArray;
	}
	
	
}
