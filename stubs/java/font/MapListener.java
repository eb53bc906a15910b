package font;

/** Stand-in for AppCompat's font-loaded callback (library code in app.dispatch.DispatchTask kind 0): it holds the text view. */
public class MapListener {
    public Object textView;
}
