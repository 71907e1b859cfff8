/*
 * Declares a getter and setter pair for a service setting's int id.
 */
package io.realm;

public interface ServiceSettingRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
}
