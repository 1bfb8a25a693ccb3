/*
 * Shared buffer sizes in bytes and the allowed and default MRU and MTU limits.
 */
package melvizo.opensstpclient

const val CONTROL_BUFFER_SIZE = 1500
const val INCOMING_BUFFER_SIZE = 1024 * 16
const val DATA_BUFFER_SIZE = 1024 * 16

const val MIN_MRU = 68
const val MIN_MTU = 68

const val MAX_MRU = 2000
const val MAX_MTU = 2000
const val DEFAULT_MRU = 1500
const val DEFAULT_MTU = 1500
