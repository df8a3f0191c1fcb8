/*
 * Builds ObjectSpace values: fixed spaces for anything and for only null, and spaces for a class,
 * a single value, a pool, or a union of other spaces. Each space answers membership through
 * isValid and names a class its members share through commonClass.
 */
package torn.omea.gui.models;

import java.lang.invoke.MethodType;

import torn.omea.framework.core.OmeaPool;
import torn.omea.gui.ObjectSpace;
import torn.omea.gui.OmeaPoolSpace;
import torn.omea.utils.JavaUtils;

public class Spaces {
    /**
     * Accepts every object, null included.
     */
    public static final ObjectSpace anything = new ObjectSpace() {
        public boolean isValid(Object object) {
            return true;
        }

        public Class<?> commonClass() {
            return Object.class;
        }
    };

    public static final ObjectSpace onlyNull = singleton(null);

    public static ObjectSpace omeaPool(OmeaPool pool) {
        return new OmeaPoolSpace(pool);
    }

    /**
     * Instances of the class, and null. A primitive class stands for its wrapper.
     */
    public static <T> ObjectSpace javaClass(Class<T> type) {
        // Maps a primitive class to its wrapper, so int.class gives Integer.class; reference
        // classes come back unchanged.
        final Class<?> clazz = MethodType.methodType(type).wrap().returnType();
        return new ObjectSpace() {
            public boolean isValid(Object object) {
                return object == null || clazz.isInstance(object);
            }

            public Class<?> commonClass() {
                return clazz;
            }
        };
    }

    /**
     * When the value is null, the common class is Object.
     */
    public static ObjectSpace singleton(final Object value) {
        return new ObjectSpace() {
            public boolean isValid(Object object) {
                return JavaUtils.eq(value, object);
            }

            public Class<?> commonClass() {
                return value != null ? value.getClass() : Object.class;
            }
        };
    }

    public static ObjectSpace union(final ObjectSpace... spaces) {
        return new ObjectSpace() {
            // A union of no spaces accepts nothing.
            public boolean isValid(Object object) {
                for (ObjectSpace space : spaces)
                    if (space.isValid(object))
                        return true;
                return false;
            }

            public Class<?> commonClass() {
                if (spaces.length == 0)
                    return Object.class;
                Class<?> common = spaces[0].commonClass();
                // Widens the first space's class up its superclass chain until it covers every
                // member class; an interface has no superclass, so it falls back to Object.
                // Example: for Integer and Long spaces, common starts at Integer, which fails for
                // Long, so it widens to Number, which covers both.
                for (ObjectSpace space : spaces)
                    while (!common.isAssignableFrom(space.commonClass()))
                        common = common.getSuperclass() != null ? common.getSuperclass() : Object.class;
                return common;
            }
        };
    }
}
