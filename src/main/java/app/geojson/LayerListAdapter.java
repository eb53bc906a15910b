/*
 * Binds a list of LayerItem entries to rows, each showing an icon, a name and a zoom line, and
 * colours green the row that matches the current LayerState. The same list is passed to the
 * superclass and kept in items, and every count, lookup and row reads it. selfKey is built once,
 * when the adapter is constructed, from the loaded settings' count.
 */
package app.geojson;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selrovio.chizroid.R;
import com.selrovio.chizroid.gles20.GlesMapAct;

import java.util.ArrayList;

import app.ui.TileMapUtil;

public final class LayerListAdapter extends ArrayAdapter {

    public final Context context;
    public final LayerState layerState;
    public final LayoutInflater inflater;

    public final ArrayList items;
    public final String selfKey;


    public LayerListAdapter(Context context, LayerState state, ArrayList list) {
        super(context, R.layout.glmap_layers_row, list);

        this.context = context;
        layerState = state;
        items = list;

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The count as a decimal string, e.g. count 3 gives "3". It is the key that a type-8 item
        // must carry to be shown as selected.
        selfKey = String.valueOf(TileMapUtil.loadSettings(context).count);
    }


    @Override
    public final int getCount() {

        // A null list counts as zero rows, so isEmpty returns true instead of throwing.
        return items == null? 0 : items.size();
    }


    @Override
    public final Object getItem(int position) {

        // Each element is cast to LayerItem, so an element of any other class throws
        // ClassCastException here and in getView.
        return (LayerItem)items.get(position);
    }


    @Override
    public final long getItemId(int position) {

        // Ids are only positions, which is why hasStableIds reports false.
        return position;
    }


    @Override
    public final int getViewTypeCount() {

        return 1;
    }


    @Override
    public final int getItemViewType(int position) {

        return 0;
    }


    @Override
    public final boolean hasStableIds() {

        return false;
    }


    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        // A recycled row is reused as is. Because there is a single view type, it always has this
        // row layout.
        if(v == null) {
            v = inflater.inflate(R.layout.glmap_layers_row, parent, false);
        }

        final TextView txtName = (TextView)v.findViewById(R.id.txtName);
        final TextView txtZoom = (TextView)v.findViewById(R.id.txtZoom);

        LayerItem li = (LayerItem)items.get(position);

        boolean selected = false;
        final int imgid;

        // The type picks both the icon and the selection rule. Type 7 needs a matching type and
        // layerKey, type 8 a matching type and selfKey, and any other type only a matching type.
        // For example, with layerType 10 every type-10 row turns green.
        if (li.type == 7) {
            imgid = R.drawable.mmicon_cu;

            // layerKey must be non-null whenever a type-7 row is drawn, since equals is called on
            // it.
            if(layerState.layerType == li.type && layerState.layerKey.equals(li.key)) selected = true;
        }
        else if (li.type == 8) {
            imgid = R.drawable.mmicon_wmt;

            if(layerState.layerType == li.type && selfKey.equals(li.key)) selected = true;
        }
        else if (li.type == 10) {
            imgid = R.drawable.mmicon_osm;

            if(layerState.layerType == li.type) selected = true;
        }
        else {
            imgid = R.drawable.mmicon_cy;

            if(layerState.layerType == li.type) selected = true;
        }

        txtName.setCompoundDrawablesWithIntrinsicBounds(imgid, 0, 0, 0);
        // Six density-independent units turned into pixels, e.g. density 2.0 gives 12 px.
        txtName.setCompoundDrawablePadding((int)(GlesMapAct.screenDensity * 6.0F));

        txtName.setTextColor(selected? Color.GREEN : Color.WHITE);
        txtName.setText(li.name);

        String c = context.getString(R.string.tmex_czoom) + ":" + li.zoom;
        // Only type-7 items with extJump get the extra label in front of the zoom text.
        if(li.type == 7 && li.extJump) c = context.getString(R.string.gma_ext_jump) + " " + c;
        txtZoom.setText(c);

        return v;
    }


    @Override
    public final boolean isEmpty() {

        return getCount() == 0;
    }


    @Override
    public final boolean areAllItemsEnabled() {

        return false;
    }


    @Override
    public final boolean isEnabled(int position) {

        return true;
    }
}
