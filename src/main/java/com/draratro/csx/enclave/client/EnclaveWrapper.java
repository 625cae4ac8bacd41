package com.draratro.csx.enclave.client;

import com.draratro.csx.enclave.client.account.information.AccountInformationNg;
import com.draratro.csx.enclave.client.account.information.IAccountInformationNg;
import com.draratro.csx.enclave.client.actionlog.ActionLogNg;
import com.draratro.csx.enclave.client.actionlog.IActionLogNg;
import com.draratro.csx.enclave.client.consolelog.Console;
import com.draratro.csx.enclave.client.device.information.DeviceInformationNg;
import com.draratro.csx.enclave.client.device.information.IDeviceInformationNg;
import com.draratro.csx.enclave.client.distributionloader.DistributionLoaderNg;
import com.draratro.csx.enclave.client.distributionloader.IDistributionLoaderNg;
import com.draratro.csx.enclave.client.metafront.IMetaFrontNg;
import com.draratro.csx.enclave.client.metafront.MetaFrontNg;
import com.draratro.csx.enclave.client.metafront2.IMetaFront2;
import com.draratro.csx.enclave.client.metafront2.MetaFront2;
import com.draratro.csx.enclave.client.notice.message.INoticeMessageNg;
import com.draratro.csx.enclave.client.notice.message.NoticeMessageNg;
import com.draratro.csx.enclave.client.service.information.IServiceInformationNg;
import com.draratro.csx.enclave.client.service.information.ServiceInformationNg;
import com.draratro.csx.enclave.client.user.authentication.IUserAuthenticationNg;
import com.draratro.csx.enclave.client.user.authentication.UserAuthenticationNg;
import com.draratro.csx.enclave.client.webclient.IWebClient;
import com.draratro.csx.enclave.client.webclient.WebClient;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONException;
import org.json.JSONObject;

public class EnclaveWrapper implements IEnclaveWrapper {

	private final static String TAG = EnclaveWrapper.class.getSimpleName();

	public enum InterfaceId {
		/**
		 * The first id is 100 and the rest follow in order, 101 upward; reordering constants
		 * changes the native ids.
		 */
		IID_USER_AUTHENTICATION(100), IID_ACTION_LOG, IID_VOYAGENT, IID_ACCOUNT_INFORMATION, IID_SERVICE_INFORMATION, IID_DISTRIBUTION_LOADER, IID_NOTICE_MESSAGE, IID_NOTIFICATION_CSX, IID_NOTIFICATION_GCM, IID_NOTIFICATION_APNS, IID_METAFRONT, IID_METAFRONT2, IID_DEVICE_INFORMATION;

		private final int id;

		/**
		 * Takes the next counter value, which the previous constant left at its id plus one.
		 */
		InterfaceId() {
			id = IdCounter.nextId++;
		}

		InterfaceId(final int id) {
			this.id = id;
			// Resets the counter so the following constants number on from this id.
			IdCounter.nextId = id + 1;
		}

		/**
		 * Holder class, because enum constructors cannot read the enum's own static fields during
		 * initialization.
		 */
		private static class IdCounter {
			private static int nextId = 0;
		}

		public final int getId() {
			return id;
		}
	}

	/**
	 * Filled once in the static block below; class loading fails if any registration is refused.
	 */
	private static final ApiRegistry apiRegistry = new ApiRegistry();

	static {
		try {
			registerApis();
		} catch (InterfaceRegistry.RegistrationException e) {
			Console.error(TAG, e.getMessage());
			// Rethrown unchecked so EnclaveWrapper cannot be used with a partial registry.
			throw new RuntimeException(e);
		}
	}

	/**
	 * ownsHandle.
	 */
	protected boolean ownsHandle;

	/**
	 * handle.
	 */
	private long handle;

	public EnclaveWrapper(final long jarg1, final boolean jarg2) {
		ownsHandle = jarg2;
		handle = jarg1;
	}

	public static long getHandle(final EnclaveWrapper obj) {
		// A null wrapper maps to handle 0.
		return (obj == null) ? 0 : obj.handle;
	}

	/**
	 * IID_VOYAGENT and the notification ids get no mapping here, so getApi returns null for them.
	 */
	private static void registerApis() throws InterfaceRegistry.RegistrationException {
		apiRegistry.registerWithId(InterfaceId.IID_ACTION_LOG, IActionLogNg.class, ActionLogNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_USER_AUTHENTICATION, IUserAuthenticationNg.class, UserAuthenticationNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_DISTRIBUTION_LOADER, IDistributionLoaderNg.class, DistributionLoaderNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_ACCOUNT_INFORMATION, IAccountInformationNg.class, AccountInformationNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_DEVICE_INFORMATION, IDeviceInformationNg.class, DeviceInformationNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_SERVICE_INFORMATION, IServiceInformationNg.class, ServiceInformationNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_METAFRONT, IMetaFrontNg.class, MetaFrontNg.class);
		apiRegistry.registerWithId(InterfaceId.IID_METAFRONT2, IMetaFront2.class, MetaFront2.class);
		apiRegistry.registerWithId(InterfaceId.IID_NOTICE_MESSAGE, INoticeMessageNg.class, NoticeMessageNg.class);
	}

	/**
	 * This method sets the API key.
	 *
	 * @return EST error code.
	 * @param serviceName
	 *            the API key.
	 */
	@Override
    public int setApiKey(final String serviceName) {
		return IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_setApiKey(handle, this, serviceName);
	}

	/********************************************************************
	 *
	 * JSON data communication with the server can be done
	 * by this method.
	 *
	 * @param jarg2 assign path name of the service.
	 * @param jarg3 assign id for the request.
	 * @param requestData assign JSON object for the request.
	 * @param output the response JSON object is set to its first element.
	 *
	 * @return EST error code.
	 *
	 *******************************************************************/
	@Override
    public int execServerApi(final String jarg2, final String jarg3, final JSONObject requestData, final JSONObject[] output) {
		// The native side takes strings; a null request passes as null.
		String jarg4 = requestData != null ? requestData.toString() : null;
		// One-slot output filled by native code with the response text.
		String[] jarg5 = new String[1];
		try {
			return IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_execServerApi(handle, this, jarg2, jarg3, jarg4, jarg5);
		} finally {
			// With no response text, output[0] stays as the caller left it.
			if (jarg5[0] != null) {
				try {
					output[0] = new JSONObject(jarg5[0]);
				} catch (JSONException e) {
					// Text that is not valid JSON yields null instead of an exception.
					output[0] = null;
				}
			}
		}
	}

	/********************************************************************
	 *
	 * When you first initialize Enclave library, you need to assign
	 * JSON object, which is settings data for Enclave library.
	 *
	 * @param settings JSON object where settings are assigned.
	 * @param context the component passed to the native library.
	 *
	 * @return EST error code.
	 *
	 *******************************************************************/
	@Override
    public int init(final JSONObject settings, final Object context) {
		// Null settings reach native code as a null string.
		final String jarg2 = settings != null ? settings.toString() : null;
		return IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_init(handle, this, jarg2, context);
	}

	/********************************************************************
	 *
	 * You can get interface to other API from this method.
	 *
	 * @param clazz the registered API interface.
	 *
	 * @return the API implementation, or null if it isn't available.
	 *
	 *******************************************************************/
	@SuppressWarnings("unchecked")
    @Override
    public <T extends Api> T getApi(final Class<T> clazz) {
		Api ret = null;

		InterfaceId interfaceId = apiRegistry.getInterfaceId(clazz);
		if (interfaceId != null) {
			// The numeric id from InterfaceId is the one native code knows, not the enum ordinal.
			long handle = IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_getApi(this.handle, this, interfaceId.getId());
			if (0 != handle) {
				Class<? extends Api> implClazz = apiRegistry.getImplementation(clazz);
				if (implClazz != null) {
					try {
						// Every implementation needs a (long, boolean) constructor; false means it
						// does not own the API handle.
						ret = (Api) implClazz.getConstructor(long.class, boolean.class).newInstance(handle, false);
					} catch (IllegalArgumentException e) {
						// Reflection failures are rethrown unchecked, since a missing constructor
						// is a registration error, not a runtime state.
						throw new RuntimeException(e);
					} catch (InstantiationException e) {
						throw new RuntimeException(e);
					} catch (IllegalAccessException e) {
						throw new RuntimeException(e);
					} catch (InvocationTargetException e) {
						throw new RuntimeException(e);
					} catch (NoSuchMethodException e) {
						throw new RuntimeException(e);
					}
				}
			}
		}

		// Unchecked cast; safe because the registry pairs each interface with a subtype of it.
		return (T) ret;
	}

	/**
	 * release instance.
	 */
	public synchronized void release() {
		// Runs at most once per handle; later calls see zero.
		if (handle != 0) {
			if (ownsHandle) {
				ownsHandle = false;
				IEnclaveWrapperNgModuleJNI.delete_EnclaveWrapperNg(handle);
			}
			handle = 0;
		}
	}

	@Override
	protected void finalize() {
		this.release();
	}

	/**
	 * Exits the wrapper.
	 *
	 * @return EST error code.
	 */
	@Override
	public int exit() {
        return IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_exit(handle, this);
	}

	/**
	 * Registers the application.
	 *
	 * @return EST error code.
	 */
	@Override
	public int registerApplication() {
        return IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_registerApplication(handle, this);
	}

	@Override
	public IWebClient getWebClient() {
        long clientHandle = IEnclaveWrapperNgModuleJNI.EnclaveWrapperNg_getWebClient(handle, this);
        // A zero handle gives null; the WebClient does not own the handle.
        return (0 == clientHandle) ? null : new WebClient(clientHandle, false);
	}
}
