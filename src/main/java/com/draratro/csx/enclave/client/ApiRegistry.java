package com.draratro.csx.enclave.client;

import java.util.HashMap;

/**
 * Adds a native interface id to each registered API.
 */
public class ApiRegistry extends InterfaceRegistry<Api> {
    private final HashMap<Class<?>, EnclaveWrapper.InterfaceId> interfaceIds = new HashMap<Class<?>, EnclaveWrapper.InterfaceId>();

    public <T extends Api, S extends T> void registerWithId(final EnclaveWrapper.InterfaceId id, final Class<T> interfaceClazz, final Class<S> implClazz)
            throws RegistrationException {
        // Registration goes first, so a failed check stores no id.
        register(interfaceClazz, implClazz);
        interfaceIds.put(interfaceClazz, id);
    }
    
    /**
     * Returns the interface id registered for the interface.
     * @param clazz the interface to look up.
     * @return the registered interface id, or null if none.
     */
    public <T extends Api> EnclaveWrapper.InterfaceId getInterfaceId(final Class<T> clazz) {
        // Null for unregistered interfaces; getApi then returns null.
        return interfaceIds.get(clazz);
    }
}
