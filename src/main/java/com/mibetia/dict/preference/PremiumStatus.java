/*
 * Keeps the premium and premiumVerified flags in memory, loaded from AppSettings' preferences when
 * the singleton is first created. Each setter updates the field and writes it through with commit,
 * which blocks until the preferences are saved. All access to the fields is synchronized on the
 * instance.
 */
package com.mibetia.dict.preference;

import android.content.SharedPreferences;

import com.mibetia.dict.AppSettings;

/**
 * The stored state of the in-app purchase ("premium", "premiumVerified" in AppSettings'
 * preferences). Only InAppBilling sets it, from what the billing service reports.
 */
public class PremiumStatus {

    private static PremiumStatus instance;

    private boolean premium;
    private boolean premiumVerified;

    public static synchronized PremiumStatus getInstance() {
        if (instance == null) {
            instance = new PremiumStatus();
            instance.reload();
        }
        return instance;
    }

    /**
     * Re-reads both flags; each is false when nothing is stored.
     */
    public synchronized void reload() {
        SharedPreferences prefs = AppSettings.getInstance().getPreferences();
        premium = prefs.getBoolean("premium", false);
        premiumVerified = prefs.getBoolean("premiumVerified", false);
    }

    public synchronized boolean isPremium() {
        return premium;
    }

    public synchronized void setPremium(boolean premium) {
        this.premium = premium;
        AppSettings.getInstance().getPreferences().edit().putBoolean("premium", premium).commit();
    }

    public synchronized boolean isPremiumVerified() {
        return premiumVerified;
    }

    public synchronized void setPremiumVerified(boolean premiumVerified) {
        this.premiumVerified = premiumVerified;
        AppSettings.getInstance().getPreferences().edit().putBoolean("premiumVerified", premiumVerified).commit();
    }

    /**
     * Same value as isPremium; premiumVerified plays no part in it.
     */
    public boolean isActive() {
        return isPremium();
    }
}
