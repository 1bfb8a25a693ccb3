/*
 * Preference keys whose stored names equal the enum names.
 */
package melvizo.opensstpclient

enum class PreferenceKey {
    HOST, PORT, USERNAME, PASSWORD, SWITCH, ERRORMESSAGE, MRU, MTU, PREFIX, SSL, PAP, MSCHAPv2, HV_IGNORED, DECRYPTABLE;

    val value = name
}
