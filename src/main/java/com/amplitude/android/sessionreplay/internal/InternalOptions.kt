package com.amplitude.android.sessionreplay.internal

/** pack: events are gzipped and base64-encoded; transform: trees become html elements. */
class InternalOptions(
    val pack: Boolean = false,
    val transform: Boolean = true,
    val logPayloads: Boolean = false,
)
