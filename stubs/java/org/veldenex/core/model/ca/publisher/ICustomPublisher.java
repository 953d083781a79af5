/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

import java.security.cert.Certificate;
import java.util.Properties;

import org.cesecore.authentication.tokens.AuthenticationToken;
import org.cesecore.certificates.endentity.ExtendedInformation;
import org.cesecore.oscp.OcspResponseData;
import org.cesecore.util.ExternalScriptsAllowlist;

/** A publisher that the CA server loads by class name and calls to publish certificates and CRLs. */
public interface ICustomPublisher {

    void init(Properties properties);

    boolean storeCertificate(AuthenticationToken admin, Certificate certificate, String username, String password, String userDN,
            String caFingerprint, int status, int type, long revocationDate, int revocationReason, String tag, int certificateProfileId,
            long lastUpdate, ExtendedInformation extendedinformation) throws PublisherException;

    boolean storeCRL(AuthenticationToken admin, byte[] incrl, String cafp, int number, String userDN) throws PublisherException;

    boolean storeOcspResponseData(OcspResponseData ocspResponseData) throws PublisherException;

    void testConnection() throws PublisherConnectionException, FatalPublisherConnectionException;

    boolean isReadOnly();

    boolean willPublishCertificate(int status, long revocationDate);

    boolean isCallingExternalScript();

    void setExternalScriptsAllowlist(ExternalScriptsAllowlist allowList);
}
