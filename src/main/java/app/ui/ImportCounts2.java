/*
 * Mutable holder for an ok count, an error count and a short kind.
 */
package app.ui;

public final class ImportCounts2 {
	public int okCount;
	public int errCount;
	public short kind;
}
