package org.veldenex.intune.msg;

/**
 * For safety when compatibility is needed between different versions of VELDENEX,
 * please add all new message types to this enum to ensure the serial value does not change.
 */
public enum IntuneMessageType {
    /**
     * Add new constants only at the end. Inserting one shifts the ordinal of every constant after
     * it.
     */
    INTUNE_GET_REVOCATIONS,       // 0
    INTUNE_UPDATE_REVOCATION_STATUS,       // 1
    INTUNE_GET_REVOCATIONS_RESPONSE,
    INTUNE_UPDATE_REVOCATION_STATUS_RESPONSE
}
