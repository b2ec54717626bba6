package at.privatra.sdk.ui.features.provider;

import java.util.List;

import at.privatra.sdk.token.BCCardMenuSectionItem;

/**
 * Gives the SDK the items of the wallet settings menu.
 */
public interface BCUiSettingsProvider {
  List<BCCardMenuSectionItem> getCustomSettings();
}
