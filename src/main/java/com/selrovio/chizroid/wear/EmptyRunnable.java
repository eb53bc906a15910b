package com.selrovio.chizroid.wear;

/**
 * Failure callback that does nothing, so GPS start failures pass silently.
 */
public final class EmptyRunnable implements Runnable {
  public EmptyRunnable() {
  }
  /** owner: the screen that holds it (PhotoAlbumAct's scanTask); unused. */
  public EmptyRunnable(Object owner) {
  }
  public void run() {
  }
}
