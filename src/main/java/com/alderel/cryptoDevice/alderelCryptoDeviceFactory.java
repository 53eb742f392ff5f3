package com.alderel.cryptoDevice;

public class alderelCryptoDeviceFactory {
    public static final String K_DA_PROVIDER_NAME = "DatechCrypto";
    public static final String K_LOCAL_PROVIDER_NAME = "LocalCrypto";
    
    /**
     * Builds a new provider each call; returns null for an unrecognised name, and throws
     * NullPointerException when drived is null.
     */
    public static alderelCryptoDevice newInstance(String drived)
    {
        alderelCryptoDevice inst = null;
        
        // Names match ignoring case, so "datechcrypto" also selects this branch.
        if (drived.equalsIgnoreCase(K_DA_PROVIDER_NAME)) {
            inst = new alderelDatechStd();
        } else if (drived.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)) {
            inst = new alderelLocalStd();
        } 
        return inst;
    }
    /**
     * Returns the provider's getInstance result rather than a new object; same null rules as
     * newInstance.
     */
    public static alderelCryptoDevice getInstance(String drived)
    {
        alderelCryptoDevice inst = null;
        
        if (drived.equalsIgnoreCase(K_DA_PROVIDER_NAME)) {
            inst = alderelDatechStd.getInstance();
        } else if (drived.equalsIgnoreCase(K_LOCAL_PROVIDER_NAME)) {
            inst = alderelLocalStd.getInstance();
        } 
        return inst;
    }
}
