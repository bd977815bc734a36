package com.elvevo.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Object to configure merchant's VAS (Value Added Services) and/or Smart Tap details
 * <br/>
 * Instances of this class are created by the builder {@link Builder}
 */
public class CoreVasSmartTapConfig {

    /**
     * These fields are assigned only by the private constructor and never changed afterwards;
     * instances come from Builder.build().
     */
    private List<CoreAppleVasMerchant> vasMerchants;
    private String smartTapCollectorIdHex;
    private String smartTapPrivateKey;
    private String smartTapPrivateKeyVersionHex;
    private String vasPrivateKey;
    
    /**
     * The parameter order differs from the field order: vasPrivateKey comes second, before the
     * Smart Tap values, so call sites must follow this signature.
     */
    private CoreVasSmartTapConfig(List<CoreAppleVasMerchant> vasMerchants, String vasPrivateKey, String smartTapCollectorIdHex, String smartTapPrivateKey, String smartTapPrivateKeyVersionHex) {
        this.vasMerchants = vasMerchants;
        this.smartTapCollectorIdHex = smartTapCollectorIdHex;
        this.smartTapPrivateKey = smartTapPrivateKey;
        this.smartTapPrivateKeyVersionHex = smartTapPrivateKeyVersionHex;
        this.vasPrivateKey = vasPrivateKey;
    }

    /**
     * Gets Smart Tap Collector ID hex value
     *
     * @return String.
     */
    public String getSmartTapCollectorIdHex() {
        return smartTapCollectorIdHex;
    }

    /**
     * Gets Smart Tap private key
     *
     * @return String.
     */
    public String getSmartTapPrivateKey() {
        return smartTapPrivateKey;
    }

    /**
     * Gets Smart Tap private key version
     *
     * @return String.
     */
    public String getSmartTapPrivateKeyVersionHex() {
        return smartTapPrivateKeyVersionHex;
    }

    /**
     * Gets VAS merchants
     *
     * @return List of {@link CoreAppleVasMerchant}.
     */
    public List<CoreAppleVasMerchant> getVasMerchants() {
        // Returns the stored list itself, which is null when no Apple VAS merchant was added.
        return vasMerchants;
    }

    /**
     * Gets VAS private key
     *
     * @return String.
     */
    public String getVasPrivateKey() {
        return vasPrivateKey;
    }

    /**
     * Class in charge of creating {@link CoreVasSmartTapConfig} instances.
     * <br/>
     * Use this class to set all the available options for your entities. Once the options are set use
     * {@link Builder#build()} to create the object
     * <br/>
     */
    public static class Builder {

        private List<CoreAppleVasMerchant> appleVasMerchants;
        private Long googleSmartTapCollectorId;
        private Integer googleSmartTapPrivateKeyVersion;
        private String googleSmartTapPrivateKey;
        private String appleVasPrivateKey;

        /**
         * Add a new Apple VAS merchant.
         *
         * @param merchantId Identifier of merchant.
         * @param merchantUrl Corresponding merchant URL.
         * @return {@link CoreVasSmartTapConfig.Builder}
         */
        public Builder addAppleVasMerchant(String merchantId, String merchantUrl) {
            if (appleVasMerchants == null) {
                // Created on the first add; 6 is only an initial capacity, not a limit on the
                // number of merchants.
                appleVasMerchants = new ArrayList<>(6);
            }

            appleVasMerchants.add(
                    new CoreAppleVasMerchant(merchantId, merchantUrl));
            return this;
        }

        /**
         * Sets the ID of the Google Smart Tap collector.
         *
         * @param collectorId Unique identifier of Google Smart Tap which is to be set as {@link CoreVasSmartTapConfig#smartTapCollectorIdHex}.
         * @return {@link CoreVasSmartTapConfig.Builder}
         */
        public Builder setGoogleSmartTapCollectorId(long collectorId) {
            this.googleSmartTapCollectorId = collectorId;
            return this;
        }

        /**
         * Sets the version of the Google private key.
         *
         * @param privateKeyVersion Unique identifier that indicates the version of Google Smart Tap which is to be set as {@link CoreVasSmartTapConfig#smartTapPrivateKeyVersionHex}.
         * @return {@link CoreVasSmartTapConfig.Builder}
         */
        public Builder setGoogleSmartTapPrivateKeyVersion(int privateKeyVersion) {
            this.googleSmartTapPrivateKeyVersion = privateKeyVersion;
            return this;
        }

        /**
         * Sets the private key of Google.
         *
         * @param googleSmartTapPrivateKey Google private key which is to be set as {@link CoreVasSmartTapConfig#smartTapPrivateKey}.
         * @return {@link CoreVasSmartTapConfig.Builder}
         */
        public Builder setGoogleSmartTapPrivateKey(String googleSmartTapPrivateKey) {
            this.googleSmartTapPrivateKey = googleSmartTapPrivateKey;
            return this;
        }

        /**
         * Sets the private key of Apple which is to be set as {@link CoreVasSmartTapConfig#vasPrivateKey}.
         *
         * @param appleVasPrivateKey Apple private key which is to be set as {@link CoreVasSmartTapConfig#vasPrivateKey}.
         * @return {@link CoreVasSmartTapConfig.Builder}
         */
        public Builder setAppleVasPrivateKey(String appleVasPrivateKey) {
            this.appleVasPrivateKey = appleVasPrivateKey;
            return this;
        }

        /**
         * Create a new {@link CoreVasSmartTapConfig} instance.
         *
         * @return {@link CoreVasSmartTapConfig}
         */
        public CoreVasSmartTapConfig build() {

            String smartTapCollectorIdHex = null;
            if (googleSmartTapCollectorId != null) {
                // Pad the hex value to an even length derived from the decimal digit count
                int length = (int) (Math.log10(googleSmartTapCollectorId) + 1);
                // Digit count of a positive ID: 12345678 gives log10 of about 7.09, so 8 digits.
                double v = length / 2d;
                // Rounds the digit count up to whole pairs: 5 digits gives 2.5, so 3 pairs and a
                // width of 6. A value with d decimal digits never needs more than d hex digits, so
                // the width always fits the hex form and is even.
                int ceil = (int) Math.ceil(v);
                smartTapCollectorIdHex = CoreUtil.addLeadingZeros(CoreUtil.decimalToHex(googleSmartTapCollectorId), ceil * 2);
            }

            // Fixed width of 8 hex characters, enough for any non-negative int (at most 7FFFFFFF).
            String smartTapPrivateKeyVersionHex = googleSmartTapPrivateKeyVersion != null ? CoreUtil.addLeadingZeros(CoreUtil.decimalToHex(googleSmartTapPrivateKeyVersion.intValue()), 8) :
                    null;

            List<CoreAppleVasMerchant> temporaryCoreAppleVasMerchants = null;
            if (appleVasMerchants != null && !appleVasMerchants.isEmpty()) {
                // Duplicates are removed according to CoreAppleVasMerchant's equals and hashCode;
                // the surviving order follows HashSet iteration, not insertion order.
                Set<CoreAppleVasMerchant> tempMerchants = new HashSet<>(appleVasMerchants);

                // Rewrites the builder's own list with the de-duplicated entries, so a later build
                // call sees the reduced list.
                appleVasMerchants.clear();
                appleVasMerchants.addAll(tempMerchants);

                temporaryCoreAppleVasMerchants = new ArrayList<>(6);
                // Each output entry keeps the raw merchant ID alongside its SHA-256 hex and the
                // URL in hex; a null ID or URL stays null instead of being converted.
                for (CoreAppleVasMerchant merchant : appleVasMerchants) {

                    // Convert merchant ID value to a SHA-256 hex string
                    String merchantIdHex = merchant.getMerchantId() != null ? CoreUtil.generateSha256(merchant.getMerchantId()) : null;

                    // Convert merchant URL to hex
                    String merchantUrlHex = merchant.getMerchantUrl() != null ? CoreUtil.convertAsciiToHex(merchant.getMerchantUrl()) : null;

                    temporaryCoreAppleVasMerchants.add(
                            new CoreAppleVasMerchant(merchant.getMerchantId(), merchantIdHex, merchantUrlHex));
                }
            }

            // The merchant list is null when none were added; both private keys pass through
            // unchanged.
            return new CoreVasSmartTapConfig(temporaryCoreAppleVasMerchants, appleVasPrivateKey, smartTapCollectorIdHex, googleSmartTapPrivateKey, smartTapPrivateKeyVersionHex);
        }
    }
}
