/* Stand-in for the CA server's API: the plug-ins run against it here; the real class belongs to the CA server. */
package org.veldenex.core.model.ca.publisher;

import java.util.List;

/** One field of a custom publisher's form. Types: 0 text, 1 single select, 3 multiple select, 4 password. */
public class CustomPublisherProperty {

    private final String name;
    private final int type;
    private final List<String> options;
    private final List<String> optionTexts;
    private final String value;

    public CustomPublisherProperty(final String name, final int type, final String value) {
        this(name, type, null, null, value);
    }

    public CustomPublisherProperty(final String name, final int type, final List<String> options, final List<String> optionTexts,
            final String value) {
        this.name = name;
        this.type = type;
        this.options = options;
        this.optionTexts = optionTexts;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public List<String> getOptions() {
        return options;
    }

    public List<String> getOptionTexts() {
        return optionTexts;
    }

    public String getValue() {
        return value;
    }
}
