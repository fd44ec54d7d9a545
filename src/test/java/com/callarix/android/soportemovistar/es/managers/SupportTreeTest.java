/*
 * Checks the support category tree that the manager builds from the app context: home ids, child
 * levels, parent lookup and button types. getCategoryLevel also sets the static actualCategory,
 * and issues is static too, so both are read from the class after the calls.
 */
package com.callarix.android.soportemovistar.es.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.callarix.android.soportemovistar.es.Phone;
import com.callarix.android.soportemovistar.es.model.Category;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SupportTreeTest {

	private static int[] ids(List<Category> categories) {
		int[] ids = new int[categories.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = categories.get(i).getId();
		}
		return ids;
	}

	@Test
	public void treeGivesHomeLevelsCategoriesAndButtonTypes() {
		MovistarSoporteManager tree = new MovistarSoporteManager(Phone.context());

		assertArrayEquals(new int[] { 1, 2, 3 }, ids(tree.getHome()));
		assertArrayEquals(new int[] { 21, 22 }, ids(tree.getCategoryLevel(2)));
		assertEquals(2, MovistarSoporteManager.actualCategory);
		// An unknown parent gives an empty list, and an unknown id below gives null.
		assertEquals(0, tree.getCategoryLevel(99).size());
		assertEquals(2, tree.getCategoryById(21).getParent());
		assertNull(tree.getCategoryById(99));
		assertEquals(3, MovistarSoporteManager.issues.size());

		// Category 1 opens a list, 21 an element list, and 22 is a normal button.
		assertEquals(MovistarSoporteManager.TYPE_BUTTON_TO_LIST, tree.getTypeOfCategory(tree.getCategoryById(1)));
		assertEquals(MovistarSoporteManager.TYPE_BUTTON_ELEMENT_LIST, tree.getTypeOfCategory(tree.getCategoryById(21)));
		assertEquals(MovistarSoporteManager.TYPE_BUTTON_NORMAL, tree.getTypeOfCategory(tree.getCategoryById(22)));
	}
}
