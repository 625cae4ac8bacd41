/*
 * Stand-in for the native methods of
 * com.draratro.csx.enclave.client.distributionloader.IDistributionLoaderNgModuleJNI
 * (library enclave_wrapper_jni): content downloads. load(service, blob) copies the files of
 * distribution/<service>/<blob>/ under WebService.root() into the DISTRIBUTION_CACHE_DIR;
 * a file's meta info is its <file>.meta.json.
 */
package com.draratro.csx.stub;

import com.draratro.csx.enclave.client.distributionloader.DistributionLoaderNg;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "com.draratro.csx.enclave.client.distributionloader.IDistributionLoaderNgModuleJNI",
        isInAndroidSdk = false)
public class ShadowIDistributionLoaderNgModuleJNI {

    @Implementation
    protected static int DistributionLoaderNg_load(long handle, DistributionLoaderNg self, String service,
            String blob) {
        File source = new File(new File(new File(WebService.root(), "distribution"), service), blob);
        File[] files = source.listFiles();
        if (files == null) {
            return WebService.FAILED;
        }
        try {
            // Only plain files directly in the blob's folder are copied; its subfolders are
            // skipped.
            for (File file : files) {
                if (file.isFile()) {
                    WebService.write(new File(WebService.cacheDir(service, blob), file.getName()),
                            WebService.readBytes(file));
                }
            }
        } catch (IOException e) {
            return WebService.FAILED;
        }
        return WebService.OK;
    }

    /** Path of a loaded file in the cache; not available before load. */
    @Implementation
    protected static int DistributionLoaderNg_getAbsoluteFilePath(long handle, DistributionLoaderNg self,
            String service, String blob, String path, String[] absFilePath) {
        File file = new File(WebService.cacheDir(service, blob), path);
        if (!file.isFile()) {
            return WebService.NOT_AVAILABLE;
        }
        absFilePath[0] = file.getAbsolutePath();
        return WebService.OK;
    }

    @Implementation
    protected static int DistributionLoaderNg_getMetaInfo(long handle, DistributionLoaderNg self,
            String service, String blob, String path, String[] meta) {
        File file = new File(WebService.cacheDir(service, blob), path + ".meta.json");
        if (!file.isFile()) {
            return WebService.NOT_AVAILABLE;
        }
        try {
            meta[0] = WebService.readJson(file);
        } catch (IOException | JSONException e) {
            return WebService.FAILED;
        }
        return WebService.OK;
    }
}
