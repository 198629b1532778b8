/*
 * Selects between the manager role and the user role on the card.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum RoleType {
    TEID_ROLE_MANAGER, TEID_ROLE_USER
}
