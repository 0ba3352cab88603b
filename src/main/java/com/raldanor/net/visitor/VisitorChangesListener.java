package com.raldanor.net.visitor;

public interface VisitorChangesListener {

    void onNewVisitor(String id, BrowserInfo info);

    void onLeftLastVisitor();
}
