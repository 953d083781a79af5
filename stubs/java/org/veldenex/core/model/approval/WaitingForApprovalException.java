/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.approval;

public class WaitingForApprovalException extends Exception {

    private static final long serialVersionUID = 1L;
}
