/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

import java.util.List;

import org.veldenex.core.model.services.CustomServiceWorkerProperty;

/** One field of a custom publisher's form; its fields are those of a service worker's form. */
public class CustomPublisherProperty extends CustomServiceWorkerProperty {

    public CustomPublisherProperty(final String name, final int type, final String value) {
        super(name, type, value);
    }

    public CustomPublisherProperty(final String name, final int type, final List<String> options, final List<String> optionTexts, final String value) {
        super(name, type, options, optionTexts, value);
    }
}
