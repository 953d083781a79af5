/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.services;

import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.cesecore.authentication.tokens.AuthenticationToken;

/** A service worker that describes its own form. */
public interface CustomServiceWorkerUiSupport {

    List<CustomServiceWorkerProperty> getCustomUiPropertyList(AuthenticationToken admin, Properties currentProperties, Map<String, String> languageResource);
}
