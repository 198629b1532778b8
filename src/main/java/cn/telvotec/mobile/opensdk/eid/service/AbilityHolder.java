/*
 * Holder passed to EIdAdapter.checkEidAvailable; abilitiesTag starts null.
 */
package cn.telvotec.mobile.opensdk.eid.service;

import cn.telvotec.mobile.opensdk.authapi.TeIDAbilitiesTag;

public class AbilityHolder {
    public TeIDAbilitiesTag abilitiesTag;
}
