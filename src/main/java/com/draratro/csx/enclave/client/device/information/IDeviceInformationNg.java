/*
 * Marker type over Api that adds no members of its own.
 */
package com.draratro.csx.enclave.client.device.information;

import com.draratro.csx.enclave.client.Api;

public interface IDeviceInformationNg extends Api {
}
