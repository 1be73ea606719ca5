/*
 * Stand-in for the TTNet diagnosis SDK (a vendor SDK that no registry serves): told the report of
 * a finished diagnosis. See TTNetDiagnosisService.
 */
package com.bytedance.gsdk.ttnet.diagnosis;

public interface IDiagnosisCallback {
    void onDiagnosisComplete(String report);
}
