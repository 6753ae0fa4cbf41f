// Stand-in for the Samsung Knox SDK's PhoneRestrictionPolicy: keeps in PolicyStore the call/SMS/MMS/caller-ID/
// contact-copy/RCS switches (unset = allowed), the call and SMS restriction and exception patterns (read back joined
// with "|") and the call and SMS limits.
package com.samsung.android.knox.restriction;

import com.samsung.android.knox.PolicyStore;

import java.util.List;
import java.util.regex.PatternSyntaxException;

/**
 * Phone switches, patterns and limits live only in the shared PolicyStore, so unlike the Knox SDK
 * nothing here blocks, limits or counts real calls or messages on the device. The allAdmins
 * arguments are ignored, since there is one pattern list per kind and no separate admins. Each
 * limit setter stores its day, week and month numbers without checking them and always returns
 * true.
 */
public class PhoneRestrictionPolicy {
    private static final String CALL_EXCEPTION = "IncomingCallException";
    private static final String CALL_RESTRICTION = "IncomingCallRestriction";
    private static final String SMS_EXCEPTION = "IncomingSmsException";
    private static final String SMS_RESTRICTION = "IncomingSmsRestriction";
    private final PolicyStore store;

    public PhoneRestrictionPolicy(PolicyStore store) {
        this.store = store;
    }

    public boolean isCallerIDDisplayAllowed() {
        return store.isAllowed("CallerIDDisplay");
    }

    public boolean isCopyContactToSimAllowed() {
        return store.isAllowed("CopyContactToSim");
    }

    public boolean isIncomingMmsAllowed() {
        return store.isAllowed("IncomingMms");
    }

    public boolean isIncomingSmsAllowed() {
        return store.isAllowed("IncomingSms");
    }

    public boolean isOutgoingMmsAllowed() {
        return store.isAllowed("OutgoingMms");
    }

    public boolean isOutgoingSmsAllowed() {
        return store.isAllowed("OutgoingSms");
    }

    public boolean allowCallerIDDisplay(boolean allow) {
        return store.allow("CallerIDDisplay", allow);
    }

    public boolean allowCopyContactToSim(boolean allow) {
        return store.allow("CopyContactToSim", allow);
    }

    public boolean allowIncomingMms(boolean allow) {
        return store.allow("IncomingMms", allow);
    }

    public boolean allowIncomingSms(boolean allow) {
        return store.allow("IncomingSms", allow);
    }

    public boolean allowOutgoingMms(boolean allow) {
        return store.allow("OutgoingMms", allow);
    }

    public boolean allowOutgoingSms(boolean allow) {
        return store.allow("OutgoingSms", allow);
    }

    public boolean isRCSEnabled(int feature) {
        return store.isAllowed("RCS" + feature);
    }

    /** Returns 0 when set. */
    public int setRCSEnabled(int feature, boolean enable) {
        store.allow("RCS" + feature, enable);
        return 0;
    }

    public boolean addIncomingCallExceptionPattern(String pattern) {
        return addPattern(CALL_EXCEPTION, pattern);
    }

    public boolean addIncomingCallRestriction(String pattern) {
        return addPattern(CALL_RESTRICTION, pattern);
    }

    public boolean addIncomingSmsExceptionPattern(String pattern) {
        return addPattern(SMS_EXCEPTION, pattern);
    }

    public boolean addIncomingSmsRestriction(String pattern) {
        return addPattern(SMS_RESTRICTION, pattern);
    }

    public boolean removeIncomingCallExceptionPattern() {
        return clearPatterns(CALL_EXCEPTION);
    }

    public boolean removeIncomingCallRestriction() {
        return clearPatterns(CALL_RESTRICTION);
    }

    public boolean removeIncomingSmsExceptionPattern() {
        return clearPatterns(SMS_EXCEPTION);
    }

    public boolean removeIncomingSmsRestriction() {
        return clearPatterns(SMS_RESTRICTION);
    }

    public String getIncomingCallExceptionPatterns() {
        return joined(CALL_EXCEPTION);
    }

    public String getIncomingCallRestriction(boolean allAdmins) {
        return joined(CALL_RESTRICTION);
    }

    public String getIncomingSmsExceptionPatterns() {
        return joined(SMS_EXCEPTION);
    }

    public String getIncomingSmsRestriction(boolean allAdmins) {
        return joined(SMS_RESTRICTION);
    }

    public String getOutgoingCallExceptionPatterns() {
        return joined("OutgoingCallException");
    }

    public String getOutgoingCallRestriction(boolean allAdmins) {
        return joined("OutgoingCallRestriction");
    }

    public String getOutgoingSmsExceptionPatterns() {
        return joined("OutgoingSmsException");
    }

    public String getOutgoingSmsRestriction(boolean allAdmins) {
        return joined("OutgoingSmsRestriction");
    }

    /** A number may call in unless it matches a restriction pattern and no exception pattern. */
    public boolean canIncomingCall(String number) {
        return !matches(CALL_RESTRICTION, number) || matches(CALL_EXCEPTION, number);
    }

    public boolean enableLimitNumberOfCalls(boolean enable) {
        return store.allow("LimitNumberOfCalls", enable);
    }

    public boolean enableLimitNumberOfSms(boolean enable) {
        return store.allow("LimitNumberOfSms", enable);
    }

    /** Limits are off until enabled. */
    public boolean isLimitNumberOfCallsEnabled() {
        return store.switches.getOrDefault("LimitNumberOfCalls", false);
    }

    public boolean isLimitNumberOfSmsEnabled() {
        return store.switches.getOrDefault("LimitNumberOfSms", false);
    }

    public boolean setLimitOfIncomingCalls(int day, int week, int month) {
        store.limits.put("IncomingCalls", new int[]{day, week, month});
        return true;
    }

    public boolean setLimitOfOutgoingCalls(int day, int week, int month) {
        store.limits.put("OutgoingCalls", new int[]{day, week, month});
        return true;
    }

    public boolean setLimitOfIncomingSms(int day, int week, int month) {
        store.limits.put("IncomingSms", new int[]{day, week, month});
        return true;
    }

    public boolean setLimitOfOutgoingSms(int day, int week, int month) {
        store.limits.put("OutgoingSms", new int[]{day, week, month});
        return true;
    }

    /** No calls or messages are counted here, so a reset has nothing to clear. */
    public boolean resetCallsCount() {
        return true;
    }

    public boolean resetSmsCount() {
        return true;
    }

    private boolean addPattern(String kind, String pattern) {
        if (pattern == null || pattern.isEmpty()) return false;
        store.patterns(kind).add(pattern);
        return true;
    }

    private boolean clearPatterns(String kind) {
        store.patterns(kind).clear();
        return true;
    }

    private String joined(String kind) {
        List<String> patterns = store.patterns(kind);
        synchronized (patterns) {
            return String.join("|", patterns);
        }
    }

    private boolean matches(String kind, String number) {
        List<String> patterns = store.patterns(kind);
        synchronized (patterns) {
            for (String pattern : patterns) {
                try {
                    if (number != null && number.matches(pattern)) return true;
                } catch (PatternSyntaxException e) {
                    if (pattern.equals(number)) return true;
                }
            }
        }
        return false;
    }
}
