/*
 * Opens the SDK UI's SharedPreferences file through the Koin Android context.
 * RepositoriesModuleDefinition registers the result as a single.
 */
package at.privatra.sdk.ui.injection

import android.content.Context
import android.content.SharedPreferences
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

/**
 * MODE_PRIVATE limits access to the file to the calling app.
 */
internal val SharedPreferencesDefinition: Scope.(ParametersHolder) -> SharedPreferences =
    {
        androidContext().getSharedPreferences(
            /* name = */ "at.privatra.sdk.ui.BCUiSharedPreferences",
            /* mode = */ Context.MODE_PRIVATE,
        )
    }
