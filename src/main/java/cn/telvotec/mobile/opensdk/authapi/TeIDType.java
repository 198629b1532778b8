/*
 * Type of an eID as held in TeIDStatus: none, ESE or SIM.
 */
package cn.telvotec.mobile.opensdk.authapi;

public enum TeIDType {
    TYPE_NONE, TYPE_ESE, TYPE_SIMEID
}
