/*
 * A doubly linked list of Objects that keeps first and last pointers and a size count, walked
 * through cursor-style iterators. Each Iterator holds its list and a current node. next() and
 * prev() return the current node's object and then step, so hasNext() and hasPrev() only test
 * whether a current node remains. Insertion and removal through an iterator go back to the list's
 * own add and remove, which keep m_first, m_last and m_size in step. clear() drops both ends
 * without touching the nodes.
 */
package com.renmeno.common;

public class CTList {
	public static class Iterator{
		public Iterator(CTList  l, ListObj  obj){
			m_parentList=l;
			m_listObj=obj;			
		}
		public Iterator(Iterator i){
			m_parentList=i.m_parentList;
			m_listObj=i.m_listObj;
		}
		public Object next(){
			Object obj=null;
			if (m_listObj!=null){
				ListObj tmp=m_listObj;
				m_listObj=m_listObj.next;
				obj=tmp.obj;
			}
			return obj;
		}
		public boolean hasNext(){
			return (m_listObj!=null);
		}
		
		public Object prev(){
			Object obj =null;
			if (m_listObj!=null){
				ListObj tmp =m_listObj;
				m_listObj=m_listObj.prev;
				obj=tmp.obj;
			}
			return obj;
			
		}
		public boolean hasPrev(){
			return(m_listObj!=null);
		}
		/**
		 * Removes the node the iterator currently points at, which is the one next() would return.
		 */
		public void remove(){
			m_parentList.remove(m_listObj);
		}
		public void add(Object obj){
			m_parentList.add(obj,this);
		}
		public void set(Object obj){
			if (m_listObj!=null){
				m_listObj.obj=obj;
			}
		}

		private CTList m_parentList;
		private ListObj m_listObj;
	}
	
	public void add(Object obj){
		ListObj l = new ListObj(obj);
		if (m_first==null){
			m_first=l;
			m_last=m_first;
		}else{
			m_last.next=l;
			l.prev=m_last;
			m_last=m_last.next;
		}
		m_size++;
	}
	
	/**
	 * Inserts the object right after the iterator's current node. An exhausted iterator, or one on
	 * the last node, appends instead, so m_last is updated through add(Object).
	 */
	public void add(Object obj, Iterator i){
		if ((!i.hasNext())||(i.m_listObj==m_last)){
			//append to last
			add(obj);
		}else{
			ListObj l = new ListObj(obj);
			i.m_listObj.next.prev=l;
			l.next=i.m_listObj.next;
			l.prev=i.m_listObj;
			i.m_listObj.next=l;
			m_size++;
		}
	}
	
	public Iterator begin(){
		return new Iterator(this,m_first);
	}
	public Iterator end(){
		return new Iterator(this,m_last);
	}
	public int size(){
		return m_size;
	}
	
	public void clear(){
		m_first=null;
		m_last=null;
		m_size=0;
	}

	/**
	 * Unlinks l in one of three cases: first (possibly the only node), last, or middle. Each case
	 * patches the neighbours' links. A null node changes nothing.
	 */
	private void remove(ListObj l){
		if (l!=null){
			if (l==m_first){
				if (m_first==m_last){
					m_first=null;
					m_last=null;
				}else{
					m_first=l.next;
					l.next.prev=null;
				}
			}else 
				if (l==m_last){
					m_last=l.prev;
					m_last.next=null;
				}else{
					l.prev.next=l.next;
					l.next.prev=l.prev;					
				}
			m_size--;
		}
		
	}

	
	private static class ListObj{
		ListObj next, prev;
		Object obj;
		ListObj(Object o){
			obj=o;
		}
	}
	
	private ListObj m_first, m_last;
	private int m_size;

}
