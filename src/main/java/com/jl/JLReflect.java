/*
 * Lists the instance fields a class declares as name, value and type triples. Values are read from
 * a given object, or left null when only a class is given. Static fields are skipped, and
 * inherited fields are absent because only getDeclaredFields is read.
 */
package com.jl;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class JLReflect {

    public static class PropertyReflect {

        public static List<JLTuple.Tuple3<String, Object, Class<?>>> getProperty(Object entity) {
            return getProperty(entity.getClass(), entity);
        }

        /**
         * Every triple carries a null value here since no object is given.
         */
        public static <E> List<JLTuple.Tuple3<String, Object, Class<?>>> getProperty(Class<E> type) {
            return getProperty(type, null);
        }

        private static List<JLTuple.Tuple3<String, Object, Class<?>>> getProperty(Class<?> type, Object entity) {
            List<JLTuple.Tuple3<String, Object, Class<?>>> list = new ArrayList<>();
            try {
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()))
                        continue;
                    // Lets field.get read private fields, which would otherwise raise
                    // IllegalAccessException.
                    field.setAccessible(true);
                    list.add(new JLTuple.Tuple3<>(field.getName(), entity == null ? null : field.get(entity), field.getType()));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            return list;
        }
    }
}
