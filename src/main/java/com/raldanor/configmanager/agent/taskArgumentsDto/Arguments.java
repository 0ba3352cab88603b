package com.raldanor.configmanager.agent.taskArgumentsDto;

/**
 * Helper interface used to map other classes into taskArgument.
 */
public interface Arguments {

}
