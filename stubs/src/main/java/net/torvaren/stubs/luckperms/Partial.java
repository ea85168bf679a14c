/*
 * Part of the LuckPerms stand-in: implements a LuckPerms API interface (net.luckperms.api.*) over a
 * plain object that has only the members the core calls. A call goes to the object's public method
 * with the same name and parameter types, else to the interface's default method; any other
 * method throws UnsupportedOperationException. A method answering its object itself answers the
 * proxy (builders), and equals compares the objects behind two proxies.
 */
package net.torvaren.stubs.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

final class Partial implements InvocationHandler {

    private static final Map<Method, Map<Class<?>, Optional<Method>>> FOUND = new ConcurrentHashMap<>();

    private final Object target;

    private Partial(Object target) {
        this.target = target;
    }

    static <T> T of(Class<T> type, Object target) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, new Partial(target)));
    }

    /** The object behind a proxy made by {@link #of}. */
    static Object target(Object proxy) {
        return ((Partial) Proxy.getInvocationHandler(proxy)).target;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        switch (method.getName()) {
            case "equals" -> {
                if (method.getParameterCount() == 1) {
                    Object other = args[0];
                    return other != null && Proxy.isProxyClass(other.getClass())
                            && Proxy.getInvocationHandler(other) instanceof Partial partial
                            && target.equals(partial.target);
                }
            }
            case "hashCode" -> {
                if (method.getParameterCount() == 0) return target.hashCode();
            }
            case "toString" -> {
                if (method.getParameterCount() == 0) return target.toString();
            }
            default -> { }
        }
        Optional<Method> own = FOUND.computeIfAbsent(method, m -> new ConcurrentHashMap<>())
                .computeIfAbsent(target.getClass(), type -> find(type, method));
        if (own.isPresent()) {
            try {
                Object result = own.get().invoke(target, args);
                return result == target ? proxy : result;
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        throw new UnsupportedOperationException("LuckPerms stand-in: "
                + method.getDeclaringClass().getSimpleName() + "." + method.getName() + " is not stood in for");
    }

    private static Optional<Method> find(Class<?> type, Method method) {
        try {
            Method own = type.getMethod(method.getName(), method.getParameterTypes());
            own.setAccessible(true);
            return Optional.of(own);
        } catch (NoSuchMethodException e) {
            return Optional.empty();
        }
    }
}
