package androidx.lifecycle;

/**
 * Stand-in for AndroidX lifecycle's ViewModel under its shrunk name: a() is called once when the
 * store drops the model (onCleared), to release what it holds.
 */
public class h0_2 {
    public void a() {
    }
}
