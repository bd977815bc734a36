package com.elvevo.core.common.enums;

/**
 * Currencies a terminal may trade in. getCurrencyCode gives the ISO 4217 numeric code, which is
 * what the card reader takes ("840" for USD).
 */
public enum Currency {
    USD("840"), EUR("978"), GBP("826"), AED("784"), ANG("532"), ARS("032"), AUD("036"), AWG("533"),
    BBD("052"), BDT("050"), BHD("048"), BMD("060"), BRL("986"), BSD("044"), CAD("124"), CHF("756"),
    CNY("156"), COP("170"), CZK("203"), DKK("208"), HKD("344"), HUF("348"), ILS("376"), INR("356"),
    ISK("352"), JMD("388"), JPY("392"), KES("404"), KRW("410"), KWD("414"), KYD("136"), LVL("428"),
    MAD("504"), MXN("484"), MYR("458"), NOK("578"), NZD("554"), OMR("512"), PAB("590"), PLN("985"),
    QAR("634"), RON("946"), RUB("643"), SAR("682"), SEK("752"), SGD("702"), THB("764"), TRY("949"),
    TTD("780"), TWD("901"), UAH("980"), VEF("937"), XCD("951"), ZAR("710");

    private final String currencyCode;

    Currency(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }
}
