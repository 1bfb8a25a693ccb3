/*
 * Action strings shared by the service intents and the status broadcast.
 */
package melvizo.opensstpclient

enum class VpnAction(val value: String) {
    ACTION_CONNECT("melvizo.opensstpclient.START"),
    ACTION_DISCONNECT("melvizo.opensstpclient.STOP"),
    ACTION_UPDATE("melvizo.opensstpclient.UPDATE")
}
