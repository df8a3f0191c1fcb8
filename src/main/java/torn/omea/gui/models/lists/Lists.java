/*
 * Static factory methods that build list models: one chaining several lists, one holding a single
 * element, and a sorted view of a set whose order comes from a function and comparator.
 */
package torn.omea.gui.models.lists;

import java.util.Comparator;

import torn.omea.gui.models.ObjectFunctionModel;
import torn.omea.gui.models.sets.ObjectSetModel;

public class Lists
{

	public static<T> ObjectListModel<T> compound( ObjectListModel<? extends T>... lists ) {
		return new CompoundListModel<T>( lists );
	}

	public static<T> ObjectListModel<T> singleton( T singleton ) {
		return new SingletonList<T>( singleton );
	}

	public static<T> ObjectListModel<T> set( ObjectSetModel<T> set, ObjectFunctionModel<T, ?> function, Comparator comparator ) {
		return new SetBasedListModel<T>( set, function, comparator );
	}

}
