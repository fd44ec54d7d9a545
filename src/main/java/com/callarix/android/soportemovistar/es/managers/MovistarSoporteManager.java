package com.callarix.android.soportemovistar.es.managers;

import android.content.Context;
import android.text.TextUtils;

import com.callarix.android.soportemovistar.es.model.Category;
import com.callarix.android.soportemovistar.es.model.Issue;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class MovistarSoporteManager {

	/**
	 * Shared by every instance: getHome resets it to 0 and getCategoryLevel sets it to the id last
	 * browsed.
	 */
	public static int actualCategory = 0;
	private Context context;
	/**
	 * Static, so the XML is parsed once per process and later instances reuse these lists.
	 */
	public static List<Issue> issues;
	public static List<Category> categories;
	
	public static final int TYPE_BUTTON_NORMAL=	0;
	public static final int TYPE_BUTTON_TO_LIST=	1;
	public static final int TYPE_BUTTON_ELEMENT_LIST=	2;
	
	private static final boolean XML_ASSETS = true;

	/**
	 * Constructor; carga el soporte si aun no esta cargado
	 */
	public MovistarSoporteManager(Context context) {
		this.context = context;
		
		// After loadSoporte both lists are non-null even when parsing fails, because the parser
		// starts them empty; a failed parse keeps whatever was read before the error.
		if (issues == null || categories == null) {
			loadSoporte();//Carga xml la lista de soporte
		}
	}
	/**Carga las issues y categorias desde el xml de assets**/
	public void loadSoporte(){
		SoporteParser handlerParser= new SoporteParser();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setNamespaceAware(true);
		try (InputStream istr = context.getAssets().open("tree.xml")) {

			SAXParser sp = spf.newSAXParser();
			sp.parse(istr, handlerParser);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		//Obtenemos los arrays parseados desde el xml.
		issues = handlerParser.getIssuesArray();
		categories = handlerParser.getCategoriesArray();
	}

	/**
	 * Metodo para la pantalla home, que muestra categorias top
	 */
	public List<Category> getHome() {
		actualCategory = 0;
		List<Category> newList = new ArrayList<Category>();
		for (Category category : categories) {
			// Parent 0 marks a top-level category.
			if (category.getParent() == 0) {
				newList.add(category);
			}
		}
		return newList;
	}

	/**
	 * Metodo para filtrar las categorias que cuelgan de la categoria indicada
	 */
	public List<Category> getCategoryLevel(int entryCategoryId) {
		actualCategory = entryCategoryId;
		List<Category> menuList = new ArrayList<Category>();
		// Only direct children, in XML order; an unknown id gives an empty list.
		for (Category category : categories) {
			if (category.getParent() == entryCategoryId) {
				menuList.add(category);
			}
		}
		return menuList;
	}

	public Category getCategoryById(int id) {
		for (Category category : categories) {
			if (category.getId() == id) {
				return category;
			}
		}
		// Returns null when no category has this id.
		return null;
	}

	/**
	 * Devuelve el tipo de boton a mostrar en funcion del valor de mode de la categoria
	 */
	public int getTypeOfCategory(Category category) {
		
		// Mode "list" (case-sensitive) wins over a code; a null or empty mode and code give
		// TYPE_BUTTON_NORMAL.
		if (!TextUtils.isEmpty(category.getMode()) && category.getMode().equals("list")){
			return TYPE_BUTTON_TO_LIST;
		}else if(!TextUtils.isEmpty(category.getCode())){
			return TYPE_BUTTON_ELEMENT_LIST;
		}
		return TYPE_BUTTON_NORMAL;
	}
}
