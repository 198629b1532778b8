/*
 * Symbolic user-data files; BaseFileMap.resolveFileId maps each one to an int file id.
 */
package cn.telvotec.mobile.opensdk.core.stdeid.internal;

public enum UserDataFileID {
    TEID_FID_RANDOM_FILE, TEID_FID_ABILITY_FILE, TEID_FID_EID_ROOT_RSA2048_CERT, TEID_FID_ROOT_SM2_CERT,
    TEID_FID_TEMP_PUBLICKEY
}
