package app.ui;

import java.util.ArrayList;

/**
 * isSuccess is an int status code, not a boolean.
 */
public interface ResultCallback3{
	public void onResult(int isSuccess, String message, ArrayList res);

	public void onFinished();
}
