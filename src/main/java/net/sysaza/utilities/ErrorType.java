package net.sysaza.utilities;

/**
 * The type (severity) of a message for the user; toString gives the text stored in the messages.
 */
public enum ErrorType {
    ERROR("Error"),
    WARNING("Warning");

    private final String label;

    ErrorType(String label) {
        this.label = label;
    }

    @Override
    public String toString() {
        // Returns the label, not the constant name; the label is the text stored in messages.
        return label;
    }
}
