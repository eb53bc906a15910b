package app.ui;

/**
 * Plain holder; fields stay 0, null and 0.0 until assigned.
 */
public final class PoiData {

    public int kind;
    public String label;
    public double amount;
 
}
