/*
 * Plain holder for one category record: two int fields, id and parent, and eight strings, each
 * filled through a setter with no checks, defaults or derived values. Fields never set stay 0 or
 * null. Only id, parent, mode and code can be read back through getters.
 */
package com.callarix.android.soportemovistar.es.model;

/**
 * One category of the support tree, as SoporteParser reads it from tree.xml.
 */
public class Category {

	private int id;
	private int parent;
	private String title;
	private String mode;
	private String action;
	private String emailReceiver;
	private String code;
	private String tempCode;
	private String srcImage;
	private String alt;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getParent() {
		return parent;
	}

	public void setParent(int parent) {
		this.parent = parent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public void setEmailReceiver(String emailReceiver) {
		this.emailReceiver = emailReceiver;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setTempCode(String tempCode) {
		this.tempCode = tempCode;
	}

	public void setSrcImage(String srcImage) {
		this.srcImage = srcImage;
	}

	public void setAlt(String alt) {
		this.alt = alt;
	}
}
