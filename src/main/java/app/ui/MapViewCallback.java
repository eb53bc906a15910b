package app.ui;

/**
 * Contract between the map screen and a controlled view; moveTo takes y before x.
 */
public abstract interface MapViewCallback {

	abstract public void refresh();
	
	abstract public void setVisible(boolean visible);

	abstract public void clear();

	abstract public double[] getCenter();
	
	abstract public void moveTo(double y, double x, boolean isZoomUp);
	
	abstract public int[] getSelectedIds();

    abstract public void dismiss();
}
