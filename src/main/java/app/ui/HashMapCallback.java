/*
 * Callback interface that receives a HashMap result through its single method.
 */
package app.ui;

import java.util.HashMap;

public interface HashMapCallback {
	void onResult(HashMap map);
}
