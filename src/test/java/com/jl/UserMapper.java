/*
 * Binds the mapper to User, the type JLInvocationHandler reads from this declaration.
 */
package com.jl;

public interface UserMapper extends JLMongoMapper<User> {
}
