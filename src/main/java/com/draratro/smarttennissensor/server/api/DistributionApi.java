/*
 * Each public method follows the same path. load fetches the blob through the enclave's
 * distribution loader and returns the version from its meta info. VersionUtil compares that
 * version with the caller's, and getFilePath resolves where the loader stored the file. List and
 * notice files are read as UTF-8 and parsed as JSON, while firmware, model and sample data are
 * returned as file paths. Every loader status passes through
 * ServerAccessException.checkStatusCode, and a missing loader, missing version, read error or bad
 * JSON becomes a ServerAccessException with its own cause.
 */
package com.draratro.smarttennissensor.server.api;

import android.content.Context;

import com.draratro.csx.enclave.client.IEnclaveWrapper;
import com.draratro.csx.enclave.client.distributionloader.IDistributionLoaderNg;
import com.draratro.smarttennissensor.server.ServerEnv;
import com.draratro.smarttennissensor.server.exception.ServerAccessException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads through the enclave distribution loader. Contents of service env.appId:
 * blob "master_racket_list" (list.json), "racket_model/&lt;modelId&gt;" (model.sfrf),
 * "sensor_firmware/&lt;packageId&gt;/&lt;pfiVersion&gt;" (firmware.bin) and
 * "information/&lt;serviceCode&gt;" (information.json, a JSON array of notices).
 * The meta info of each file carries its "version".
 */
public class DistributionApi {
    private final IEnclaveWrapper enclave;
    private final String service;

    public DistributionApi(Context context, IEnclaveWrapper enclave, ServerEnv env) {
        this.enclave = enclave;
        // Only appId is kept from env. The loader is fetched from the enclave each time it is used
        // rather than held.
        this.service = env.appId;
    }

    /** Firmware newer than fwVersion: name = package id, message = version, link = file path; else null. */
    public Notice getSensorFirmware2(String packageId, String pfiVersion, String fwVersion) throws ServerAccessException {
        final String blob = "sensor_firmware/" + packageId + "/" + pfiVersion;
        final String version = load(blob, "firmware.bin");
        // Returns null unless fwVersion is lower than the server's version, so firmware that is
        // equal or newer gives no notice. The blob is downloaded before this check either way.
        if (!VersionUtil.isVersionLower(fwVersion, version)) {
            return null;
        }
        Notice notice = new Notice();
        notice.name = packageId;
        notice.message = version;
        notice.link = getFilePath(blob, "firmware.bin");
        return notice;
    }

    /** The server's model: message = version, link = the downloaded file. */
    public Summary2 getRacketModelData2(String modelId, String localVersion) throws ServerAccessException {
        final String blob = "racket_model/" + modelId;
        Summary2 summary = new Summary2();
        summary.name = modelId;
        summary.message = load(blob, "model.sfrf");
        summary.link = getFilePath(blob, "model.sfrf");
        return summary;
    }

    /** The master racket list when newer than version, else null. */
    public MakerList getMasterRacketList3(String version) throws ServerAccessException {
        final String blob = "master_racket_list";
        final String newVersion = load(blob, "list.json");
        if (!VersionUtil.isVersionLower(version, newVersion)) {
            return null;
        }
        try {
            // The list is stored with its server version and the fetch time in milliseconds.
            return new MakerList(newVersion, System.currentTimeMillis(),
                    new JSONObject(readFile(getFilePath(blob, "list.json"))));
        } catch (JSONException e) {
            throw new ServerAccessException(e.getMessage(), ServerAccessException.Reason.Dist_MasterRacketList,
                    ServerAccessException.Cause.JSON_FORMAT_ERROR);
        }
    }

    /** The notices of serviceCode when newer than version, else null. Malformed notices are skipped. */
    public DistributionInfo getInformation2(String serviceCode, String version) throws ServerAccessException {
        final String blob = "information/" + serviceCode;
        final String newVersion = load(blob, "information.json");
        if (!VersionUtil.isVersionLower(version, newVersion)) {
            return null;
        }
        DistributionInfo info = new DistributionInfo();
        info.version = newVersion;
        info.infoList = new ArrayList<Distribution>();
        try {
            JSONArray items = new JSONArray(readFile(getFilePath(blob, "information.json")));
            for (int i = 0; i < items.length(); i++) {
                // getJSONObject throws when an element is not an object, which fails the whole
                // call. A null from fromJson drops only that item.
                Distribution item = Distribution.fromJson(items.getJSONObject(i));
                if (item != null) {
                    info.infoList.add(item);
                }
            }
        } catch (JSONException e) {
            throw new ServerAccessException(e.getMessage(), ServerAccessException.Reason.Dist_ServerInfo,
                    ServerAccessException.Cause.JSON_FORMAT_ERROR);
        }
        return info;
    }

    /** The sample data set: the path of the downloaded zip. */
    public String getSampleData2() throws ServerAccessException {
        // The returned version is not needed here; the call is made for the download and its
        // status checks.
        load("sampledata", "sampledata.zip");
        return getFilePath("sampledata", "sampledata.zip");
    }

    /** Loads the blob and returns the "version" in the meta info of path. */
    private String load(String blob, String path) throws ServerAccessException {
        final IDistributionLoaderNg loader = getLoader();
        ServerAccessException.checkStatusCode(loader.load(service, blob), "failed load " + blob);
        // One-element array used as an out-parameter that the loader fills. It is read only after
        // the status check has passed.
        JSONObject[] meta = new JSONObject[1];
        ServerAccessException.checkStatusCode(loader.getMetaInfo(service, blob, path, meta),
                "failed getMetaInfo " + blob);
        // A missing meta object and a missing or null version are both errors. So optString below
        // always finds a version, and no file without a version reaches a version comparison.
        if (meta[0] == null || meta[0].isNull("version")) {
            throw new ServerAccessException("no version " + blob, ServerAccessException.Reason.UNDEFINED,
                    ServerAccessException.Cause.JSON_FORMAT_ERROR);
        }
        return meta[0].optString("version");
    }

    private String getFilePath(String blob, String path) throws ServerAccessException {
        String[] absPath = new String[1];
        ServerAccessException.checkStatusCode(getLoader().getAbsoluteFilePath(service, blob, path, absPath),
                "failed getAbsoluteFilePath " + blob);
        return absPath[0];
    }

    private IDistributionLoaderNg getLoader() throws ServerAccessException {
        // A null API means the enclave cannot provide the loader; this is reported with cause
        // SAM_INIT_FAIL.
        IDistributionLoaderNg loader = enclave.getApi(IDistributionLoaderNg.class);
        if (loader == null) {
            throw new ServerAccessException("no distribution loader", ServerAccessException.Reason.UNDEFINED,
                    ServerAccessException.Cause.SAM_INIT_FAIL);
        }
        return loader;
    }

    private static String readFile(String path) throws ServerAccessException {
        InputStream is = null;
        try {
            is = new FileInputStream(path);
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            byte[] buf = new byte[1024 * 4];
            int length;
            // Reads in 4 KiB chunks until read returns -1, then decodes the whole buffer as UTF-8
            // at once. A multibyte character split across two chunks is therefore decoded
            // correctly.
            while ((length = is.read(buf)) > -1) {
                os.write(buf, 0, length);
            }
            return os.toString("UTF-8");
        } catch (IOException e) {
            throw new ServerAccessException(e.getMessage(), ServerAccessException.Reason.UNDEFINED,
                    ServerAccessException.Cause.FILE_IO_ERROR);
        } finally {
            // Closed in finally, so the stream is released after both success and failure. A
            // failure on close is ignored, because by then the content has been read or the read
            // has already failed.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
