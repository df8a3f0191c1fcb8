/*
 * Sorts model elements by a function model's results with a comparator.
 */
package torn.omea.gui.models;

import java.util.Comparator;

public interface SortableModel<E> {
    void sortUsingModels(ObjectFunctionModel<E,?> function, Comparator comparator);
}
