/*
 * Runnable that stores the string it was built with into one field of a Waypoint each time it
 * runs: types 0 and 1 set extra, and every other type sets tag.
 */
package app.ui;

public final class StringFieldSetter implements Runnable {
    public final int type;
    public final Waypoint target;
    public final String value;

    public StringFieldSetter(final Waypoint ll4Active, final String value, final int type) {
        this.type = type;
        this.target = ll4Active;
        this.value = value;
    }

    @Override
    public final void run() {
        // Negative types and any type from 2 upward reach tag, through the explicit cases or
        // through default.
        switch (this.type) {
            case 0: {
                this.target.extra = this.value;
                break;
            }
            case 1: {
                this.target.extra = this.value;
                break;
            }
            case 2: {
                this.target.tag = this.value;
                break;
            }
            case 3: {
                this.target.tag = this.value;
                break;
            }
            case 4: {
                this.target.tag = this.value;
                break;
            }
            default: {
                this.target.tag = this.value;
                break;
            }
        }
    }
}
