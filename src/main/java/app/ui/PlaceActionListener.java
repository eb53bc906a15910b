package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.selrovio.chizroid.MainAct;
import com.selrovio.chizroid.R;

public final class PlaceActionListener implements View.OnClickListener {
   public final MyLocDialog owner;
   public final Waypoint place;
   public final EditText nameField;
   public final int mode;

   public PlaceActionListener(MyLocDialog owner, Waypoint place, EditText nameField, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.place = place;
      this.nameField = nameField;
   }

   @Override
   public final void onClick(View view) {
      switch (this.mode) {
         case 0:
            AppUtil.sendToNavicon((MainAct)this.owner.urlGroupIds, this.place.lon, this.place.lat, this.nameField.getText().toString());
            break;
         default:
            MainAct act = (MainAct)this.owner.urlGroupIds;
            // The altitude lookup takes latitude first and narrows both coordinates to float. A
            // null result means no altitude extra is sent.
            Integer altitude = AltitudeHelper.getAltitudeMeters(act, (float)this.place.lat, (float)this.place.lon);
            MainAct context = (MainAct)this.owner.urlGroupIds;
            double lat = this.place.lat;
            double lon = this.place.lon;
            String text = this.nameField.getText().toString();
            String placeName;
            // The name field may still show one of three placeholder strings (address loading,
            // address load error, image load error); any of these counts as no name, so a
            // placeholder is never sent as PlaceName.
            if (!context.getString(R.string.ba_address_loading).equals(text)
                  && !context.getString(R.string.ba_address_loaderror).equals(text)
                  && !context.getString(R.string.gu_imgshere_loaderror).equals(text)) {
               placeName = text;
            } else {
               placeName = null;
            }

            if (AppUtil.isPackageAtLeast(1201, context, "jp.or.sunrisesetcalculator")) {
               Intent intent = new Intent("android.intent.action.MAIN");
               intent.setClassName("jp.or.sunrisesetcalculator", "jp.or.sunrisesetcalculator.MainActivity");
               // TextUtils.isEmpty covers both null and an empty field, so PlaceName is only added
               // for real text.
               if (!TextUtils.isEmpty(placeName)) {
                  intent.putExtra("PlaceName", placeName);
               }

               intent.putExtra("Longitude", lon);
               intent.putExtra("Latitude", lat);
               if (altitude != null) {
                  intent.putExtra("Altitude", altitude.intValue());
               }

               // A missing activity is swallowed silently, so the toast appears only after
               // startActivity succeeds.
               try {
                  context.startActivity(intent);
                  Toast.makeText(context, R.string.eu_t_sunriseset, 1).show();
               } catch (ActivityNotFoundException ignored) {
               }
            } else {
               context.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("market://details?id=jp.or.sunrisesetcalculator")));
            }
      }
   }
}
