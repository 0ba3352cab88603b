package com.raldanor.configmanager.agent.taskArgumentsDto;

public class EnforceLanServer implements Arguments{

    /**
     * Filled reflectively; null removes the enforced state.
     */
    Boolean lanServer;
    public EnforceLanServer() {
    }

    public Boolean getLanServer(){
        return lanServer;
    }
}
