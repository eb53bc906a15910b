/*
 * Callback that receives one key string and one value string per event.
 */
package app.ui;

public interface StringPairListener {
	void onEvent(String key, String value);
}
