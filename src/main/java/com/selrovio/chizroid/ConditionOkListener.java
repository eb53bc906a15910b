/*
 * Reads the five text fields and the checkbox into a RouteCondition and saves it through
 * RoutelabListAct.saveCondition. It then starts a new RoutelabListAct with the conditions as
 * extras. The map centre given at construction is sent only when the checkbox is ticked.
 */
package com.selrovio.chizroid;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

/**
 * OK of RoutelabListAct's condition dialog: keeps the conditions and opens the list with them,
 * p1 the keyword, p2 the authors and p3 the tags (comma-separated), XY the map centre "lon,lat"
 * when the search is around it.
 */
final class ConditionOkListener implements DialogInterface.OnClickListener {
    private final EditText edA1, edA2, edT1, edT2, edK;
    private final CheckBox chkUseGH;
    private final Activity activity;
    private final float centerLongi, centerLati;

    ConditionOkListener(EditText edA1, EditText edA2, EditText edT1, EditText edT2, EditText edK,
            CheckBox chkUseGH, Activity activity, float centerLongi, float centerLati) {
        this.edA1 = edA1;
        this.edA2 = edA2;
        this.edT1 = edT1;
        this.edT2 = edT2;
        this.edK = edK;
        this.chkUseGH = chkUseGH;
        this.activity = activity;
        this.centerLongi = centerLongi;
        this.centerLati = centerLati;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RouteCondition rc = new RouteCondition();
        // Each field is trimmed first, so a field holding only spaces counts as empty in join
        // below.
        rc.author1 = edA1.getText().toString().trim();
        rc.author2 = edA2.getText().toString().trim();
        rc.tag1 = edT1.getText().toString().trim();
        rc.tag2 = edT2.getText().toString().trim();
        rc.keyword = edK.getText().toString().trim();
        rc.useGeohash = chkUseGH.isChecked();
        RoutelabListAct.saveCondition(activity, rc);

        Intent it = new Intent(activity, RoutelabListAct.class);
        it.putExtra("p1", rc.keyword);
        it.putExtra("p2", join(rc.author1, rc.author2));
        it.putExtra("p3", join(rc.tag1, rc.tag2));
        // The floats are joined in their default string form, so a centre of 139.75, 35.68 gives
        // "139.75,35.68".
        if (rc.useGeohash) it.putExtra("XY", centerLongi + "," + centerLati);
        activity.startActivity(it);
    }

    private static String join(String a, String b) {
        // An empty part is left out so no stray comma is sent: ("a", "") gives "a", ("a", "b")
        // gives "a,b", and two empty parts give "".
        return a.isEmpty() ? b : b.isEmpty() ? a : a + "," + b;
    }
}
