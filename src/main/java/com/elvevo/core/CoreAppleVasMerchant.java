package com.elvevo.core;

import java.io.Serializable;

/**
 * A merchant for Apple VAS: its id and URL, and, once built, the id as SHA-256 hex and the URL as
 * hex. Two merchants are equal when id and URL are.
 */
public class CoreAppleVasMerchant implements Serializable {
    private String merchantId;
    private String merchantUrl;
    private String merchantIdHex;
    private String merchantUrlHex;

    public CoreAppleVasMerchant(String merchantId, String merchantUrl) {
        this.merchantId = merchantId;
        this.merchantUrl = merchantUrl;
    }

    public CoreAppleVasMerchant(String merchantId, String merchantIdHex, String merchantUrlHex) {
        this.merchantId = merchantId;
        this.merchantIdHex = merchantIdHex;
        this.merchantUrlHex = merchantUrlHex;
    }

    public String getMerchantId() {
        return merchantId;
    }

    public String getMerchantUrl() {
        return merchantUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CoreAppleVasMerchant)) {
            return false;
        }
        CoreAppleVasMerchant other = (CoreAppleVasMerchant) o;
        return (merchantId == null ? other.merchantId == null : merchantId.equals(other.merchantId))
                && (merchantUrl == null ? other.merchantUrl == null : merchantUrl.equals(other.merchantUrl));
    }

    @Override
    public int hashCode() {
        int result = merchantId != null ? merchantId.hashCode() : 0;
        return 31 * result + (merchantUrl != null ? merchantUrl.hashCode() : 0);
    }
}
