/*
 * Resolves harbor connection settings: the server address, port, Amazon pool id and region.
 * Getters check the stored preference first, then the property file read at construction, then a
 * built-in default. Setters write preferences with commit, so a set value overrides the file from
 * then on. Host and port both come from one address string of the form host[:port], and the port
 * falls back to the TLS default.
 */
package com.raldanor.harbor.settings;

import android.content.Context;
import android.content.SharedPreferences;

import com.raldanor.WebkeyApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class HarborServerSettings {
    private final static String LOGTAG = "HarborServerSettings";

    // Preference key names
    private static final String HARBOR_ADDRESS = "harbor_address";
    private static final String AMAZON_POOL_ID = "amazon_poolid";
    private static final String AMAZON_REGION = "amazon_region";

    public static final String PATH_HARBOR_CONNECTION = "/_harborws";


    /**
     * Private "harbor_con" store. A value written here takes precedence over the property file.
     */
    protected final SharedPreferences preferences;
    protected final Properties properties;
    /**
     * Optional file in Java properties format. It is only read in the constructor.
     */
    private static final String PROPERTIES_PATH = "/data/misc/wk.cfg";

    /**
     * The file is loaded once here, so later edits to it are not seen by this instance.
     */
    public HarborServerSettings(Context context) {
        preferences = context.getSharedPreferences("harbor_con", Context.MODE_PRIVATE);
        properties = new Properties();
        loadProperties();
    }

    /**
     * @return The ip address and port (if non-standard) of the harbor server
     */
    private String getHarborAddress() {
        // A null value means nothing has been set here, so the property file or the default
        // applies.
        String harborAddress = preferences.getString(HARBOR_ADDRESS, null);
        if (harborAddress == null)
            harborAddress = properties.getProperty(HARBOR_ADDRESS, "connect.server.example");
        return harborAddress;
    }

    private int getDefaultPort() {
        // isSecure always returns true, so the default port is 443 and the 80 branch is not
        // reached.
        if (isSecure())
            return 443;
        else
            return 80;
    }

    /**
     * @return The port of the harbor server
     */
    public int getHarborServerPort() {
        String add = getHarborAddress();
        // "example.org:8443" splits to ["example.org","8443"]. A bare host gives one part and the
        // default port.
        String[] parts = add.split(":");
        if (parts.length == 1) return getDefaultPort();

        try {
            // A non-numeric port such as "host:abc" throws and falls back to the default port.
            return Integer.parseInt(parts[1]);
        } catch (NumberFormatException e) {
            return getDefaultPort();
        }
    }

    /**
     * Read settings from the property file
     */
    private void loadProperties() {
        // Clears any earlier entries so a reload starts from an empty table.
        properties.clear();
        File propertiesFile = new File(PROPERTIES_PATH);
        // If the file is missing, the properties stay empty and every getter uses its default.
        if (!propertiesFile.exists()) return;

        try (FileInputStream in = new FileInputStream(PROPERTIES_PATH)) {
            properties.load(in);
            WebkeyApplication.log(LOGTAG, "Load harbor settings from property file");
        } catch (IOException e) {
            // A read error is logged, not thrown, so construction still finishes.
            WebkeyApplication.logE(LOGTAG, "Properties file read err", e);
        }
    }

    /**
     * @return The ip address or host name of the harbor server
     */
    public String getHarborServerHost() {
        String add = getHarborAddress();
        String[] parts = add.split(":");
        // The part before the first colon is the host, whether or not a port follows.
        return parts[0];
    }

    public String getAmazonPoolId() {
        String poolId = preferences.getString(AMAZON_POOL_ID, null);
        if (poolId == null) {
            poolId = properties.getProperty(AMAZON_POOL_ID,
                    "YOUR_AMAZON_POOL_ID");
        }
        return poolId;
    }

    public String getAmazonRegion() {
        String region = preferences.getString(AMAZON_REGION, null);
        if (region == null) {
            region = properties.getProperty(AMAZON_REGION, "us-east-1");
        }
        return region;
    }

    public void setHarborServerAddress(String address) {
        preferences.edit().putString(HARBOR_ADDRESS, address).commit();
    }

    public void setAmazonPoolId(String poolId) {
        preferences.edit().putString(AMAZON_POOL_ID, poolId).commit();
    }

    public void setAmazonRegion(String region) {
        preferences.edit().putString(AMAZON_REGION, region).commit();
    }

    // The harbor connection always uses TLS
    public boolean isSecure() {
        return true;
    }



}
