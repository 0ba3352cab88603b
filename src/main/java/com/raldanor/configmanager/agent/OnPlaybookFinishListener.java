/*
 * Receives the report once no playbook tasks remain running.
 */
package com.raldanor.configmanager.agent;

public interface OnPlaybookFinishListener 
{
    void onFinished(Report result);
}
