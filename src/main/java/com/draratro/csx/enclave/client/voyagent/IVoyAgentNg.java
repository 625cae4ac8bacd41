package com.draratro.csx.enclave.client.voyagent;

import com.draratro.csx.enclave.client.Api;

/**
 * Agent API for VoyAgent
 */
public interface IVoyAgentNg extends Api
{
}
