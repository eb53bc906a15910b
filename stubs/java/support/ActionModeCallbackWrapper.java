package support;

import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;

import androidx.appcompat.view.SupportActionModeWrapper;

import java.util.ArrayList;

import collection.SimpleMap;

/**
 * Stand-in for AppCompat's callback wrapper of a framework ActionMode.Callback (its fields are
 * package-private in the library): callback gets framework action modes and menus, each support
 * action mode wrapped once (wrap) and each menu once (menus).
 */
public final class ActionModeCallbackWrapper {
    public final Context context;
    public final ActionMode.Callback callback;
    public final SimpleMap<Menu, Menu> menus = new SimpleMap<>();
    private final ArrayList<androidx.appcompat.view.ActionMode> modes = new ArrayList<>();
    private final ArrayList<SupportActionModeWrapper> wrappers = new ArrayList<>();

    public ActionModeCallbackWrapper(Context context, ActionMode.Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    public ActionMode wrap(androidx.appcompat.view.ActionMode mode) {
        for (int i = 0; i < modes.size(); i++) {
            if (modes.get(i) == mode) {
                return wrappers.get(i);
            }
        }
        SupportActionModeWrapper wrapper = new SupportActionModeWrapper(context, mode);
        modes.add(mode);
        wrappers.add(wrapper);
        return wrapper;
    }
}
