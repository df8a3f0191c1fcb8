/*
 * Checked exception that tells, through one of three variants, why a function result could not be
 * produced, optionally carrying the underlying cause.
 */
package torn.omea.gui.models;

public class ResultUnavailableException extends Exception {
    private final Variant variant;

    public static enum Variant {
        NOT_EXIST, NO_ACCESS, UNAVAILABLE
    }

    public Variant getVariant() {
        return variant;
    }

    public ResultUnavailableException(Variant variant, Throwable cause) {
        super(cause);
        this.variant = variant;
    }

    public ResultUnavailableException(Variant variant) {
        this.variant = variant;
    }
}
