package com.elvevo.core;

import com.elvevo.core.common.enums.Currency;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings of the terminal: its currency, the features the gateway allows, the surcharge
 * percentage, the tips it offers and the card scheme keys it revoked. Read with Gson from the
 * app's JSON, or made from the gateway's terminal configuration.
 */
public class CoreSettings implements Serializable {
    private Currency currency;
    private Map<String, Boolean> features = new HashMap<>();
    private BigDecimal surchargePercentage;
    private ArrayList<CoreTip> tipList = new ArrayList<>();
    private ArrayList<CoreCaCertificate> revokedCaCertificates = new ArrayList<>();

    public CoreSettings(Currency currency, Map<String, Boolean> features, BigDecimal surchargePercentage,
                        ArrayList<CoreTip> tipList, ArrayList<CoreCaCertificate> revokedCaCertificates) {
        this.currency = currency;
        this.features = features;
        this.surchargePercentage = surchargePercentage;
        this.tipList = tipList;
        this.revokedCaCertificates = revokedCaCertificates;
    }

    private CoreSettings() {
    }

    public Currency getCurrency() {
        return currency;
    }

    public Map<String, Boolean> getFeatures() {
        return features;
    }

    public BigDecimal getSurchargePercentage() {
        return surchargePercentage;
    }

    public List<CoreSetting> getTipList() {
        return tipList == null ? null : new ArrayList<CoreSetting>(tipList);
    }

    public ArrayList<CoreCaCertificate> getRevokedCaCertificates() {
        return revokedCaCertificates;
    }
}
