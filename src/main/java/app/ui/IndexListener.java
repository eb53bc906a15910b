/*
 * Callback that receives a selected index as a plain int.
 */
package app.ui;

public interface IndexListener {
	public void onSelected(int i);
}
