/*
 * Wraps Knox phone-restriction calls behind boolean and string methods that return a fixed
 * fallback when Knox is absent. The constructor keeps the application context and builds the
 * logger and a KnoxBase. It creates the PhoneRestrictionManager only when isKnoxActive() reports
 * true, yet every later method is gated on the separate knoxAvailable flag instead. Most calls go
 * through that shared manager, while the two limit checks query EnterpriseDeviceManager directly
 * and the cellular-data pair builds a fresh KnoxDevicePolicy per call. Unavailable Knox gives
 * false from boolean methods and the string "Error" from getters, and the reset and limit setters
 * also turn exceptions into a logged warning and false.
 */
package com.gardelor.streamer.addon.knox.Utils;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;

import app.knox.KnoxBase;
import app.knox.KnoxDevicePolicy;
import app.knox.PhoneRestrictionManager;

public class PhonePolicy {
    /**
     * Stays null unless isKnoxActive() was true at construction; the methods below check
     * knoxAvailable, not this field, before dereferencing it.
     */
    PhoneRestrictionManager knoxPolicy;
    private Context context;
    private KnoxBase knoxState;
    private AppLogger logger;

    public PhonePolicy(Context context) {
        try {
            // The application context is kept rather than the one passed in, so a short-lived
            // component's context is not retained by this object.
            this.context = context.getApplicationContext();
            this.logger = new AppLogger(this.context);
            this.knoxState = new KnoxBase(this.context);
            if (knoxState.isKnoxActive()) {
                this.knoxPolicy = new PhoneRestrictionManager(this.context);
            }
        } catch (Exception e) {
            // Any failure during setup is recorded through CrashLog and swallowed, so the fields
            // assigned after the failing step keep their default null.
            CrashLog.logException("shieldx_phone", "Constructor", e);
        }
    }

    /**
     * There is no try/catch here, so exceptions from Knox reach the caller, unlike the reset
     * and limit setters.
     */
    public boolean isCallLimitEnabled() {
        // Goes to EnterpriseDeviceManager directly instead of through knoxPolicy, so the result
        // does not depend on the constructor having created the restriction manager.
        if (knoxState.knoxAvailable)
            return EnterpriseDeviceManager.getInstance(context).getPhoneRestrictionPolicy().isLimitNumberOfCallsEnabled();
        else
            return false;
    }

    /**
     * Same direct EnterpriseDeviceManager route as isCallLimitEnabled, again with no try/catch, so
     * exceptions from Knox reach the caller.
     */
    public boolean isSmsLimitEnabled() {
        if (knoxState.knoxAvailable)
            return EnterpriseDeviceManager.getInstance(context).getPhoneRestrictionPolicy().isLimitNumberOfSmsEnabled();
        else
            return false;
    }

    /**
     * Returns false both when Knox is unavailable and when the call throws; the exception text is
     * only logged as a warning, so a caller cannot tell the two cases apart.
     */
    public boolean resetCallsCount() {
        try {
            if (knoxState.knoxAvailable)
                return knoxPolicy.resetCallsCount();
            else
                return false;
        } catch (Exception e) {
            logger.logWarning("shieldx_phone", "resetCallsCount: " + e);
        }
        // The catch block falls through to here rather than returning from inside the handler.
        return false;
    }

    /**
     * Same availability check and exception-to-false handling as resetCallsCount, applied to the
     * SMS counter.
     */
    public boolean resetSmsCount() {
        try {
            if (knoxState.knoxAvailable)
                return knoxPolicy.resetSmsCount();
            else
                return false;
        } catch (Exception e) {
            logger.logWarning("shieldx_phone", "resetSmsCount: " + e);
        }
        return false;
    }

    public boolean setCallRuleEnabled(boolean status) {
        if (knoxState.knoxAvailable) {
            // A new KnoxDevicePolicy is built on each call instead of reusing knoxPolicy, and
            // unlike the limit setters this path has no try/catch.
            KnoxDevicePolicy knoxDevicePolicy = new KnoxDevicePolicy(this.context);
            return knoxDevicePolicy.setCellularDataAllowed(status);
        }
        return false;
    }

    /**
     * The three counts go to Knox unchanged; nothing here checks their range or that day does not
     * exceed week or month, so Knox's own result is returned as is.
     */
    public boolean setLimitOfIncomingCalls(int day, int week, int month) {
        try {
            if (knoxState.knoxAvailable)
                return knoxPolicy.setIncomingCallLimits(day, week, month);
            else
                return false;
        } catch (Exception e) {
            logger.logWarning("shieldx_phone", "setLimitOfIncomingCalls: " + e);
        }
        return false;
    }

    /**
     * Same day, week and month pass-through and exception handling as setLimitOfIncomingCalls.
     */
    public boolean setLimitOfIncomingSms(int day, int week, int month) {
        try {
            if (knoxState.knoxAvailable)
                return knoxPolicy.setIncomingSmsLimits(day, week, month);
            else
                return false;
        } catch (Exception e) {
            logger.logWarning("shieldx_phone", "setLimitOfIncomingSms: " + e);
        }
        return false;
    }

    /**
     * Same pass-through and exception handling as the incoming limit setters.
     */
    public boolean setLimitOfOutgoingCalls(int day, int week, int month) {
        try {
            if (knoxState.knoxAvailable)
                return knoxPolicy.setOutgoingCallLimits(day, week, month);
            else
                return false;
        } catch (Exception e) {
            logger.logWarning("shieldx_phone", "setLimitOfOutgoingCalls: " + e);
        }
        return false;
    }

    public boolean setLimitOfOutgoingSms(int day, int week, int month) {
        try {
            if (knoxState.knoxAvailable)
                return knoxPolicy.setOutgoingSmsLimits(day, week, month);
            else
                return false;
        } catch (Exception e) {
            logger.logWarning("shieldx_phone", "setLimitOfOutgoingSms: " + e);
        }
        return false;
    }

    /**
     * Unlike the reset and limit setters, this and the other single-call setters below have no
     * try/catch, so an exception from Knox propagates to the caller.
     */
    public boolean addBlockedNumber(String number) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.addIncomingCallExceptionPattern(number);
        else
            return false;
    }

    public boolean addAllowedNumber(String number) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.addIncomingCallRestriction(number);
        else
            return false;
    }

    public boolean setBlockHiddenCalls(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setCallerIdDisplayAllowed(status);
        else
            return false;
    }

    public boolean setBlockUnknownCalls(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setCopyContactToSimAllowed(status);
        else
            return false;
    }

    public boolean setBlockHiddenSms(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setIncomingMmsAllowed(status);
        else
            return false;
    }

    public boolean setBlockUnknownSms(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setIncomingSmsAllowed(status);
        else
            return false;
    }

    public boolean setBlockAllCalls(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setOutgoingMmsAllowed(status);
        else
            return false;
    }

    public boolean setBlockAllSms(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setOutgoingSmsAllowed(status);
        else
            return false;
    }

    public boolean setBlockContacts(boolean status) {
        if (knoxState.knoxAvailable)
            return knoxPolicy.setRcsAllowed(status);
        else
            return false;
    }

    public boolean removeBlockedNumber(String number) {
        if (knoxState.knoxAvailable) {
            // Knox clears the whole list, so the other numbers that addBlockedNumber put there are set again
            String[] numbers = knoxPolicy.getIncomingCallExceptionPatterns().split("\\|");
            // Re-adding happens only if this clear succeeded, and the returned value reflects the
            // clear alone, not whether each re-add succeeded.
            boolean removed = knoxPolicy.removeIncomingCallExceptionPattern();
            for (String other : numbers)
                if (removed && !other.isEmpty() && !other.equals(number))
                    knoxPolicy.addIncomingCallExceptionPattern(other);
            return removed;
        } else
            return false;

    }

    /**
     * The literal "Error" is returned when Knox is unavailable; the getters below share this
     * fallback, and callers can only tell it from a real result by comparing against that string.
     */
    public String getIncomingCallRule() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getIncomingCallExceptionPatterns();
        else
            return "Error";
    }

    public String getOutgoingCallRule() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getIncomingCallRestriction();
        else
            return "Error";
    }

    public String getIncomingSmsRule() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getIncomingSmsExceptionPatterns();
        else
            return "Error";
    }

    public String getOutgoingSmsRule() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getIncomingSmsRestriction();
        else
            return "Error";
    }

    public String getCallLimitSummary() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getOutgoingCallExceptionPatterns();
        else
            return "Error";
    }

    public String getSmsLimitSummary() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getOutgoingCallRestriction();
        else
            return "Error";
    }

    public String getBlockedNumbers() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getOutgoingSmsExceptionPatterns();
        else
            return "Error";
    }

    public String getAllowedNumbers() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.getOutgoingSmsRestriction();
        else
            return "Error";
    }

    public boolean isCallBlockingOn() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isCallerIdDisplayAllowed();
        else
            return false;
    }

    public boolean isSmsBlockingOn() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isIncomingMmsAllowed();
        else
            return false;
    }

    public boolean isHiddenCallsBlocked() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isIncomingSmsAllowed();
        else
            return false;
    }

    public boolean isHiddenSmsBlocked() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isOutgoingMmsAllowed();
        else
            return false;
    }

    public boolean isUnknownCallsBlocked() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isOutgoingSmsAllowed();
        else
            return false;
    }

    public boolean isUnknownSmsBlocked() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isRcsAllowed();
        else
            return false;
    }

    /**
     * Builds a new KnoxDevicePolicy per call, as setCallRuleEnabled does, rather than going
     * through knoxPolicy.
     */
    public boolean isRoamingBlocked() {
        if (knoxState.knoxAvailable) {
            KnoxDevicePolicy knoxDevicePolicy = new KnoxDevicePolicy(this.context);
            return knoxDevicePolicy.isCellularDataAllowed();
        } else {
            return false;
        }
    }

    public boolean isAllCallsBlocked() {
        if (knoxState.knoxAvailable)
            return knoxPolicy.isCopyContactToSimAllowed();
        else
            return false;
    }
}
