/*
 * Android dialog click listener that carries one choice number, fixed when it is built; onClick
 * reads that stored number rather than the button index the dialog passes in. A set of private
 * per-choice handler methods with the same dialog-and-int signature sits alongside it.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogChoiceListener implements DialogInterface.OnClickListener {
  /**
   * Set once in the constructor and final, so one instance stands for one choice; build a separate
   * listener for each choice.
   */
  public final int which;

  public DialogChoiceListener(int which) {
    this.which = which;
  }

  private final void handleChoice1(DialogInterface dialog, int id) {
  }

  private final void handleChoice2(DialogInterface dialog, int id) {
  }

  private final void handleChoice3(DialogInterface dialog, int id) {
  }

  private final void handleChoice4(DialogInterface dialog, int which) {
  }

  private final void handleChoice5(DialogInterface dialog, int which) {
  }

  private final void handleChoice6(DialogInterface dialog, int which) {
  }

  private final void handleChoice7(DialogInterface dialog, int id) {
  }

  private final void handleChoice8(DialogInterface dialog, int id) {
  }

  private final void handleChoice9(DialogInterface dialog, int id) {
  }

  private final void handleChoice10(DialogInterface dialog, int which) {
  }

  private final void handleChoice11(DialogInterface dialog, int which) {
  }

  private final void handleChoice12(DialogInterface dialog, int id) {
  }

  private final void handleChoice13(DialogInterface dialog, int which) {
  }

  private final void handleChoice14(DialogInterface dialog, int which) {
  }

  private final void handleChoice15(DialogInterface dialog, int id) {
  }

  private final void handleChoice16(DialogInterface dialog, int id) {
  }

  private final void handleChoice17(DialogInterface dialog, int which) {
  }

  private final void handleChoice18(DialogInterface dialog, int which) {
  }

  private final void handleChoice19(DialogInterface dialog, int id) {
  }

  private final void handleChoice20(DialogInterface dialog, int id) {
  }

  private final void handleChoice21(DialogInterface dialog, int which) {
  }

  private final void handleChoice22(DialogInterface dialog, int which) {
  }

  private final void handleChoice23(DialogInterface dialog, int id) {
  }

  private final void handleChoice24(DialogInterface dialog, int id) {
  }

  private final void handleChoice25(DialogInterface dialog, int which) {
  }

  private final void handleChoice26(DialogInterface dialog, int which) {
  }

  private final void handleChoice27(DialogInterface dialog, int id) {
  }
  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // The parameter named which shadows this field, so the this. prefix is what selects the stored
    // choice; the bare name would be the index of the clicked button or list item supplied by the
    // dialog.
    int choice = this.which;
  }
}
