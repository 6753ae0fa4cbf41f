// Stand-in for the Samsung Knox SDK's ActivationInfo: the details of a licence activation. The licence stand-in
// activates no key, so an ActivationInfo holds no date, package or state.
package com.samsung.android.knox.license;

import java.util.Date;

public class ActivationInfo {
    public enum State { ACTIVE, EXPIRED, TERMINATED }

    private Date activationDate;
    private String packageName;
    private State state;

    public Date getActivationDate() {
        return activationDate;
    }

    public String getPackageName() {
        return packageName;
    }

    public State getState() {
        return state;
    }
}
