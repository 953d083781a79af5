/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.ui.web.jsf.configuration;

/** The administration pages' helper bean. */
public class VeldenexJSFHelper {

    private static final VeldenexJSFHelper bean = new VeldenexJSFHelper();

    private final VeldenexJSFLanguageResource text = new VeldenexJSFLanguageResource();

    public static VeldenexJSFHelper getBean() {
        return bean;
    }

    public VeldenexJSFLanguageResource getText() {
        return text;
    }
}
