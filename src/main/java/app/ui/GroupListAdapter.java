/*
 * getView makes a fresh button each time. It picks radio or check mode by whether a callback was
 * given, and marks the button checked from selectedIndex or the dialog's checked set. The click
 * listener's kind matches the tag it reads back, an Integer position or a String name.
 */
package app.ui;

import android.app.Activity;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The rows of GroupListDialog's list. Without a callback every row is a check box tagged with its
 * name, checked while the name is in dialog.checked (OptionClickListener3 kind 1 toggles it); with
 * one, every row is a radio button tagged with its position, and a press reports the position
 * through callback (kind 0). A checked row's text is green, the others white. Observers are kept in
 * observers, which ViewClickHandler kind 6 notifies after "all".
 */
public final class GroupListAdapter extends BaseAdapter {
    public final GroupListDialog dialog;
    public final Activity activity;
    public final ArrayList<String> items;
    public final ResultCallback4 callback;
    public final HashSet<DataSetObserver> observers = new HashSet<DataSetObserver>();
    /**
     * Position of the chosen radio row; -1 matches none.
     */
    public int selectedIndex;
    /**
     * The last radio button built at selectedIndex; it is set only while drawing that row and
     * never cleared here.
     */
    public CompoundButton selectedButton;

    public GroupListAdapter(GroupListDialog dialog, Activity activity, ArrayList<String> items) {
        // selectedIndex -1 with no callback means check-box mode, and no row can match -1.
        this(dialog, activity, items, -1, null);
    }

    public GroupListAdapter(GroupListDialog dialog, Activity activity, ArrayList<String> items, int selectedIndex, ResultCallback4 callback) {
        this.dialog = dialog;
        this.activity = activity;
        this.items = items;
        this.selectedIndex = selectedIndex;
        this.callback = callback;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        String name = items.get(position);
        // convertView is ignored, so every call builds a new view and a new listener.
        CompoundButton button;
        boolean checked;
        if (callback != null) {
            button = new RadioButton(activity);
            button.setTag(position);
            // Example: selectedIndex 2 checks only the row at position 2 and keeps its button in
            // selectedButton.
            checked = position == selectedIndex;
            if (checked) {
                selectedButton = button;
            }
            button.setOnClickListener(new OptionClickListener3(this, 0));
        } else {
            button = new CheckBox(activity);
            button.setTag(name);
            checked = dialog.checked.contains(name);
            button.setOnClickListener(new OptionClickListener3(this, 1));
        }
        button.setText(name);
        button.setChecked(checked);
        button.setTextColor(checked ? -16711936 : -1);
        return button;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        observers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        observers.remove(observer);
    }
}
