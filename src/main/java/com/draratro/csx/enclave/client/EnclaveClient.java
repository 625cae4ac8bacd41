package com.draratro.csx.enclave.client;

public class EnclaveClient {

    /**
     * Zero means released or never set.
     */
    private long handle;
    /**
     * Only an owning instance deletes the native object; otherwise release just clears the handle.
     */
    protected boolean ownsHandle;
    static {
    	System.loadLibrary("enclave_wrapper_jni");
    }
    
    /********************************************************************
     *
     * Creates an instance of IEnclaveWrapper, which is main interface
     * for the Enclave library.
     *
     * @param wrapperType the type of the wrapper to create.
     *
     * @return IEnclaveWrapper interface, or null if it couldn't be created.
     *
     *******************************************************************/
    public static IEnclaveWrapper create(final String wrapperType) {
        long handle = EnclaveClientLibraryNgModuleJNI.EnclaveClientLibraryNg_createWrapper(wrapperType);
        // A zero handle means creation failed, and null is returned; the wrapper does not own the
        // handle.
        return (0 == handle) ? null : new EnclaveWrapper(handle, false);
    }

    /********************************************************************
     *
     * Destroys an instance of IEnclaveWrapper.
     *
     * @param obj assign parameter received from create() to this method.
     *
     *******************************************************************/
    public static void destroy(final IEnclaveWrapper obj) {
        // A non-EnclaveWrapper argument throws ClassCastException; null passes handle 0.
        EnclaveClientLibraryNgModuleJNI.EnclaveClientLibraryNg_destroyWrapper(EnclaveWrapper.getHandle((EnclaveWrapper) obj), obj);
    }
    
	/**
	 * Synchronized and idempotent: the first call zeroes the handle, so delete runs at most once.
	 */
	public synchronized void release() {
		if (handle != 0) {
			if (ownsHandle) {
				// Cleared before the native delete so a repeat call cannot delete twice.
				ownsHandle = false;
				EnclaveClientLibraryNgModuleJNI.delete_EnclaveClientLibraryNg(handle);
			}
			handle = 0;
		}
	}

	@Override
	protected void finalize() {
		// Release also runs on collection, as a last resort when it was never called.
		this.release();
	}
}
