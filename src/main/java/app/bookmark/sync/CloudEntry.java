/*
 * Holds one cloud bookmark entry and converts between entries and tab-separated text.
 * toContentValues writes a whole list as one string of lines under the key "v". parseLine reads a
 * single line back into a new entry. The two layouts differ: the writer emits nine fields per
 * line, while the reader uses only the first three.
 */
package app.bookmark.sync;

import android.content.ContentValues;
import android.text.TextUtils;

import java.util.List;

public final class CloudEntry {
  public int entryId;
  public String name;
  public boolean selected;
  public int count;
  public String hash;
  public String label;
  public String extra;
  public String comment;
  public long updatedMillis;

  /**
   * Builds one line per entry with nine tab-separated fields: id, name, count, label, extra,
   * comment, the literal text "null", selected as "1" or "0", and hash. Tabs inside the comment
   * become a backslash followed by t, so the field count stays fixed. An empty or null comment
   * gives an empty field. Other null strings appear as "null" through string concatenation. An
   * empty list stores an empty string.
   */
  public static ContentValues toContentValues(List<CloudEntry> items) {
    ContentValues vs = new ContentValues();

    StringBuilder sbv = new StringBuilder();
    for (CloudEntry item : items) {
      sbv.append(
          item.entryId
              + "\t"
              + item.name
              + "\t"
              + item.count
              + "\t"
              + item.label
              + "\t"
              + item.extra
              + "\t"
              + (TextUtils.isEmpty(item.comment) ? "" : item.comment.replace("\t", "\\t"))
              + "\t"
              + "null\t"
              + (item.selected ? "1" : "0")
              + "\t"
              + item.hash);
      sbv.append("\n");
    }
    vs.put("v", sbv.toString());
    return vs;
  }

  /**
   * Reads field 0 as a base-36 id, field 1 as the comment with escaped tabs restored, and field 2
   * as seconds turned into millis. For example "1z\tnote\t12" gives id 71 and 12000 ms. A line
   * with fewer than two fields, or any parse error, returns null.
   */
  public static CloudEntry parseLine(String line) {
    try {
      CloudEntry item = new CloudEntry();
      String[] xs = TextUtils.split(line, "\t");
      if (xs.length <= 1) return null;
      item.entryId = (int) Long.parseLong(xs[0], 36);
      item.comment = xs[1].replace("\\t", "\t");
      if (xs.length > 2) {
        try {
          // A field 2 that is not a number leaves updatedMillis at 0 but keeps the entry.
          item.updatedMillis = Long.parseLong(xs[2]) * 1000L;
        } catch (NumberFormatException e) {
        }
      }
      return item;
    } catch (Exception e) {
      return null;
    }
  }
}
