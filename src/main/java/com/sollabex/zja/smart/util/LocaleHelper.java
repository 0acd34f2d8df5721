package com.sollabex.zja.smart.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * 语言与国家码
 */
public class LocaleHelper {

    /** Region code and dialing code of the countries offered. */
    public static final String[][] COUNTRIES = {
            {"CN", "86"}, {"HK", "852"}, {"MO", "853"}, {"TW", "886"}, {"US", "1"}, {"GB", "44"},
            {"DE", "49"}, {"FR", "33"}, {"JP", "81"}, {"KR", "82"}, {"SG", "65"}, {"AU", "61"}};

    public static void setLocale(String language, String country, Context context) {
        Locale locale = new Locale(language, country);
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * The dialing code, without "+", of the SIM's country, or of the locale's when there is no SIM;
     * "" when that country isn't listed.
     */
    public static String getCountryCode(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String region = tm == null ? null : tm.getSimCountryIso();
        if (SignUtils.isBlank(region)) {
            region = Locale.getDefault().getCountry();
        }
        for (String[] country : COUNTRIES) {
            if (country[0].equalsIgnoreCase(region)) {
                return country[1];
            }
        }
        return "";
    }
}
