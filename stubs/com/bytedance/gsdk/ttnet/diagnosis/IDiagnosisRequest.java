/*
 * Stand-in for the TTNet diagnosis SDK (a vendor SDK that no registry serves): a diagnosis
 * request. See TTNetDiagnosisService.
 */
package com.bytedance.gsdk.ttnet.diagnosis;

public interface IDiagnosisRequest {
    void start(IDiagnosisCallback callback);

    void cancel();

    void doExtraCommand(String key, String value);

    void setUserExtraInfo(String extraInfo);
}
