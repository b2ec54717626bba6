/*
 * Kinds of settings menu entry, read back through BCCardMenuSectionItem.itemType.
 */
package at.privatra.sdk.token

enum class BCCardMenuItemType {
    INFO, URL, TOGGLE, CUSTOM_ACTION, CUSTOM_ACTION_WARNING
}
