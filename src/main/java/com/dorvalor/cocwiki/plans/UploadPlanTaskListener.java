/*
 * Callback that receives whether a plan upload succeeded.
 */
package com.dorvalor.cocwiki.plans;

public interface UploadPlanTaskListener {
    void onTaskFinished(boolean result);
}
