/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.cesecore.internal;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.Properties;

/** The CA server's log messages, by key. */
public class InternalResources {

    private static final InternalResources instance = new InternalResources();

    private final Properties messages = new Properties();

    private InternalResources() {
        try (InputStream in = InternalResources.class.getResourceAsStream("/intresources/intresources.en.properties")) {
            messages.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static InternalResources getInstance() {
        return instance;
    }

    public String getLocalizedMessage(final String key, final Object... params) {
        return MessageFormat.format(messages.getProperty(key, key), params);
    }
}
