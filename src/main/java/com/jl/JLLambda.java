/*
 * Turns a serializable method reference back into the property name and declaring class it points
 * at. Both public methods call the reference's writeReplace method to get its SerializedLambda.
 * getProperty trims a get or is prefix from the method name and lowercases the first letter, while
 * getClass loads the implementing class without initializing it.
 */
package com.jl;

import java.io.Serializable;
import java.lang.invoke.SerializedLambda;
import java.lang.reflect.Method;
import java.util.function.Function;

public class JLLambda {

    /**
     * Extending Serializable gives lambdas and method references of this type the writeReplace
     * method that serializedLambda invokes.
     */
    public interface JLFunction<T, R> extends Function<T, R>, Serializable {
    }

    public static String getProperty(JLFunction jlFunction) {
        String name = serializedLambda(jlFunction).getImplMethodName();
        if (name.startsWith("get"))
            name = name.substring(3);
        else if (name.startsWith("is"))
            name = name.substring(2);
        // For example User::getCity gives getCity, then City, then city.
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    public static <E> Class<E> getClass(JLFunction<E, ?> jlFunction) {
        // SerializedLambda names classes with slashes, so com/jl/User becomes com.jl.User before
        // loading.
        String className = serializedLambda(jlFunction).getImplClass().replace('/', '.');
        try {
            return (Class<E>) Class.forName(className, false, jlFunction.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static SerializedLambda serializedLambda(JLFunction jlFunction) {
        try {
            Method writeReplace = jlFunction.getClass().getDeclaredMethod("writeReplace");
            writeReplace.setAccessible(true);
            return (SerializedLambda) writeReplace.invoke(jlFunction);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
