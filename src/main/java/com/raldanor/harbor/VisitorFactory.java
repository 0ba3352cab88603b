/*
 * Produces a Visitor for a remote address and the HarborClient it came through.
 */
package com.raldanor.harbor;

import com.raldanor.harbor.client.HarborClient;

public interface VisitorFactory {
    Visitor getPeer(String remoteAddress, HarborClient client);
}
