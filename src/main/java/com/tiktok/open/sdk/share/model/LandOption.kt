/*
 * Defines the three landOption values; BetaFeatures parcels them by constant name.
 */
package com.tiktok.open.sdk.share.model

enum class LandOption {
    DEFAULT,
    DIRECT_TTPANEL,
    DIRECT_PLAY_STORE
}
