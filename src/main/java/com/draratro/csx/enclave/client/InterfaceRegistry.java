package com.draratro.csx.enclave.client;

import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Interface registry
 * @param <I> the base type of the registered interfaces
 */
public class InterfaceRegistry<I> {

    /**
     * Maps each interface to its implementation; registering an interface again replaces the
     * earlier one.
     */
    protected HashMap<Class<?>, Class<?>> implementations = new HashMap<Class<?>, Class<?>>();

    /**
     * Thrown when a registration does not pass the interface or concrete-class checks.
     */
    public static class RegistrationException extends Exception {
        public RegistrationException(final String msg) {
            super(msg);
        }
    }
    
    /**
     * Returns whether the class is concrete.
     * @param clazz the class to examine.
     * @return true if the class is concrete.
     */
    private <T extends I> boolean isConcrete(final Class<T> clazz) {

        // Anonymous classes and enums are refused as well as abstract types.
        return !clazz.isInterface()
                && !Modifier.isAbstract(clazz.getModifiers())
                && !clazz.isAnonymousClass()
                && !clazz.isEnum();
    }

    /**
     * Unchecked cast; null when the interface was never registered.
     */
    public <T extends I, S extends T> Class<S> getImplementation(final Class<T> iface) {
        return (Class<S>) implementations.get(iface);
    }

    public <T extends I, S extends T> void register(final Class<T> interfaceClazz, final Class<S> implClazz)
            throws RegistrationException {

        if (!interfaceClazz.isInterface()) {
            throw new RegistrationException (interfaceClazz.getName() + " is not interface");
        }

        if (!isConcrete(implClazz)) {
            throw new RegistrationException (implClazz.getName() + " is not concrete class");
        }

        // The hook runs before the map is updated, so it still sees any earlier mapping.
        onRegister(interfaceClazz, implClazz);
        implementations.put(interfaceClazz, implClazz);

    }

    /**
     * Does nothing here; subclasses may override it.
     */
    protected <T extends I, S extends T> void onRegister(final Class<T> iface, final Class<S> impl) {
        // hook function
    }
}
