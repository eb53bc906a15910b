package androidx.emoji2.text;

import android.content.Context;
import android.widget.Toast;

import com.selrovio.chizroid.R;

/**
 * The app's runnable that several screens post to the UI thread once a background job ends, chosen
 * by kind; value is the job's count or limit, v0 its owner. Kind 10: the altitude query of a long
 * route fell back to the 10 m elevation tiles (value is the limit in km, v0 the context).
 */
public final class j_2 implements Runnable {
    public final int value;
    public final int kind;
    public final Object v0;

    public j_2(int value, int kind, Object v0) {
        this.value = value;
        this.kind = kind;
        this.v0 = v0;
    }

    @Override
    public void run() {
        switch (kind) {
            case 10:
                Context context = (Context) v0;
                Toast.makeText(context, context.getString(R.string.gaa_t_dem10, value), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
    }
}
