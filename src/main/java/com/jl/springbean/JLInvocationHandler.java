/*
 * Serves as a Spring factory bean that hands out a JDK proxy for a mapper interface and sends each
 * proxy call to the same reflective Method on this handler. For method.invoke(this, args) to work,
 * the handler's class must implement the interface declaring that method. The constructor takes
 * the entity type from the JLMongoMapper type argument. Spring injects the context that getBean
 * reads, so getBean works only after setApplicationContext.
 */
package com.jl.springbean;

import com.jl.JLMongoMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.lang.reflect.Type;

import org.springframework.beans.factory.FactoryBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class JLInvocationHandler<E> implements InvocationHandler, FactoryBean, ApplicationContextAware {

    private Class interfaceType;

    protected Class<E> entityClass;

    private ApplicationContext applicationContext;

    public JLInvocationHandler(Class interfaceType) {
        this.interfaceType = interfaceType;
        // Only direct superinterfaces are scanned: for UserMapper extends JLMongoMapper<User>,
        // entityClass becomes User, and with no such superinterface it stays null.
        for (Type type : interfaceType.getGenericInterfaces()) {
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == JLMongoMapper.class)
                this.entityClass = (Class<E>) ((ParameterizedType) type).getActualTypeArguments()[0];
        }
    }

    protected <T> T getBean(Class<T> type) {
        return applicationContext.getBean(type);
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) {
        this.applicationContext = applicationContext;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        try {
            // Rethrowing the wrapped target lets proxy callers see the real exception, such as the
            // DuplicateKeyException the test expects.
            return method.invoke(this, args);
        } catch (InvocationTargetException e) {
            throw e.getTargetException();
        }
    }

    @Override
    public Object getObject() {
        // Each call builds a new proxy; Spring keeps one because FactoryBean's default isSingleton
        // is true.
        return Proxy.newProxyInstance(interfaceType.getClassLoader(), new Class[]{interfaceType}, this);
    }

    @Override
    public Class<?> getObjectType() {
        return interfaceType;
    }
}
