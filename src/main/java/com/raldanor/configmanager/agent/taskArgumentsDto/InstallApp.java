package com.raldanor.configmanager.agent.taskArgumentsDto;

public class InstallApp implements Arguments{

    /**
     * Filled reflectively: the S3 URL of the package file.
     */
    String url;
    public InstallApp() {
    }

    public String getUrl(){
        return url;
    }
}
