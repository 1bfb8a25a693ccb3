@file:JvmName("SettingFragmentKt")

package melvizo.opensstpclient

val sslMap =
    mapOf(0 to "DEFAULT", 1 to "SSLv3", 2 to "TLSv1", 3 to "TLSv1.1", 4 to "TLSv1.2")
