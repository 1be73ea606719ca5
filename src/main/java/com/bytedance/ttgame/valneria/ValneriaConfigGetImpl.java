/*
 * Builds one ConfigProtocol from the given string at construction and returns that same object
 * from every request call. Any failure during construction escapes unwrapped, even a checked
 * exception, via sneakyThrow.
 */
package com.bytedance.ttgame.valneria;

import com.bytedance.ttgame.valneria.adapter.ConfigProtocol;
import com.bytedance.ttgame.valneria.adapter.IConfigGet;

public class ValneriaConfigGetImpl implements IConfigGet {
    private ConfigProtocol m_ConfigProtocol = null;
    public ValneriaConfigGetImpl(String conf) {
        try {
            m_ConfigProtocol = new ConfigProtocol(conf);
        } catch (Throwable thrown) {
            // sneakyThrow throws itself, so this throw is never reached; the RuntimeException
            // return type only lets the compiler accept it.
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public ConfigProtocol request() {
        return m_ConfigProtocol;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
