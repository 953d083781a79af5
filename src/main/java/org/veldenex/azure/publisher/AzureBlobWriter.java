/*
 * Uploads and deletes blobs in Azure Blob Storage through its REST interface, using a bearer token
 * fetched from the Microsoft login service for each request. A writer holds either a client secret
 * or a certificate and private key. getAzureCredentials picks the matching authenticator, and
 * getScope turns the configured resource into the token scope. write sends a PUT and the delete
 * methods send a DELETE, each opening and closing its own HTTP client. Non-2xx responses, I/O
 * failures and token failures all surface as this package's AzureException.
 */
package org.veldenex.azure.publisher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.cesecore.azure.AzureAuthenticator;
import org.cesecore.azure.AzureCertificateAuthenticator;
import org.cesecore.azure.AzureClientAndSecretAuthenticator;
import org.cesecore.azure.HttpClientWithProxySupport;

/**
 * Base class used to write objects to Azure Blob Storage via REST interface.
 */
public class AzureBlobWriter {
    
    /**
     * Sent as the x-ms-version header on both PUT and DELETE, selecting the Blob Storage REST API
     * version the service applies.
     */
    private static final String BLOB_STORAGE_VERSION = "2019-12-12";

    /** Default resource scope to use. */
    public static final String DEFAULT_BLOB_STORAGE_RESOURCE = "https://storage.azure.com/";
    
    /** Default hostname of blob storage service. */
    public static final String DEFAULT_BLOB_STORAGE_HOST = "blob.core.windows.net";

    private static final Logger log = Logger.getLogger(AzureBlobWriter.class);

    private final String tenant;
    private final String clientId;

    /**
     * Either clientSecret is set, or clientCertificate and clientPrivateKey are set; each
     * constructor nulls the other side. getAzureCredentials chooses by whether clientSecret is
     * blank.
     */
    private String clientSecret     = null;
    private PrivateKey clientPrivateKey   = null;
    private X509Certificate clientCertificate    = null;
    /**
     * Resource the token is requested for; getScope calls endsWith on it, so it must not be null.
     */
    private String blobStorageResource;
    
    /** Constructor using a secret to authenticate. */
    public AzureBlobWriter(String tenant, String clientId, String clientSecret, String blobStorageResource) {
        this.tenant = tenant;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        this.clientCertificate = null;
        this.clientPrivateKey = null;
        this.blobStorageResource=blobStorageResource;
    }

    /** Constructor using certificate and private key to authenticate. */
    public AzureBlobWriter(String tenant, String clientId, X509Certificate clientCertificate, PrivateKey clientPrivateKey, String blobStorageResource) {
        this.tenant = tenant;
        this.clientId = clientId;
        this.clientCertificate = clientCertificate;
        this.clientPrivateKey = clientPrivateKey;
        this.clientSecret = null;
        this.blobStorageResource=blobStorageResource;
    }

    /**
     * Write blob to blob storage. 
     * 
     * @param url REST resource URL of the blob
     * @param contents blob contents bytes
     * @param contentType contentType (MIME type) of blob
     * @param filename of blob (used in Content-Disposition header) 
     * @throws AzureException on error
     */
    public void write(URI url, byte[] contents, String contentType, String filename) throws AzureException {
        log.debug("Writing blob to " + url);
        try {
            // A new authenticator and token are obtained on every call; a token failure here is
            // wrapped with the URL by the catch below.
            final AzureAuthenticator credentials = getAzureCredentials();
            final AzureAuthenticator.BearerToken token = credentials.getBearerTokenForResource(getScope());

            final HttpPut blobPut = new HttpPut(url);
            blobPut.setHeader("Authorization", "Bearer " + token.getToken());
            blobPut.setHeader("x-ms-version",BLOB_STORAGE_VERSION);
            blobPut.setHeader("Content-Type", contentType);
            // Content-Type describes this request body, while the x-ms-blob-* headers set the
            // properties stored with the blob.
            blobPut.setHeader("x-ms-blob-content-type", contentType);
            blobPut.setHeader("x-ms-blob-type", "BlockBlob");
            blobPut.setHeader("x-ms-blob-content-disposition", "attachment; filename="+filename);
            blobPut.setEntity(new ByteArrayEntity(contents));
            // The client and the response are both closed when this block ends, so the error body
            // must be read inside it.
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    CloseableHttpResponse blobPutResponse = httpClient.execute(blobPut);) {
                if (!isOk(blobPutResponse.getStatusLine().getStatusCode())) {
                    log.error("Error writing blob to Azure: " + blobPutResponse.getStatusLine());
                    // The response body is read only when debug logging is on.
                    if (log.isDebugEnabled()) {
                        final ByteArrayOutputStream errorResponseBody = new ByteArrayOutputStream();
                        blobPutResponse.getEntity().writeTo(errorResponseBody);
                        log.debug("Azure error message:" + new String(errorResponseBody.toByteArray()));
                    }
                    // This is this package's AzureException, which the catch below does not match,
                    // so it propagates as is, carrying the status code and reason phrase.
                    throw new AzureException(url, blobPutResponse.getStatusLine().getStatusCode(), blobPutResponse.getStatusLine().getReasonPhrase());
                }
            }

        } catch (IOException | org.cesecore.azure.AzureException e) {
            // I/O failures and token errors are wrapped with the URL and kept as the cause. The
            // token errors come from the cesecore class of the same simple name.
            throw new AzureException(url,e);
        }
    }

    /**
     * A non-blank secret selects secret authentication, with no proxy. A secret that is null,
     * empty or whitespace falls through to the certificate and key, even if those are null.
     */
    private AzureAuthenticator getAzureCredentials() {
        if (StringUtils.isNotBlank(clientSecret)) {
            return new AzureClientAndSecretAuthenticator("https://login.microsoftonline.com/", tenant, clientId, clientSecret, HttpClientWithProxySupport.noProxy());
        } else {
            return new AzureCertificateAuthenticator("https://login.microsoftonline.com/", tenant, clientId, clientCertificate, clientPrivateKey, HttpClientWithProxySupport.noProxy());
        }
    }

    /**
     * True only for 2xx codes: 201 passes, while 304 and 404 fail.
     */
    private boolean isOk(int statusCode) {
        return statusCode>=200 && statusCode < 300;
    }
    
    /**
     * Delete blob from blob storage.
     * 
     * @param url location of blob to be deleted
     * @param ignoreNotFound if true, a 404 response is not treated as an error
     * @throws AzureException on error
     */
    protected void delete(URI url, boolean ignoreNotFound) throws AzureException {
        log.debug("Deleting blob " + url);
        try {
            final AzureAuthenticator credentials = getAzureCredentials();
            final AzureAuthenticator.BearerToken token = credentials.getBearerTokenForResource(getScope());
        
            final HttpDelete blobDelete = new HttpDelete(url);
            blobDelete.setHeader("Authorization", "Bearer " + token.getToken());
            blobDelete.setHeader("x-ms-version",BLOB_STORAGE_VERSION);
            try (CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                    CloseableHttpResponse blobDeleteResponse = httpClient.execute(blobDelete);) {
                // The token and header steps match write, but there is no body. The status is kept
                // so a 404 can be told apart below.
                int statusCode=blobDeleteResponse.getStatusLine().getStatusCode();
                if (!isOk(statusCode)) {
                    // With ignoreNotFound set, a 404 is only logged and the method returns
                    // normally. A 404 without the flag, or a 403 in either case, throws below.
                    if(statusCode==404 && ignoreNotFound) {
                        log.debug(url + " not found, not throwing exception");
                    }else {
                        log.error("Error deleting blob from Azure: " + blobDeleteResponse.getStatusLine());
                        if (log.isDebugEnabled()) {
                            final ByteArrayOutputStream errorResponseBody = new ByteArrayOutputStream();
                            blobDeleteResponse.getEntity().writeTo(errorResponseBody);
                            log.debug("Azure error message:" + new String(errorResponseBody.toByteArray()));
                        }
                        throw new AzureException(url, statusCode, blobDeleteResponse.getStatusLine().getReasonPhrase());
                    }
                } else {
                    log.debug(url + " deleted");
                }
            }
        } catch (IOException | org.cesecore.azure.AzureException e) {
            throw new AzureException(url,e);
        }
    }

    /**
     * Appends .default, adding a slash only when one is missing: "res/" and "res" both give
     * "res/.default".
     */
    private String getScope() {
        
        String scope = blobStorageResource;
        if (scope.endsWith("/")) {
            scope=scope+".default";
        }
        else
        {
            scope=scope+"/.default";
        }

        return scope;
    }

    /**
     * Delete blob from Azure storage. Will throw exception if blob doesn't exist.
     * 
     * @param url of blob to delete
     * @throws AzureException on error
     */
    public void delete(URI url) throws AzureException {
        // A 404 is reported as an AzureException here.
        delete(url,false);
    }
    
    /**
     * Delete blob from Azure storage, but don't throw exception if blob isn't found.
     * 
     * @param url of blob to delete
     * @throws AzureException on error
     */
    public void deleteIgnoreNotFoundError(URI url) throws AzureException {
        // The listener uses this to remove an earlier blob that may already be gone.
        delete(url,true);
    }

  
}
