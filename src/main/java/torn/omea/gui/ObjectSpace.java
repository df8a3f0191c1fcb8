package torn.omea.gui;

/**
 * A set of objects given by a membership test.
 */
public interface ObjectSpace {
    boolean isValid(Object object);

    Class<?> commonClass();
}
