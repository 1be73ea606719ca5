/*
 * Abstract IValneRia whose static instance(), also callable from Java, returns
 * ValneRiaImpl.getInstance().
 */
package com.bytedance.ttgame.valneria

import kotlin.jvm.JvmStatic
import valneria.app.ValneRiaImpl

abstract class ValneRia: IValneRia {

    companion object {
        @JvmStatic
        fun instance(): ValneRia {
            return ValneRiaImpl.getInstance()
        }
    }
}
