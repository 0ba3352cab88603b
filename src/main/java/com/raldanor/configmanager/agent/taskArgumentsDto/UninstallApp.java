/*
 * Argument holder for an uninstall task: the name of the package to remove, null until filled.
 */
package com.raldanor.configmanager.agent.taskArgumentsDto;

public class UninstallApp implements Arguments{

    /**
     * Filled reflectively.
     */
    String packageName;
    public UninstallApp() {
    }

    public String getPackageName(){
        return packageName;
    }
}
