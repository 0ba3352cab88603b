/*
 * Callback that receives each new goal interval, in milliseconds, from JitterControl.
 */
package com.raldanor.service.screen;

public interface FrequencyListener {
    void onChanged(int frequency);

}
