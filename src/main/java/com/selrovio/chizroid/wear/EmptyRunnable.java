package com.selrovio.chizroid.wear;

/**
 * Failure callback that does nothing, so GPS start failures pass silently.
 */
final class EmptyRunnable implements Runnable {
  public void run() {
  }
}
