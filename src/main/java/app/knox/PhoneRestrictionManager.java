/*
 * Wraps the Knox PhoneRestrictionPolicy so callers get plain booleans and strings instead of
 * exceptions. Each method makes one policy call, or two for the limit setters, and some first
 * check hasApiLevel. It logs the outcome under the "shieldx_knox_phone" tag and turns a caught
 * exception into a fixed fallback: false for most checks and setters, true for the contact-to-SIM
 * check, and the string "Error" for the pattern getters. The two fields are filled once per
 * instance and every method uses them, so all calls go to the same policy object. Limit values are
 * written only after the matching enable call has succeeded.
 */
package app.knox;

import android.content.Context;

import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;

public class PhoneRestrictionManager extends KnoxBase {
    /**
     * Instance initializers run after the KnoxBase constructor returns, so this reads the context
     * that constructor left in place; any exception thrown here escapes the constructor, as no try
     * block surrounds it.
     */
    EnterpriseDeviceManager deviceManager = EnterpriseDeviceManager.getInstance(context);
    /**
     * Field initializers run in textual order, so deviceManager is already assigned when this
     * runs.
     */
    PhoneRestrictionPolicy phoneRestrictionPolicy = deviceManager.getPhoneRestrictionPolicy();
    public PhoneRestrictionManager(Context context) {
        super(context);
    }

    /**
     * Queries RCS for the fixed argument 1; a level below 24 or a SecurityException both give
     * false, which callers cannot tell apart from a real disabled answer.
     */
    public boolean isRcsAllowed() {
        try {
            if (this.hasApiLevel(24)) {
                return this.phoneRestrictionPolicy.isRCSEnabled(1);
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "isAllowedRCS: ", e);
        }

        return false;
    }

    /**
     * Catches any Exception, not just SecurityException, and logs it as a warning; below level 6
     * the policy is never asked and false is returned.
     */
    public boolean isCallerIdDisplayAllowed() {
        try {
            if (this.hasApiLevel(6)) {
                return this.phoneRestrictionPolicy.isCallerIDDisplayAllowed();
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowCallerIDDisplay: " + e);
        }

        return false;
    }

    /**
     * No API-level guard, and a SecurityException yields true, making this the only check here
     * that falls back to allowed.
     */
    public boolean isCopyContactToSimAllowed() {
        try {
            return this.phoneRestrictionPolicy.isCopyContactToSimAllowed();
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "isCopyContactToSimAllowed: ", e);
        }

        return true;
    }

    /**
     * The four SMS/MMS checks share this shape: level 2 required, any Exception logged as a
     * warning, false as the fallback.
     */
    public boolean isIncomingMmsAllowed() {
        try {
            if (this.hasApiLevel(2)) {
                return this.phoneRestrictionPolicy.isIncomingMmsAllowed();
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowIncomingMms: " + e);
        }

        return false;
    }

    public boolean isIncomingSmsAllowed() {
        try {
            if (this.hasApiLevel(2)) {
                return this.phoneRestrictionPolicy.isIncomingSmsAllowed();
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowIncomingSms: " + e);
        }

        return false;
    }

    public boolean isOutgoingMmsAllowed() {
        try {
            if (this.hasApiLevel(2)) {
                return this.phoneRestrictionPolicy.isOutgoingMmsAllowed();
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowOutgoingMms: " + e);
        }

        return false;
    }

    public boolean isOutgoingSmsAllowed() {
        try {
            if (this.hasApiLevel(2)) {
                return this.phoneRestrictionPolicy.isOutgoingSmsAllowed();
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowOutgoingSms: " + e);
        }

        return false;
    }

    /**
     * This is the only remove method that checks an API level (11) before calling; false covers a
     * level that is too low, a false result from the policy and a SecurityException alike.
     */
    public boolean removeIncomingCallExceptionPattern() {

        if (!this.hasApiLevel(11)) {
            return false;
        } else {
            try {
                if (this.phoneRestrictionPolicy.removeIncomingCallExceptionPattern()) {
                    logger.logInfo("shieldx_knox_phone", "success removing incoming call exception pattern");
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "failed removing incoming call exception pattern");
                }
            } catch (SecurityException e) {
                logger.logException("shieldx_knox_phone", "removeIncomingCallExceptionPattern", e);
            }

            return false;
        }
    }

    /**
     * Returns the policy's boolean; a SecurityException is logged with its stack and mapped to
     * false, while other exceptions reach the caller.
     */
    public boolean removeIncomingCallRestriction() {
        try {
            if (this.phoneRestrictionPolicy.removeIncomingCallRestriction()) {
                logger.logInfo("shieldx_knox_phone", "success removing incoming call restriction");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed removing incoming call restriction");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "removeIncommingCallRestriction", e);
        }

        return false;
    }

    /**
     * Its log messages use the same wording as removeIncomingSmsRestriction, so only the exception
     * label separates the two in the logs.
     */
    public boolean removeIncomingSmsExceptionPattern() {
        try {
            if (this.phoneRestrictionPolicy.removeIncomingSmsExceptionPattern()) {
                logger.logInfo("shieldx_knox_phone", "success removing incoming sms restriction");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed removing incoming sms restriction");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "removeIncomingSmsExceptionPattern", e);
        }

        return false;
    }

    public boolean removeIncomingSmsRestriction() {
        try {
            if (this.phoneRestrictionPolicy.removeIncomingSmsRestriction()) {
                logger.logInfo("shieldx_knox_phone", "success removing incoming sms restriction");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed removing incoming sms restriction");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", " removeIncomingSmsRestriction ", e);
        }

        return false;
    }

    /**
     * Clears the used call quota; a SecurityException is logged through logError as its string
     * form only, without the stack trace that logException records elsewhere.
     */
    public boolean resetCallsCount() {
        try {
            if (this.phoneRestrictionPolicy.resetCallsCount()) {
                logger.logInfo("shieldx_knox_phone", "success resetting Calls used quota");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed resetting Cals used quota");
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_phone", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * Mirrors resetCallsCount for the SMS quota, with the same fallback and logging.
     */
    public boolean resetSmsCount() {
        try {
            if (this.phoneRestrictionPolicy.resetSmsCount()) {
                logger.logInfo("shieldx_knox_phone", "success resetting SMS used quota");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed resetting SMs used quota");
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_phone", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * Runs two steps in order: enableLimitNumberOfCalls(true) must return true before the limits
     * are written, and if it returns false setLimitOfIncomingCalls is never called. Arguments pass
     * through unchanged, e.g. setIncomingCallLimits(5, 60, 10) ends in setLimitOfIncomingCalls(5,
     * 60, 10). If the second step fails, the enable from the first step is not undone.
     */
    public boolean setIncomingCallLimits(int maxCalls, int interval, int minLength) {
        try {
            if (this.phoneRestrictionPolicy.enableLimitNumberOfCalls(true)) {
                if (this.phoneRestrictionPolicy.setLimitOfIncomingCalls(maxCalls, interval, minLength)) {
                    logger.logInfo("shieldx_knox_phone", "success setting incoming call limits");
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "failure setting incoming call limits");
                }
            } else {
                logger.logError("shieldx_knox_phone", "failure enabling incoming call limits");
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_phone", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * Uses the same two-step order for SMS, but the parameter order differs from the call version
     * and the interval comes first: setIncomingSmsLimits(60, 5, 160) passes (60, 5, 160) straight
     * to setLimitOfIncomingSms.
     */
    public boolean setIncomingSmsLimits(int intervalSeconds, int maxSms, int maxLength) {
        try {
            if (this.phoneRestrictionPolicy.enableLimitNumberOfSms(true)) {
                if (this.phoneRestrictionPolicy.setLimitOfIncomingSms(intervalSeconds, maxSms, maxLength)) {
                    logger.logInfo("shieldx_knox_phone", "success setting incoming SMS limits");
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "failure setting incoming SMS limits");
                }
            } else {
                logger.logError("shieldx_knox_phone", "failure enabling SMS limits");
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_phone", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * Shares enableLimitNumberOfCalls with setIncomingCallLimits, so each setter re-enables the
     * same switch before writing its own values.
     */
    public boolean setOutgoingCallLimits(int initalisationTime, int noOfCalls, int countInCallTime) {
        try {
            if (this.phoneRestrictionPolicy.enableLimitNumberOfCalls(true)) {
                if (this.phoneRestrictionPolicy.setLimitOfOutgoingCalls(initalisationTime, noOfCalls, countInCallTime)) {
                    logger.logInfo("shieldx_knox_phone", "success setting outgoing call limits");
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "failure setting outgoing call limits");
                }
            } else {
                logger.logError("shieldx_knox_phone", "failure enabling outgoing call limits");
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_phone", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * Shares enableLimitNumberOfSms with setIncomingSmsLimits, and both log the same
     * enable-failure text.
     */
    public boolean setOutgoingSmsLimits(int initalisationTime, int noOfSms, int countInSmsLength) {
        try {
            if (this.phoneRestrictionPolicy.enableLimitNumberOfSms(true)) {
                if (this.phoneRestrictionPolicy.setLimitOfOutgoingSms(initalisationTime, noOfSms, countInSmsLength)) {
                    logger.logInfo("shieldx_knox_phone", "success setting outgoing SMS limits");
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "failure setting outgoing SMS limits");
                }
            } else {
                logger.logError("shieldx_knox_phone", "failure enabling SMS limits");
            }
        } catch (SecurityException e) {
            logger.logError("shieldx_knox_phone", "SecurityException: " + e);
        }

        return false;
    }

    /**
     * The pattern is handed to the policy unchanged, with no null or format check here; a rejected
     * pattern gives false and an error log.
     */
    public boolean addIncomingCallExceptionPattern(String pattern) {
        try {
            if (this.phoneRestrictionPolicy.addIncomingCallExceptionPattern(pattern)) {
                logger.logInfo("shieldx_knox_phone", "success adding incoming call exception pattern");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed adding incoming call exception pattern");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "addIncomingCallExceptionPattern", e);
        }

        return false;
    }

    /**
     * A SecurityException is logged under the label "addPhoneRestriction", not under this method's
     * name.
     */
    public boolean addIncomingCallRestriction(String pattern) {
        try {
            if (this.phoneRestrictionPolicy.addIncomingCallRestriction(pattern)) {
                logger.logInfo("shieldx_knox_phone", "success adding incoming call restriction");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed adding incoming call restriction");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "addPhoneRestriction", e);
        }

        return false;
    }

    public boolean addIncomingSmsExceptionPattern(String pattern) {
        try {
            if (this.phoneRestrictionPolicy.addIncomingSmsExceptionPattern(pattern)) {
                logger.logInfo("shieldx_knox_phone", "success adding incoming sms exception pattern");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed adding incoming sms exception pattern");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "addIncomingSmsExceptionPattern", e);
        }

        return false;
    }

    public boolean addIncomingSmsRestriction(String pattern) {
        try {
            if (this.phoneRestrictionPolicy.addIncomingSmsRestriction(pattern)) {
                logger.logInfo("shieldx_knox_phone", "success adding incoming sms restriction");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "failed adding incoming sms restriction");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "addIncomingSmsRestriction", e);
        }

        return false;
    }

    /**
     * Requires level 6. Success and failure are both written through logError, and the "Failed to
     * set" prefix is what separates them in the log.
     */
    public boolean setCallerIdDisplayAllowed(boolean allow) {
        try {
            if (this.hasApiLevel(6)) {
                if (this.phoneRestrictionPolicy.allowCallerIDDisplay(allow)) {
                    logger.logError("shieldx_knox_phone", "allowCallerIDDisplay: " + allow);
                    return true;
                }

                logger.logError("shieldx_knox_phone", "Failed to set allowCallerIDDisplay: " + allow);
            } else {
                logger.logError("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowCallerIDDisplay: " + e);
        }

        return false;
    }

    /**
     * No level guard; the policy's result is returned directly, and false comes back on
     * SecurityException.
     */
    public boolean setCopyContactToSimAllowed(boolean allow) {
        try {
            return this.phoneRestrictionPolicy.allowCopyContactToSim(allow);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", " allowCopyContactToSim : ", e);
        }

        return false;
    }

    /**
     * Level 2 is required. A level that is too low and a false policy result both return false and
     * can be told apart only by their log text.
     */
    public boolean setIncomingMmsAllowed(boolean allow) {
        try {
            if (this.hasApiLevel(2)) {
                if (this.phoneRestrictionPolicy.allowIncomingMms(allow)) {
                    logger.logError("shieldx_knox_phone", "allowIncomingMms: " + allow);
                    return true;
                }

                logger.logError("shieldx_knox_phone", "Failed to set allowIncomingMms: " + allow);
            } else {
                logger.logError("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowIncomingMms: " + e);
        }

        return false;
    }

    public boolean setIncomingSmsAllowed(boolean allowed) {
        try {
            if (this.hasApiLevel(2)) {
                if (this.phoneRestrictionPolicy.allowIncomingSms(allowed)) {
                    logger.logError("shieldx_knox_phone", "allowIncomingSms: " + allowed);
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "Failed to set allowIncomingSms: " + allowed);
                }
            } else {
                logger.logError("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowIncomingSms: " + e);
        }
        return false;
    }

    public boolean setOutgoingMmsAllowed(boolean allow) {
        try {
            if (this.hasApiLevel(2)) {
                if (this.phoneRestrictionPolicy.allowOutgoingMms(allow)) {
                    logger.logError("shieldx_knox_phone", "allowOutgoingMms: " + allow);
                    return true;
                }

                logger.logError("shieldx_knox_phone", "Failed to set allowOutgoingMms: " + allow);
            } else {
                logger.logError("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowOutgoingMms: " + e);
        }

        return false;
    }

    public boolean setOutgoingSmsAllowed(boolean allowed) {
        try {
            if (this.hasApiLevel(2)) {
                if (this.phoneRestrictionPolicy.allowOutgoingSms(allowed)) {
                    logger.logError("shieldx_knox_phone", "allowOutgoingSms: " + allowed);
                    return true;
                } else {
                    logger.logError("shieldx_knox_phone", "Failed to set allowOutgoingSms: " + allowed);
                }
            } else {
                logger.logError("shieldx_knox_phone", "Knox Level Not High Enough");
            }
        } catch (Exception e) {
            logger.logWarning("shieldx_knox_phone", "allowOutgoingSms: " + e);
        }
        return false;
    }

    /**
     * Returns true only when setRCSEnabled(1, allow) returns 0; any other code, a level below 24
     * or a SecurityException gives false. The "Knox Level" message is logged only when the level
     * check fails, because the other branch returns first.
     */
    public boolean setRcsAllowed(boolean allow) {
        try {
            if (this.hasApiLevel(24)) {
                return this.phoneRestrictionPolicy.setRCSEnabled(1, allow) == 0;
            }
            logger.logError("shieldx_knox_phone", "Knox Level Not High Enough");
        } catch (SecurityException e) {
            logger.logWarning("shieldx_knox_phone", "allowRCS: " + e);
        }

        return false;
    }

    /**
     * Asks the policy whether a call matching pattern may come in; a "No" answer is logged at
     * error level even though false is a normal result.
     */
    public boolean canReceiveCall(String pattern) {
        try {
            if (this.phoneRestrictionPolicy.canIncomingCall(pattern)) {
                logger.logInfo("shieldx_knox_phone", "Yes can receive call");
                return true;
            } else {
                logger.logError("shieldx_knox_phone", "No can't receive call");
            }
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "canIncomingCall", e);
        }

        return false;
    }

    /**
     * On SecurityException the literal "Error" is returned instead of null, so callers cannot tell
     * it from a stored value equal to "Error"; otherwise the policy's value, null included, is
     * passed through.
     */
    public String getIncomingCallExceptionPatterns() {
        try {
            return this.phoneRestrictionPolicy.getIncomingCallExceptionPatterns();
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getIncomingCallExceptionPatterns", e);
            return "Error";
        }
    }

    /**
     * Passes true as the policy's boolean argument, as do the other three restriction getters.
     */
    public String getIncomingCallRestriction() {
        try {
            return this.phoneRestrictionPolicy.getIncomingCallRestriction(true);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getIncomingCallRestriction", e);
            return "Error";
        }
    }

    public String getIncomingSmsExceptionPatterns() {
        try {
            return this.phoneRestrictionPolicy.getIncomingSmsExceptionPatterns();
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getIncomingSmsExceptionPatterns", e);
            return "Error";
        }
    }

    public String getIncomingSmsRestriction() {
        try {
            return this.phoneRestrictionPolicy.getIncomingSmsRestriction(true);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getIncomingSmsRestriction", e);
            return "Error";
        }
    }

    public String getOutgoingCallExceptionPatterns() {
        try {
            return this.phoneRestrictionPolicy.getOutgoingCallExceptionPatterns();
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getOutgoingCallExceptionPatterns", e);
            return "Error";
        }
    }

    public String getOutgoingCallRestriction() {
        try {
            return this.phoneRestrictionPolicy.getOutgoingCallRestriction(true);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getOutgoingCallRestriction", e);
            return "Error";
        }
    }

    public String getOutgoingSmsExceptionPatterns() {
        try {
            return this.phoneRestrictionPolicy.getOutgoingSmsExceptionPatterns();
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getOutgoingSmsExceptionPatterns", e);
            return "Error";
        }
    }

    /**
     * Last of eight getters that share one shape: a single policy call, with "Error" returned on
     * SecurityException.
     */
    public String getOutgoingSmsRestriction() {
        try {
            return this.phoneRestrictionPolicy.getOutgoingSmsRestriction(true);
        } catch (SecurityException e) {
            logger.logException("shieldx_knox_phone", "getOutgoingSmsRestriction", e);
            return "Error";
        }
    }
}
