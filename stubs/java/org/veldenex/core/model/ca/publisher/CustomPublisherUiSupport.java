/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

import java.util.List;

import org.cesecore.authentication.tokens.AuthenticationToken;

/** A custom publisher that describes its own form. */
public interface CustomPublisherUiSupport {

    List<CustomPublisherProperty> getCustomUiPropertyList(AuthenticationToken authenticationToken);

    List<String> getCustomUiPropertyNames();

    int getPropertyType(String label);
}
