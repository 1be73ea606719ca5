/*
 * Pairs an integer result with a LandOption, which defaults to DEFAULT.
 */
package com.tiktok.open.sdk.share.model

data class LaunchResult(
    val result: Int,
    val landOption: LandOption = LandOption.DEFAULT,
)
