/*
 * Declares getter and setter pairs for a message file's path and its nullable Integer type.
 */
package io.realm;

public interface MessageFileRealmProxyInterface {
    public String realmGet$path();
    public void realmSet$path(String value);
    public Integer realmGet$type();
    public void realmSet$type(Integer value);
}
