/*
 * Orders two objects by a key chosen by mode. The keys are genre id, layer item name, a ranked
 * entry's primary or secondary order, record order, size, EXIF tag group then index, and, for any
 * other mode, comment order. Each mode casts both arguments to its own type, so a comparator must
 * only sort lists of that type.
 */
package app.ui;

import app.geojson.LayerItem;
import ranking.RankedEntry;
import records.Record;
import exif.ExifTagFactory;
import exif.Sized;
import torvetro.Comment;
import torvetro.Genre;

import java.util.Comparator;

public final class ItemComparator implements Comparator {
    public final int mode;
    public ItemComparator(int mode){
        this.mode = mode;
    }

    @Override
    public final int compare(Object o, Object o1) {
        switch (this.mode) {
            case 0:
                Genre genre1 = (Genre) o;
                Genre genre2 = (Genre) o1;
                // Integer.compareTo does not subtract, so any pair of id values compares
                // correctly.
                return Integer.valueOf(genre1.id).compareTo(Integer.valueOf(genre2.id));
            case 1:
                LayerItem layeritem1 = (LayerItem) o;
                LayerItem layeritem2 = (LayerItem) o1;
                // String.compareTo compares UTF-16 code units, so "Z" sorts before "a", and a null
                // name throws.
                return layeritem1.name.compareTo(layeritem2.name);
            // Mode 2 orders the same way as mode 1.
            case 2:
                LayerItem layeritem3 = (LayerItem) o;
                LayerItem layeritem4 = (LayerItem) o1;
                return layeritem3.name.compareTo(layeritem4.name);
            case 3:
                RankedEntry d1 = (RankedEntry) o;
                RankedEntry d2 = (RankedEntry) o1;
                // Subtraction needs keys whose difference fits in an int. For example, 5 - 3 gives
                // 2, so the first entry sorts after the second.
                return d1.primaryOrder - d2.primaryOrder;
            case 4:
                Record e1 = (Record) o;
                Record e2 = (Record) o1;
                return e1.order - e2.order;
            case 5:
                RankedEntry d3 = (RankedEntry) o;
                RankedEntry d4 = (RankedEntry) o1;
                return d3.secondaryOrder - d4.secondaryOrder;
            case 6:
                Sized f1 = (Sized) o;
                Sized f2 = (Sized) o1;
                return f1.size() - f2.size();
            case 7:
                ExifTagFactory d5 = (ExifTagFactory) o;
                ExifTagFactory d6 = (ExifTagFactory) o1;
                // Group decides first. For example, group 1 index 9 sorts before group 2 index 0;
                // index matters only within one group.
                if (d5.group != d6.group) {
                    return d5.group - d6.group;
                }
                return d5.index - d6.index;
            default:
                Comment comment1 = (Comment) o;
                Comment comment2 = (Comment) o1;
                return Integer.valueOf(comment1.order).compareTo(Integer.valueOf(comment2.order));
        }
    }
}
