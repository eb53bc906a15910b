/*
 * Dialog click handler whose buttonId decides what a click does. A few ids store the clicked index
 * which in a static setting, some dismiss the dialog, and the rest do nothing. Results are kept
 * only in static fields of SettingAct, TileMapUtil and TrackPlayer, where other code has to read
 * them.
 */
package app.ui;

import android.content.DialogInterface;

import com.selrovio.chizroid.SettingAct;

public final class SettingDialogClickListener implements DialogInterface.OnClickListener {

  public final int buttonId;

  public SettingDialogClickListener(int _id){
    buttonId = _id;
  }

  @Override
  public final void onClick(DialogInterface di, int which){
    switch(buttonId){
      // Ids 0 to 12 reach the break and do nothing.
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        break;

      case 13:
        // For a list dialog, which is the position of the tapped item, so picking the third zoom
        // entry stores 2.
        SettingAct.selectedZoom = which;
        break;

      // Ids 15 and 18 dismiss the dialog and then share the plain return of 14 and 17, which leave
      // the dialog alone.
      case 15:
        di.dismiss();
        // fall through
      case 14:
        return;

      case 16:
        di.dismiss();
        return;

      case 18:
        di.dismiss();
        // fall through
      case 17:
        return;

      case 23:
        // Only id 23 stores which; ids 19 to 22 just return.
        TileMapUtil.spareValue = which;
        // fall through
      case 19:
      case 20:
      case 21:
      case 22:
        return;

      case 28:
        // Only id 28 stores which as the base delay; ids 24 to 27 just return. Any id not listed,
        // such as 29, does nothing.
        TrackPlayer.baseDelay = which;
        // fall through
      case 24:
      case 25:
      case 26:
      case 27:
        return;

      default:
        return;
    }
  }

  private final void ignoreButtonA(DialogInterface di, int which) {}
  private final void ignoreButtonB(DialogInterface di, int which) {}
  private final void ignoreButtonC(DialogInterface di, int which) {}
  private final void ignoreButtonD(DialogInterface di, int which) {}
  private final void ignoreButtonE(DialogInterface di, int which) {}
  private final void ignoreButtonF(DialogInterface di, int which) {}
  private final void ignoreButtonG(DialogInterface di, int which) {}
  private final void ignoreButtonH(DialogInterface di, int which) {}
  private final void ignoreButtonI(DialogInterface di, int which) {}
  private final void ignoreButtonJ(DialogInterface di, int which) {}
  private final void ignoreButtonK(DialogInterface di, int which) {}
  private final void ignoreButtonL(DialogInterface di, int which) {}
  private final void ignoreButtonM(DialogInterface di, int which) {}
  private final void ignoreButtonN(DialogInterface di, int which) {}
  private final void ignoreButtonO(DialogInterface di, int which) {}
  private final void ignoreButtonP(DialogInterface di, int which) {}
  private final void ignoreButtonQ(DialogInterface di, int which) {}
  private final void ignoreButtonR(DialogInterface di, int which) {}
  private final void ignoreButtonS(DialogInterface di, int which) {}
  private final void ignoreButtonT(DialogInterface di, int which) {}
  private final void ignoreButtonU(DialogInterface di, int which) {}
  private final void ignoreButtonV(DialogInterface di, int which) {}
  private final void ignoreButtonW(DialogInterface di, int which) {}
  private final void ignoreButtonX(DialogInterface di, int which) {}
}
