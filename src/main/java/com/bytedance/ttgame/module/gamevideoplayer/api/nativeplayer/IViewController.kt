/*
 * Controls whether a window is hidden and moves it to x, y.
 */
package com.bytedance.ttgame.module.gamevideoplayer.api.nativeplayer

interface IViewController {
    fun setWindowChangeTypeHide(hide: Boolean)

    fun setWindowChangeTypePosition(x: Int, y: Int)
}
