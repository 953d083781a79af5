/*
 * Checked exception for failed blob requests, holding the URL and either the wrapped cause or the
 * HTTP status and reason phrase.
 */
package org.veldenex.azure.publisher;

import java.net.URI;

public class AzureException extends Exception {

    public AzureException(URI url, Exception e) {
        super("Error writing to: " + url + ". " + e.getLocalizedMessage(), e);
    }

    public AzureException(URI url, int statusCode, String reasonPhrase) {
        super("Error writing to: " + url + ".  Http error code = " + statusCode + " " + reasonPhrase);
    }
    
    

}
