/*
 * Callback interface that reports a selected list position.
 */
package com.rennerex.app;

public interface PositionCallback {
    public void onPositionSelected(int position);
}
