/*
 * Mutable holder for a tile's row, column, level and text label.
 */
package app.ui;

public final class TileInfo2 {
  public int row;
  public int column;
  public int level;
  public String label;
}
