/*
 * Pairs an arbitrary object with an integer tag, both read and replaced through plain accessors.
 */
package com.qualavik.mylittlepet.data;

public class DataTagObject {
	protected Object data;
	protected int tag;
	
	public Object getData() { return data; }
	public int getTag() { return tag; }
	public void setData(Object value) { data = value; }
	public void setTag(int value) { tag = value; }
}
