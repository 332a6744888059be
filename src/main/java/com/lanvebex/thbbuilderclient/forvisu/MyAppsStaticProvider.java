/*
 * Gives URLs of registry services for each tenant, and a cluster id and passport URL read from
 * local files. Both file values are loaded once in static initializers; when a load fails, the
 * getters return a timestamped placeholder and log an error. getServiceUrlFromMyApps lazily sets
 * up the shared RegistryClient, then resolves and caches URLs under one class lock. An environment
 * override can bypass the registry.
 */
package com.lanvebex.thbbuilderclient.forvisu;

import com.lanvebex.derived_object.ENV_VARIABLES;
import com.lanvebex.registry.client.PlatformDTO;
import com.lanvebex.registry.client.RegistryClient;
import com.lanvebex.registry.client.RegistryClientException;
import com.lanvebex.registry.client.ServiceDTO;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

public class MyAppsStaticProvider
{

    public static final String VISU_URL_SERVICE_NAME = "3dvisucontentjobmgmt";
    public static final String SEMX_URL_SERVICE_NAME = "semanticextract";
    public static final String SGI_URL_SERVICE_NAME = "semanticgraphindex";
    /**
     * Property key for the registry url
     */
    private static final String PROPERTY_REGISTRYURL_KEY = "3dregistry_url";
    private static final String PROPERTY_PASSPORTURL_KEY = "passport_url";
    private static final String PROP_FILE_PATH = "/usr/local/myapps.properties";
    private static final String CLUSTERID_FILE_PATH = "/usr/local/clusterid.properties";

    /**
     * Keyed by service name and tenant, e.g. "semanticgraphindex" on tenant "t1" gives key
     * "semanticgraphindex_t1".
     */
    private static ConcurrentHashMap<String, CacheEntry.String> urlCache = new ConcurrentHashMap<>();
    private static RegistryClient myAppsAccess = null;

    private static String clusterid = null;
    static {
        try{
            // Takes the text after the first '=' on the first line; text after a second '=' is
            // lost. An empty file or a line without '=' leaves no cluster id, as a missing file does.
            clusterid = Files.readAllLines(Paths.get(CLUSTERID_FILE_PATH)).get(0).split("=")[1];
        }catch(IOException | IndexOutOfBoundsException e){
            // The value stays null for the life of the class, so every getClusterId call logs an
            // error.
            clusterid = null;
        }
    }

    private static String passporturl = null;
    static {
        try{
            final Properties p = loadPropsFrom(PROP_FILE_PATH);
            // A file without the key also leaves the value null, since getProperty returns null
            // for it.
            passporturl = p.getProperty(PROPERTY_PASSPORTURL_KEY);

        }catch(IOException e){
            passporturl = null;
        }
    }

    /**
     * Callers must check for null, which stands for any IOException, a missing file included.
     */
    public static Properties loadPropsNoThrow(final String file) {
        try {
            return loadPropsFrom(file);
        }catch(IOException e){
            return null;
        }
    }

    private static Properties loadPropsFrom(final String path) throws FileNotFoundException, IOException {
        final Properties props = new Properties();
        // The stream is closed even when load throws, and the exception still propagates.
        try (FileInputStream fis = new FileInputStream(path)) {//can throw
            props.load(fis);//can throw
        }
        return props;
    }

    public static String getClusterId(final Logger logger) {
        if (clusterid == null){
            logger.error("Failed to get clusterid from disk, this is very bad !");
            // The current time is appended, so two calls give different placeholder values.
            return "failed_to_get_clusterid_from_file_written_by_MQLCLientPostCfg_role_" + System.currentTimeMillis();
        }else{
            return clusterid;
        }
    }

    public static String getPassportURL(final Logger logger) {
        if (passporturl == null){
            logger.error("Failed to get passporturl from disk, this is very bad !");
            return "failed_to_get_passporturl_from_file_written_by_MQLCLientPostCfg_role_" + System.currentTimeMillis();
        }else{
            return passporturl;
        }
    }

    public static String getServiceUrlFromMyApps(final Logger logger, final String tenantName,
                                                 final String myAppsName)
            throws IOException, RegistryClientException
    {
        // The development override returns at once, skipping the registry and the cache.
        if (myAppsName.equals(SEMX_URL_SERVICE_NAME) && ENV_VARIABLES.USE_DEV_SEMX.isEnabled)
            return ENV_VARIABLES.USE_DEV_SEMX.value;

        final String cacheName = myAppsName + '_' + tenantName;

        synchronized (MyAppsStaticProvider.class)
        {
            // myAppsAccess is set only once it has its URL; until then every call tries again.
            if (myAppsAccess == null){
                final RegistryClient registryClient = RegistryClient.getInstance();
                // When the file is missing, the IOException propagates and myAppsAccess stays
                // null, so the next call tries the whole setup again.
                Properties p = loadPropsFrom(PROP_FILE_PATH);//still throws
                final String myAppsUrl = p.getProperty(PROPERTY_REGISTRYURL_KEY);
                logger.info("using registry url : {}", myAppsUrl);

                if (myAppsUrl==null || myAppsUrl.isEmpty()){
                    logger.error(" ** error ** failed to retrieve registry url, myapps calls will all fail.");
                    throw new IOException("registry url is null or empty");
                }

                registryClient.setUrl(myAppsUrl);
                myAppsAccess = registryClient;
            }

            // Refreshes when the key is absent or its entry is more than an hour old.
            if (!urlCache.containsKey(cacheName) || System.currentTimeMillis() - urlCache.get(cacheName).lastUpdate > CacheEntry.CACHE_EXPIRATION_MS)
            {
                // an environment variable named after the service overrides the registry
                String resource = System.getenv(myAppsName);

                // With no override, the first service of the first platform is used; an empty list
                // makes get(0) throw, which leaves any older entry as it was.
                if (resource == null){
                    // this call can throw (network, etc...)
                    resource = myAppsAccess
                            .getServicesByPlatformNoAuth(tenantName, myAppsName)
                            .getPlatforms()
                            .get(0)
                            .getServices()
                            .get(0)
                            .getUrl();
                }
                if (resource != null && !resource.isEmpty()){
                    logger.info("Found {} service on tenant {} from myapps : {}", myAppsName,tenantName, resource);

                    if ( resource.lastIndexOf("/") != (resource.indexOf("//") + 1))
                        resource = resource.substring(0, resource.lastIndexOf("/"));

                    // An empty or null result leaves the cache untouched, so any older value goes
                    // on being served.
                    urlCache.put(cacheName, new CacheEntry.String(resource, System.currentTimeMillis()));
                }
            }
        }

        // An expired entry that is not refreshed is still returned.
        final CacheEntry.String cached = urlCache.get(cacheName);
        // Reached only when no URL was ever cached for this key, for example when the first lookup
        // gave an empty value.
        if (cached == null)
            throw new IOException("no url found for service " + myAppsName + " on tenant " + tenantName);
        return cached.value;
    }
}
