/*
 * Declares paired getters and setters for a recipient's custom flag, contact id, display name,
 * picture and active value.
 */
package io.realm;

public interface RecipientRealmProxyInterface {
    public boolean realmGet$isCustom();
    public void realmSet$isCustom(boolean value);
    /**
     * contactId is a boxed Long, so unlike the primitive isCustom flag it can hold null.
     */
    public Long realmGet$contactId();
    public void realmSet$contactId(Long value);
    public String realmGet$displayName();
    public void realmSet$displayName(String value);
    public String realmGet$picture();
    public void realmSet$picture(String value);
    public String realmGet$active();
    public void realmSet$active(String value);
}
