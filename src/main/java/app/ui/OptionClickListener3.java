/*
 * Click handler for GroupListAdapter buttons: kind 0 keeps one button selected at a time and
 * reports its index, any other kind toggles the button's tag in the dialog's checked set.
 */
package app.ui;

import android.view.View;
import android.widget.CompoundButton;

public final class OptionClickListener3 implements View.OnClickListener
{
    public final int kind;
    public final GroupListAdapter panel;

    public OptionClickListener3(GroupListAdapter panel, int i)
    {
        this.kind = i;
        this.panel = panel;
    }

    @Override
    public final void onClick(View view)
    {
        switch (this.kind)
        {
            case 0:
                CompoundButton btn = (CompoundButton) view;
                int index = (Integer) btn.getTag();
                GroupListAdapter adapter = this.panel;
                // The previous selection is unchecked and turned white (-1) before the new one is
                // stored and turned green (-16711936).
                CompoundButton prev = adapter.selectedButton;
                if (prev != null)
                {
                    prev.setChecked(false);
                    adapter.selectedButton.setTextColor(-1);
                }
                adapter.selectedIndex = index;
                adapter.selectedButton = btn;
                btn.setTextColor(-16711936);
                // Only the index from the button's tag is passed to the adapter's callback.
                adapter.callback.onResult(index, 0, null);
                break;
            default:
                CompoundButton btn2 = (CompoundButton) view;
                String tag = (String) btn2.getTag();
                // The tag is added or removed to match the button's state, with the same green and
                // white colours as single selection.
                boolean checked = btn2.isChecked();
                GroupListAdapter adapter2 = this.panel;
                if (checked)
                {
                    adapter2.dialog.checked.add(tag);
                    btn2.setTextColor(-16711936);
                }
                else
                {
                    adapter2.dialog.checked.remove(tag);
                    btn2.setTextColor(-1);
                }
                break;
        }
    }
}
