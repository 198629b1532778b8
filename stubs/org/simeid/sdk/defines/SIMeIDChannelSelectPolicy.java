package org.simeid.sdk.defines;

/**
 * Stand-in for the SIMeID SDK's channel policy (outside code that no registry serves): which SIM
 * channel the router may open. null behaves like CH_AUTO.
 */
public enum SIMeIDChannelSelectPolicy {
    CH_AUTO,
    CH_OMA,
    CH_UICC
}
