/*
 * Each constant reads its URLs, app id and key from system properties once, when the enum is
 * initialised. Missing properties fall back to defaults built from a per-environment host setting.
 * A property changed after the class loads does not change these values.
 */
package com.draratro.smarttennissensor.server;

/**
 * Server environments. Every value is a setting: the system property
 * "sts.server.&lt;env&gt;.&lt;name&gt;" (env = prod or ftdevrel), by default pointing at this machine.
 */
public enum ServerEnv {
    PROD_ENV("prod"),
    FT_DEVREL_ENV("ftdevrel");

    /** Base URL of the REST API. */
    public final String serverUrl;
    /** Base URL of the distribution (contents) server. */
    public final String contentsUrl;
    /** URL of the distribution certificates. */
    public final String certificateUrl;
    /** Application id given to the enclave client; also the distribution service name. */
    public final String appId;
    /** API key set on the enclave wrapper. */
    public final String signingKey;

    private final String infoUrl;
    private final String sampleDataUrl;

    ServerEnv(String env) {
        // host is read first because the other URL defaults are built from it. Setting only host
        // therefore moves the API, contents, certificate and info URLs together.
        final String host = setting(env, "host", "http://localhost:8080");
        serverUrl = setting(env, "serverUrl", host + "/api");
        contentsUrl = setting(env, "contentsUrl", host + "/contents");
        certificateUrl = setting(env, "certificateUrl", host + "/certificate");
        appId = setting(env, "appId", "ariake");
        signingKey = setting(env, "signingKey", "");
        infoUrl = setting(env, "infoUrl", host);
        // Unlike the other URL defaults, this one is a relative path without the host prefix; it
        // is paired with the info host from getInfoUrl.
        sampleDataUrl = setting(env, "sampleDataUrl", "/sampledata/sampledata.zip");
    }

    private static String setting(String env, String name, String def) {
        // The key is assembled from the env and the name; for example, env "prod" and name "host"
        // read sts.server.prod.host.
        return System.getProperty("sts.server." + env + "." + name, def);
    }

    /** Host of the information and sample-data pages. */
    public String getInfoUrl() {
        return infoUrl;
    }

    /** Path of the sample-data download on the info host. */
    public String getSampleDataUrl() {
        return sampleDataUrl;
    }
}
