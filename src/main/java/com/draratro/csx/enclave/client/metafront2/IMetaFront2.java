/*
 * Marker type over Api that adds no members of its own.
 */
package com.draratro.csx.enclave.client.metafront2;

import com.draratro.csx.enclave.client.Api;

public interface IMetaFront2 extends Api {
}
