/*
 * Receives download progress: a reset with label and maximum, then running totals.
 */
package com.taltalix.ftr.loader;

public interface ProgressUpdater {
  public void resetProgress(String message, int max);
  public void updateProgress(int value);
}
