/*
 * Stores the index clicked in a dialog into a static field chosen by kind, so the choice stays
 * after the dialog closes. Kind 23 sets GeoJsonFigureEditor.sequence, and kinds 4 and 6 share
 * TrackStore.selectedItem. Kind 25 sets TrackStore.modeValue, and kinds outside 0 to 28 set
 * GeoJsonUtil.pendingCount. Every other kind in that range ignores the click.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogClickListener9 implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; it picks the target field on every click.
     */
    public final int kind;

    public DialogClickListener9(int kind) {
        this.kind = kind;
    }

    private void actionA(DialogInterface dialogInterface, int i) {
    }

    private void actionB(DialogInterface dialogInterface, int i) {
    }

    private void actionC(DialogInterface dialogInterface, int i) {
    }

    private void actionD(DialogInterface dialogInterface, int i) {
    }

    private void actionE(DialogInterface dialogInterface, int i) {
    }

    private void actionF(DialogInterface dialogInterface, int i) {
    }

    private void actionG(DialogInterface dialogInterface, int i) {
    }

    private void actionH(DialogInterface dialogInterface, int i) {
    }

    private void actionI(DialogInterface dialogInterface, int i) {
    }

    private void actionJ(DialogInterface dialogInterface, int i) {
    }

    private void actionK(DialogInterface dialogInterface, int i) {
    }

    private void actionL(DialogInterface dialogInterface, int i) {
    }

    private void actionM(DialogInterface dialogInterface, int i) {
    }

    private void actionN(DialogInterface dialogInterface, int i) {
    }

    private void actionO(DialogInterface dialogInterface, int i) {
    }

    private void actionP(DialogInterface dialogInterface, int i) {
    }

    private void actionQ(DialogInterface dialogInterface, int i) {
    }

    private void actionR(DialogInterface dialogInterface, int i) {
    }

    private void actionS(DialogInterface dialogInterface, int i) {
    }

    private void actionT(DialogInterface dialogInterface, int i) {
    }

    private void actionU(DialogInterface dialogInterface, int i) {
    }

    private void actionV(DialogInterface dialogInterface, int i) {
    }

    private void actionW(DialogInterface dialogInterface, int i) {
    }

    private void actionX(DialogInterface dialogInterface, int i) {
    }

    private void actionY(DialogInterface dialog, int which) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // which is the clicked list position that Android passes, or a negative constant for a
        // button, and it is stored unchanged.
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
                break;
            case 23:
                GeoJsonFigureEditor.sequence = which;
                break;
            case 4:
                // Kinds 4 and 6 write the same field, so whichever was clicked last wins.
                TrackStore.selectedItem = which;
                break;
            case 5:
                break;
            case 6:
                TrackStore.selectedItem = which;
                break;
            case 25:
                TrackStore.modeValue = which;
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
            case 26:
            case 27:
            case 28:
                break;
            default:
                // Reached only by kinds below 0 or above 28, since every value from 0 to 28 has
                // its own label.
                GeoJsonUtil.pendingCount = which;
                break;
        }
    }
}
