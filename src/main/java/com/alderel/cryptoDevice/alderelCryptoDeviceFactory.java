/*
 * Maps a provider name to an alderelCryptoDevice implementation by comparing it, ignoring case,
 * against the two name constants.
 */
package com.alderel.cryptoDevice;

public class alderelCryptoDeviceFactory {
    public static final String K_DA_PROVIDER_NAME = "DatechCrypto";
    public static final String K_LOCAL_PROVIDER_NAME = "LocalCrypto";
    
    /**
     * Builds a new provider each call; returns null for an unrecognised name, and throws
     * NullPointerException when deviceName is null.
     */
    public static alderelCryptoDevice newInstance(String deviceName)
    {
        alderelCryptoDevice inst = null;
        
        if (deviceName.equalsIgnoreCase(K_DA_PROVIDER_NAME)) {
            inst = new alderelDatechStd();
        } else if (deviceName.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)) {
            inst = new alderelLocalStd();
        } 
        return inst;
    }
    /**
     * Unlike newInstance, this delegates to each provider's own static getInstance, so whether
     * instances are shared is decided there; an unknown name likewise yields null, and a null name
     * throws NullPointerException.
     */
    public static alderelCryptoDevice getInstance(String deviceName)
    {
        alderelCryptoDevice inst = null;
        
        if (deviceName.equalsIgnoreCase(K_DA_PROVIDER_NAME)) {
            inst = alderelDatechStd.getInstance();
        } else if (deviceName.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)) {
            inst = alderelLocalStd.getInstance();
        } 
        return inst;
    }
}
