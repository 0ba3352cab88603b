package com.raldanor.net.visitor;

/**
 * What the visitor's browser tells of itself when it arrives (the VISITOR message's browserinfo JSON).
 */
public class BrowserInfo {

    public String browser;
    public String version;
    public String os;
}
