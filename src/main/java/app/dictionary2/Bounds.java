/*
 * Mutable holder for four integer edge coordinates set by the constructor.
 */
package app.dictionary2;

public class Bounds {
	public int left, top, right, bottom; 
	
	public Bounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}
}
