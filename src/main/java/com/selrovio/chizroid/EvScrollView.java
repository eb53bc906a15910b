/*
 * A ScrollView that keeps its latest vertical scroll offset whenever the scroll position changes;
 * the constructors only hand their arguments to the superclass.
 */
package com.selrovio.chizroid;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class EvScrollView extends ScrollView {


    /**
     * Vertical offset in pixels, set from each scroll change; zero until the first one.
     */
    private int scrollY;


    public EvScrollView(Context context) {
        super(context);
    }


    public EvScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public EvScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
    	super.onScrollChanged(l, t, oldl, oldt);
   		// t is the new top offset, recorded after the superclass has handled the change.
   		scrollY=t;
    }

    
}
