/*
 * Builds and caches the TLS socket factory used for HTTPS, trusting either certificates loaded
 * from files or, when none are loaded, the platform defaults. initSsl resolves a CA file and a
 * colon-separated list of CA directories against a storage root, parses every X.509 certificate
 * found, and turns them into trust managers. getSocketFactory2 then lazily creates an SSLContext
 * from those managers and caches its factory. The static fields are shared state guarded by the
 * class lock of the synchronized public methods, and each change to trustManagers also drops the
 * cached factory.
 */
package com.draratro.csx.enclave.http;

import com.draratro.csx.enclave.common.LogFacade;
import com.draratro.csx.enclave.proguard.Keep;
import com.draratro.csx.enclave.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Trust manager management for SSL communication.
 */
@Keep
public class SSLManager
{
    /**
     * Instance of {@link String} class object used as file name for logging.
     */
    private static final String sourceFileName = SSLManager.class.getSimpleName() + ".java";

    /**
     * Whether SSL is initialized or not.
     */
    private static boolean initialized = false;

    /**
     * Socket factory for SSL communication.
     */
    private static SSLSocketFactory socketFactory = null;

    /** trust manager */
    private static TrustManager[] trustManagers = null;

    /**
     * Constructor.
     */
    private SSLManager()
    {
        // intercept instantiation
    }

    /**
     * Absolute paths are returned unchanged. A relative path is joined by plain string
     * concatenation, so parentPath must already end with a separator, as withTrailingSeparator
     * ensures. Example: root /data/certs/ with ca.pem gives /data/certs/ca.pem. A relative or
     * empty root makes every relative entry unresolvable and returns null, which callers treat as
     * a failed load.
     */
    private static File resolveFile(String parentPath, String path)
    {
        File file = new File(path);
        if (file.isAbsolute())
        {
            return file;
        }

        File parent = new File(parentPath);
        if (parent.isAbsolute())
        {
            return new File(parentPath + path);
        }

        LogFacade.error(sourceFileName, "failed to make absolute path: " + path);
        return null;
    }

    private static String withTrailingSeparator(String path)
    {
        if (StringUtils.isNullOrEmpty(path))
        {
            // An empty root stays empty, so resolveFile cannot anchor relative paths to it.
            return "";
        }

        if (path.endsWith(File.separator))
        {
            return path;
        }

        return path + File.separator;
    }

    /**
     * Retrieves SSL socket factory corresponding to loaded certificates.<br>
     * First call before initSSL() returns default factory.<br>
     *
     * @return SSL socket factory.
     */
    public synchronized static SSLSocketFactory getSocketFactory2()
    {
        // The cached factory is returned until setTrustedCertificates clears it.
        if (null != socketFactory)
        {
            return socketFactory;
        }

        // Creates socket factory.
        LogFacade.verbose(sourceFileName, "getSocketFactory() creating factory. trust managers="
                                          + Arrays.toString(trustManagers));

        try
        {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom pick the installed providers' defaults; a
            // null trustManagers array likewise selects the default trust.
            sslContext.init(null, trustManagers, null);

            socketFactory = sslContext.getSocketFactory();
        }
        catch (NoSuchAlgorithmException e)
        {
            LogFacade.error(sourceFileName, e.toString());
        }
        catch (KeyManagementException e)
        {
            LogFacade.error(sourceFileName, e.toString());
        }

        // On either exception socketFactory stays null and null is returned; the next call tries
        // again.
        return socketFactory;
    }

    private static boolean loadCertificatesFromFile(CertificateFactory factory,
                                                    Collection<Certificate> result,
                                                    File file)
    {
        // A null file comes from resolveFile failing to make the path absolute.
        if (file == null)
        {
            return false;
        }

        InputStream input;

        try
        {
            // A directory or unreadable entry fails here with FileNotFoundException, so directory
            // scans skip such entries.
            input = new BufferedInputStream(new FileInputStream(file));
        }
        catch (FileNotFoundException e)
        {
            LogFacade.error(sourceFileName, e.toString());
            return false;
        }

        try
        {
            try
            {
                // generateCertificates reads every certificate in the stream, so one file may
                // contribute several. Results are added only after parsing finishes, so a parse
                // error adds none.
                result.addAll(factory.generateCertificates(input));
                return true;
            }
            catch (CertificateException e)
            {
                LogFacade.warn(sourceFileName, e + ": file=" + file);
                return false;
            }
        }
        finally
        {
            try
            {
                // Closing in finally releases the file handle on both the success path and the
                // parse-failure path.
                input.close();
            }
            catch (IOException e)
            {
                LogFacade.error(sourceFileName, e.toString());
            }
        }
    }

    private static boolean setTrustedCertificates(Collection<Certificate> certificates)
    {
        if (certificates.isEmpty())
        {
            // With no certificates, trust managers revert to null so the next factory uses default
            // trust. The cached factory is dropped only if custom managers were set before.
            if (trustManagers != null)
            {
                trustManagers = null;
                socketFactory = null;
            }
            return true;
        }

        try
        {
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty keystore, which must happen before any
            // entries can be set.
            keyStore.load(null, null);

            for (Certificate crt : certificates)
            {
                // Aliases come from hashCode, so equal certificates loaded twice collapse into one
                // entry, because a repeated alias replaces the earlier one.
                keyStore.setCertificateEntry(String.valueOf(crt.hashCode()), crt);
            }

            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory
                                                                                              .getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);
            trustManagers = trustManagerFactory.getTrustManagers();
            // Dropping the cache makes getSocketFactory2 build a context from the new managers.
            socketFactory = null;

            return true;
        }
        catch (KeyStoreException e)
        {
            LogFacade.error(sourceFileName, e.toString());
        }
        catch (NoSuchAlgorithmException e)
        {
            LogFacade.error(sourceFileName, e.toString());
        }
        catch (CertificateException e)
        {
            LogFacade.error(sourceFileName, e.toString());
        }
        catch (IOException e)
        {
            LogFacade.error(sourceFileName, e.toString());
        }

        // Reached only when a caught exception occurs before trustManagers is replaced, so the
        // earlier managers and factory stay in place.
        return false;
    }

    private static boolean loadCertificates(Collection<Certificate> result,
                                            String rootPath, String caFile, String caPath)
    {
        CertificateFactory factory;
        try
        {
            factory = CertificateFactory.getInstance("X.509");
        }
        catch (CertificateException e)
        {
            LogFacade.error(sourceFileName, e.toString());
            return false;
        }

        String fullPath = withTrailingSeparator(rootPath);

        // A CA file that is set but fails to resolve or parse aborts the whole load.
        if (!StringUtils.isNullOrEmpty(caFile)
            && !loadCertificatesFromFile(factory, result, resolveFile(fullPath, caFile)))
        {
            LogFacade.error(sourceFileName, "createCertificates() invalid CA file");
            return false;
        }

        if (!StringUtils.isNullOrEmpty(caPath))
        {
            // Entries are split on ':', and a missing or unreadable directory is logged and
            // skipped rather than treated as failure. Example: certs:extra scans two directories
            // under the root.
            for (String path : caPath.split(":"))
            {
                loadCertificatesFromDirectory(factory, result, resolveFile(fullPath, path));
            }
        }

        // Returns true even when nothing was loaded, which leaves setTrustedCertificates to fall
        // back to default trust.
        return true;
    }

    private static boolean loadCertificatesFromDirectory(CertificateFactory factory,
                                                        Collection<Certificate> result,
                                                        File dir)
    {
        if (dir == null)
        {
            return false;
        }

        File[] files = dir.listFiles();
        // listFiles gives null when dir is not a directory or cannot be read.
        if (files == null)
        {
            LogFacade.error(sourceFileName, "not directory: " + dir);
            return false;
        }

        for (File file : files)
        {
            // Per-file results are ignored: files that are not certificates are skipped, and
            // subdirectories are not descended into.
            loadCertificatesFromFile(factory, result, file);
        }

        return true;
    }

    /**
     * Initializes the SSL communication of SDK library by loading certificates from storage area.<br>
     * Relative CA file and CA path entries are resolved against the storage path.
     *
     * @param storagePath
     *            Path to storage area of Certificate.<br>
     * @param caFile
     *            Root CA certificate file path.<br>
     * @param caPath
     *            The directory list of root CA certificate files with separator ':'.<br>
     *            Set empty string if it is not used.<br>
     *            If no certificates are loaded, the default trust managers are used.
     *
     * @return <code>true</code> if succeeded or already initialized, otherwise <code>false</code>.
     */
    @Keep
    public static synchronized boolean initSsl(String storagePath, String caFile, String caPath)
    {
        // Once initialized, later calls return at once and never reload certificates, even with
        // different arguments.
        if (initialized)
        {
            LogFacade.verbose(sourceFileName, "initSsl() already initialized");
            return true;
        }

        Collection<Certificate> certificates = new ArrayList<Certificate>();
        if (!loadCertificates(certificates, storagePath, caFile, caPath))
        {
            return false;
        }

        // Runs only after loading succeeded; the collection may be empty, which selects default
        // trust.
        setTrustedCertificates(certificates);

        initialized = true;

        LogFacade.debug(sourceFileName,
                        "initSsl() OK"
                                + ". storage path=" + storagePath
                                + " certificates count=" + certificates.size()
                                + " CA file=" + caFile
                                + " CA path=" + caPath);
        return true;
    }

    /**
     * Marks the SSL communication modules as uninitialized.
     */
    @Keep
    public static synchronized void uninitSsl()
    {
        LogFacade.verbose(sourceFileName, "uninitSsl()");
        // Only the flag is reset: trustManagers and the cached factory remain in use until a later
        // initSsl replaces them.
        initialized = false;
    }
}
