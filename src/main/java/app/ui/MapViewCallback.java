package app.ui;

/**
 * Contract between the map screen and a controlled view; moveTo and getCenter give longitude first.
 */
public abstract interface MapViewCallback {

	abstract public void refresh();
	
	abstract public void setVisible(boolean visible);

	abstract public void clear();

	abstract public double[] getCenter();
	
	abstract public void moveTo(double x, double y, boolean isZoomUp);
	
	abstract public int[] getSelectedIds();

    abstract public void dismiss();
}
