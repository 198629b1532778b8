/*
 * Lets one thread wait, for at most linkTimeout milliseconds, until another thread signals that
 * the engine link is ready, using a ConditionVariable that can be replaced. Call reset to set up a
 * fresh closed latch before blocking or opening. After releaseEngine clears it, blockUntilOpen and
 * openEngine both return false until the next reset.
 */
package cn.telvotec.mobile.opensdk.engine;

import android.os.ConditionVariable;

import cn.telvotec.mobile.opensdk.core.common.Logger;

public class EngineLatch {

	private ConditionVariable condition = null;

	public static final long linkTimeout = 10000;

	public EngineLatch() {
		condition = null;
	}

	public EngineLatch(ConditionVariable cv) {
		condition = cv;
	}

	public ConditionVariable getCondition() {
		return condition;
	}

	public void reset() {
		// A new ConditionVariable starts closed, so any earlier open is forgotten.
		condition = new ConditionVariable();
	}

	public boolean blockUntilOpen() {
		// Read once: releaseEngine on another thread may clear the field after the check.
		ConditionVariable cv = condition;
		if (null != cv) {
			Logger.log("block - LINK_SERVICE_TIMEOUT = " + linkTimeout);
			// True if opened within the limit, false on timeout.
			return cv.block(linkTimeout);
		} else {
			Logger.log("block engineCV = null already");
		}

		return false;
	}

	public boolean openEngine() {
		ConditionVariable cv = condition;
		if (null != cv) {
			Logger.log("open - engineCV open...");

			cv.open();
			return true;
		} else {
			Logger.log("open - engineCV = null already");
		}

		return false;
	}

	public void releaseEngine() {
		if (null != condition) {
			Logger.log("release - engineCV close...");

			// close only closes the condition again, so a thread already blocked is not woken and
			// waits out its full timeout.
			condition.close();
			condition = null;
		} else {
			Logger.log("release - engineCV = null already");
		}
	}
}
