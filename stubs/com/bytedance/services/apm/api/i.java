/*
 * Stand-in for the APM SDK's log-data listener (com.bytedance.services.apm.api, a vendor SDK that
 * no registry serves), the type that LogDataCallback.handleLogData reports through. The code
 * calls none of its members.
 */
package com.bytedance.services.apm.api;

public interface i {
}
