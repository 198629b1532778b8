/*
 * Whether hashed input comes only from outside or also from the card.
 */
package cn.telvotec.mobile.opensdk.openapi.asyn.defines;

public enum HashDataFrom {
    EXTERNAL, EXTERNAL_AND_CARD
}
