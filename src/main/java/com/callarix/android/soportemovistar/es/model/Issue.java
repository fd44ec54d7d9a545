/*
 * Plain holder for one issue record, two int fields and two strings, each set as given with no
 * checks or defaults; unset ints stay 0 and unset strings null.
 */
package com.callarix.android.soportemovistar.es.model;

/**
 * One issue of the support tree (a problem and its solution), as SoporteParser reads it from
 * tree.xml.
 */
public class Issue {

	private int id;
	private int category;
	private String problem;
	private String solution;

	public void setId(int id) {
		this.id = id;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setProblem(String problem) {
		this.problem = problem;
	}

	public void setSolution(String solution) {
		this.solution = solution;
	}
}
