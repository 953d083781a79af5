/*
 * Declares a client with two operations: fetching up to a given number of pending Intune
 * revocation requests, optionally for one issuer DN, and reporting per-device revocation results
 * back.
 */
package org.veldenex.intune;

import java.util.Collection;
import java.util.Optional;

import org.cesecore.azure.IntuneRestApi;
import org.veldenex.peerconnector.PeerConnectionSendException;

public interface IntuneClient {

     Collection<IntuneRestApi.RevocationRequest>  getRevocations(int max, Optional<String> issuerDn) throws LocalIntuneClientException, PeerConnectionSendException, PeerIntuneClientException;

     void updateRevocationStatus(Collection<IntuneRestApi.RevocationResult> deviceResults) throws PeerIntuneClientException, PeerConnectionSendException, LocalIntuneClientException;
}
