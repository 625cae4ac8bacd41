/*
 * Marker type over Api that adds no members of its own.
 */
package com.draratro.csx.enclave.client.metafront;

import com.draratro.csx.enclave.client.Api;

public interface IMetaFrontNg extends Api {
}
