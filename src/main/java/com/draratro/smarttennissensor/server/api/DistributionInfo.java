/*
 * Holds the server notices (infoList) published for one version string.
 */
package com.draratro.smarttennissensor.server.api;

import java.util.List;

/**
 * Server notices of one version.
 */
public class DistributionInfo {
    public String version;
    public List<Distribution> infoList;
}
