/*
 * Marker type over Api that adds no members of its own.
 */
package com.draratro.csx.enclave.client.notice.message;

import com.draratro.csx.enclave.client.Api;

public interface INoticeMessageNg extends Api {
}
