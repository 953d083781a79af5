/*
 * Serves Intune requests that arrive over a peer connection: it advertises the two Intune message
 * types it accepts, then dispatches each received message by its type. Each handler builds a fresh
 * LocalIntuneClient from the message's credentials, the sender's authentication token, and the key
 * binding, crypto token and certificate store sessions taken from the EJB bridge. It makes one
 * call on that client and wraps the outcome in a peer response. Failures a handler catches are
 * returned as a GenericErrorResponseMessage instead of being thrown.
 */
package org.veldenex.intune;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.azure.IntuneRestApi;
import org.veldenex.core.ejb.EjbBridgeSessionLocal;
import org.veldenex.core.ejb.EnterpriseEditionEjbBridgeSessionLocal;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerMessage;
import org.veldenex.intune.msg.IntuneGetRevocationsPeerResponse;
import org.veldenex.intune.msg.IntuneMessageType;
import org.veldenex.intune.msg.IntuneUpdateRevocationResultsPeerMessage;
import org.veldenex.intune.msg.IntuneUpdateRevocationResultsPeerResponse;
import org.veldenex.peerconnector.GenericErrorResponseMessage;
import org.veldenex.peerconnector.PeerConnectionSendException;
import org.veldenex.peerconnector.PeerMessage;
import org.veldenex.peerconnector.PeerMessageListener;

public class IntuneMessageListener implements PeerMessageListener {
	private static final Logger log = Logger.getLogger(IntuneMessageListener.class);
	
	@Override
	public List<String> getSupportedMessageTypes() {
		final ArrayList<String> messageTypes = new ArrayList<>();
		messageTypes.add(IntuneMessageType.INTUNE_GET_REVOCATIONS.name());
		messageTypes.add(IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS.name());
		return messageTypes;
	}

	@Override
	public PeerMessage receiveAndRespond(PeerMessage peerMessage, EjbBridgeSessionLocal ejbBridgeSession, EnterpriseEditionEjbBridgeSessionLocal enterpriseEditionEjbBridgeSession) {
		log.debug("Received peer messsage:"+peerMessage.getMessageType());
		// valueOf throws IllegalArgumentException for a type name that is not an IntuneMessageType
		// constant, and a constant other than the two handled ones falls through and yields null.
		final IntuneMessageType messageType = IntuneMessageType.valueOf(peerMessage.getMessageType());
		if (messageType==IntuneMessageType.INTUNE_GET_REVOCATIONS) {
			return getRevocationsFromIntune(peerMessage.getAuthenticationToken(), new IntuneGetRevocationsPeerMessage(peerMessage), ejbBridgeSession);
		} else if (messageType==IntuneMessageType.INTUNE_UPDATE_REVOCATION_STATUS) {
			return uploadRevocationResultsToIntune(peerMessage.getAuthenticationToken(), new IntuneUpdateRevocationResultsPeerMessage(peerMessage), ejbBridgeSession);
		}
		return null;
	}

	private PeerMessage uploadRevocationResultsToIntune(AuthenticationToken authenticationToken, IntuneUpdateRevocationResultsPeerMessage peerMessage, EjbBridgeSessionLocal ejbs) {
		try {
			// A new client is built for each message, so credentials from one request are not
			// reused for the next.
			LocalIntuneClient client = new LocalIntuneClient(authenticationToken, peerMessage.getCredentials(), ejbs.getInternalKeyBindingMgmtSession(), ejbs.getCryptoTokenManagementSession(), ejbs.getCertificateStoreSession());
			log.debug("Updating revocation status with Intune using client:"+client);
			client.updateRevocationStatus(peerMessage.getRevocationResults());			
			return new IntuneUpdateRevocationResultsPeerResponse();
		} catch (PeerIntuneClientException | PeerConnectionSendException | LocalIntuneClientException e) {
			return new GenericErrorResponseMessage(e);
		}
		
	}
	
	private PeerMessage getRevocationsFromIntune(AuthenticationToken authenticationToken, IntuneGetRevocationsPeerMessage peerMessage, EjbBridgeSessionLocal ejbs) {
		try {
			LocalIntuneClient client = new LocalIntuneClient(authenticationToken, peerMessage.getCredentials(), ejbs.getInternalKeyBindingMgmtSession(), ejbs.getCryptoTokenManagementSession(), ejbs.getCertificateStoreSession());
			log.debug("Downloading revocations from Intune using client:"+client);
			Collection<IntuneRestApi.RevocationRequest> revocations = client.getRevocations(peerMessage.getMaxDownloads(), peerMessage.getIssuerDn());
			// Checking the level first avoids formatting every revocation when debug logging is
			// off.
			if (log.isDebugEnabled()) {
				revocations.forEach(r->log.debug("revocation:"+IntuneRevocationWorker.toString(r)));
			}
			// The downloaded requests are returned to the peer unchanged inside the response.
			return new IntuneGetRevocationsPeerResponse(revocations);
		} catch (LocalIntuneClientException e) {
			return new GenericErrorResponseMessage(e);
		}
	}



}
