package com.draratro.csx.enclave.client;

/**
 * Marker interface for the APIs obtained from an IEnclaveWrapper.
 */
public interface Api {
    // This is an Empty interface
}
