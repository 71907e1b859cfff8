/*
 * Declares paired getters and setters for a settings record: an int id, onboarding and
 * notification flags, an app-open counter, a dialog-shown flag and a list of active services.
 */
package io.realm;

import com.zentetro.android.realm.ServiceSetting;

public interface ScheduledSettingsRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public boolean realmGet$didFinishOnboarding();
    public void realmSet$didFinishOnboarding(boolean value);
    public boolean realmGet$notificationsEnabled();
    public void realmSet$notificationsEnabled(boolean value);
    public int realmGet$timesAppOpened();
    public void realmSet$timesAppOpened(int value);
    public boolean realmGet$didShowRemovedSubscriptionDialog();
    public void realmSet$didShowRemovedSubscriptionDialog(boolean value);
    /**
     * The list holds ServiceSetting objects, whose only accessors are for an int id.
     */
    public RealmList<ServiceSetting> realmGet$activeServices();
    public void realmSet$activeServices(RealmList<ServiceSetting> value);
}
