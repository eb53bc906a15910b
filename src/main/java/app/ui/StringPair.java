/*
 * Mutable holder that pairs a key string with a value string.
 */
package app.ui;

public final class StringPair {
	public String key;
	public String value;

	public StringPair() {
	}

	public StringPair(String key, String value) {
		this.key = key;
		this.value = value;
	}
}
