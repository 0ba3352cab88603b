package com.raldanor.harbor.settings;

import android.content.Context;
import android.util.Base64;

import com.raldanor.R;
import com.raldanor.harbor.client.HardwareID;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.regex.Pattern;

/** Device settings for Harbor server */
public class HarborAuthSettings extends HarborAuthSettingsHelper {
    private Context context;
    private static ArrayList<OnDeviceNickUpdate> listeners = new ArrayList<>();
    private static final String DEFAULT_KEY = "";
    private static final String FLEET_ID = "fleet_id";
    private static final String SERIAL = "serial";

    public HarborAuthSettings(Context context) {
        super(context);
        this.context = context;
    }

    /**
     * Drops the stored "registered" entry after the parent's update steps have run.
     */
    @Override
    protected void onUpdate() {
        super.onUpdate();
        preferences.edit().remove("registered").apply();
    }


    /**
     * Retreive the public key identifier used to verify a device on the harbor.
     * @return id of the device that was returned by the harbor
     */
    public String getAuthenticationId() {
        return preferences.getString("devicetoken", null);
    }

    /**
     * Is device registered to Harbor
     * @return true if device registered to harbor
     */
    public boolean isRegisteredToHarbor() {
        // Registration depends only on a stored "devicetoken" value, not on the fleet id or the
        // keys.
        return (getAuthenticationId() != null);
    }

    /**
     * Check if any registration details exist
     *
     * @return true if a fleet id is stored or the device is registered to harbor
     */
    public boolean hasAccountRegistration(){
        return (preferences.getString(FLEET_ID, null) != null || isRegisteredToHarbor());
    }

    /**
     * @return The nick name for the current device
     */
    public String getDeviceNickName(){
        // Lowercases on read, so the stored value keeps the case it was given. A missing entry
        // gives "".
        return preferences.getString("nickname","").toLowerCase();
    }

    /**
     * Set the fleet id used in registration; an empty id removes the stored one
     * @param fleetId id of the fleet used in registration
     */
    public void setFleetId(String fleetId) {
        if (fleetId.isEmpty()) {
            // commit writes to disk synchronously before returning, unlike the apply calls used
            // elsewhere.
            preferences.edit().remove(FLEET_ID).commit();
        } else {
            preferences.edit().putString(FLEET_ID, fleetId).commit();
        }
    }

    public boolean setSerial(String serial) {
        // Accepts 1 to 50 letters, digits or colons, or the empty string. For example, "AB:12"
        // passes and "ab-12" fails. A rejected value leaves the stored serial untouched and
        // returns false.
        boolean success = Pattern.matches("^[0-9A-Za-z:]{1,50}$", serial) ||
                serial.equals("");

        if (serial.equals("")) {
            // Storing null removes the key, so getSerial falls back to the hardware serial.
            serial = null;
        }

        if (success) {
            preferences.edit().putString(SERIAL, serial).apply();
        }

        return success;
    }

    public String getSerial() {
        String serial = preferences.getString(SERIAL, null);

        if (serial != null) return serial;

        // The hardware serial is fetched on each call and is never written to preferences.
        return new HardwareID(context).getSerial();
    }

    /**
     * Set the device nickname
     * @param deviceNickName nickname of device
     */
    public void setDeviceNickName(String deviceNickName) {
        preferences.edit().putString("nickname", deviceNickName).apply();
        // apply updates the in-memory preferences at once, so listeners that read the nickname
        // already see the new value.
        notifyListeners();
    }

    public void setAuthenticationId(String authenticationId) {
        preferences.edit().putString("devicetoken", authenticationId).apply();
    }

    /**
     * @return Friendly Name for the harbor account
     */
    public String getAccountName(){
        return preferences.getString("accountnick","");
    }

    /**
     * Set the friendly name for the harbor account
     * @param accountName Name of the harbor account
     */
    public void setAccountName(String accountName) {
        preferences.edit().putString("accountnick",accountName).apply();
    }

    public void setRemoteAccess(boolean access){
        preferences.edit().putBoolean("remoteuserstate", access).apply();
    }

    public boolean isRemoteAccessEnabled() {
        // Remote access counts as enabled until it is explicitly set.
        return preferences.getBoolean("remoteuserstate", true);
    }

    /**
     * Remove all registration information.
     */
    public void eraseCredentials() {
        // Removing both keys makes the next credentials request generate a new key pair. The
        // serial and the last device info hash are kept.
        preferences.edit().remove("authprivatekey").apply();
        preferences.edit().remove("authpublickey").apply();
        preferences.edit().remove(FLEET_ID).apply();
        preferences.edit().remove("devicetoken").apply();
        preferences.edit().remove("accountnick").apply();
        preferences.edit().remove("remoteuserstate").apply();
        preferences.edit().remove("nickname").apply();
    }

    public RegCredentials getRegCredentials() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The first call may generate a 2048-bit RSA key pair, which can be slow.
        return new RegCredentials(getFleetId(), getAuthPublicKey(), getSerial());
    }

    public AuthCredentials getAuthCredentials() throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The authentication id is null until the device has been registered.
        return new AuthCredentials(getAuthenticationId(), getAuthPrivateKey(), getAuthPublicKey());
    }

    public String getLastDeviceInfoHash() {
        return preferences.getString("lastdeviceinfohash", "");
    }

    public void setLastDeviceInfoHash(String value) {
        preferences.edit().putString("lastdeviceinfohash", value).apply();
    }

    public String getWebkeyAddress() {
        String path = context.getResources().getString(R.string.wk_dashboard_url);
        return "https://" + context.getResources().getString(R.string.wk_server_address) + "/" + path;
    }

    public static void registerDeviceNickUpdateListener(OnDeviceNickUpdate listener) {
        // The list is static and shared by every instance. A listener stays referenced until it is
        // unregistered, and adding it twice means it is notified twice.
        listeners.add(listener);
    }

    public static void unregisterDeviceNickUpdateListener(OnDeviceNickUpdate listener) {
        listeners.remove(listener);
    }

    private void notifyListeners() {
        // The list is iterated directly, so callbacks must not register or unregister listeners.
        for (OnDeviceNickUpdate listener : listeners) {
            listener.deviceNickChanged();
        }
    }

    private String getFleetId() {
        String fleetId = preferences.getString(FLEET_ID, null);

        if (fleetId == null) {
            // A missing fleet id falls back to a fixed default, so this method never returns null.
            fleetId = "YOUR_DEFAULT_FLEET_ID";
        }


        return fleetId;
    }

    private Key getAuthPrivateKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (DEFAULT_KEY.equals(preferences.getString("authprivatekey", DEFAULT_KEY))) {
            // Generate the key pair on first use
            generateAuthKeys();
        }

        // NO_WRAP matches the encoding used when the keys were stored.
        byte[] binKey = Base64.decode(preferences.getString("authprivatekey", DEFAULT_KEY),
                Base64.NO_WRAP);
        // The private key is stored in PKCS#8 form and the public key in X.509 form, as produced
        // by getEncoded.
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(binKey);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePrivate(keySpec);
    }

    private Key getAuthPublicKey() throws NoSuchAlgorithmException, InvalidKeySpecException {
        if (DEFAULT_KEY.equals(preferences.getString("authpublickey", DEFAULT_KEY))) {
            // Generate the key pair on first use
            generateAuthKeys();
        }

        byte[] binKey = Base64.decode(preferences.getString("authpublickey", DEFAULT_KEY),
                Base64.NO_WRAP);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(binKey);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(keySpec);
    }

    private void generateAuthKeys() throws NoSuchAlgorithmException {
        // The check is repeated under the lock so concurrent first calls on this instance generate
        // only one pair. apply updates memory immediately, so a waiting thread sees the stored
        // key.
        synchronized (this) {
            if (!DEFAULT_KEY.equals(preferences.getString("authprivatekey", DEFAULT_KEY))) {
                // another thread must have generated them since that check earlier
                return;
            }

            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);

            KeyPair pair = generator.generateKeyPair();
            preferences.edit().putString("authprivatekey",
                    Base64.encodeToString(pair.getPrivate().getEncoded(), Base64.NO_WRAP)).apply();
            preferences.edit().putString("authpublickey",
                    Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP)).apply();
        }
    }
}
