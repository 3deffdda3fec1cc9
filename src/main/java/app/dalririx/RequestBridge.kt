package app.dalririx

import android.net.Uri

/** Builds the bridge request intent for [uri]. */
internal suspend fun requestBridge(
    context: android.content.Context,
    uri: Uri,
    name: String,
): android.content.Intent = bridgeRequest(
    context,
    uri,
    name,
)
