/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.ui.web.jsf.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;

/** The texts of the administration pages, by key, read from the language file of the plug-ins. */
public class VeldenexJSFLanguageResource extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;

    public static final String LANGUAGE_FILE = "/languages/languagefile.en.properties";

    public VeldenexJSFLanguageResource() {
        try (InputStream in = VeldenexJSFLanguageResource.class.getResourceAsStream(LANGUAGE_FILE)) {
            final Properties texts = new Properties();
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            texts.stringPropertyNames().forEach(key -> put(key, texts.getProperty(key)));
        } catch (IOException e) {
            throw new IllegalStateException("Can not read " + LANGUAGE_FILE, e);
        }
    }
}
