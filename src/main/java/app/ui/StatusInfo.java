/*
 * Plain holder of mutable status fields, with no behaviour.
 */
package app.ui;

public final class StatusInfo {

    public CellSourceParser current;
    public int level;
    public boolean active;
    public int mode;
    public boolean flag;
    public int size;
    public int count;

}
