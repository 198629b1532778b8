/*
 * Out-parameter: SdkExample passes it to eID_GetAbilitiesTag, then reads tag.
 */
package cn.telvotec.mobile.opensdk.authapi;

public class TeIDAbilitiesTagResult {
    public TeIDAbilitiesTag tag;
}
