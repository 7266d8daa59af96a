/*
 * Each action kind has a fixed long code from 0 to 8 that getValue returns, with NONE as 0.
 */
package com.almevel.constants;

public enum ProfileLogAction {
	
	NONE(0),
	MANUAL_STOP (1),	
	MANUAL_START(2),
	SCHEDULED_STOP(3),
	SCHEDULED_START(4),
	GCM_REQUEST (5),
	KIOSK_APPLY(6),
	KIOSK_DELETE(7),
	APPLICATION_INSTALL(8);
	
	private long _value;

	private ProfileLogAction(long value) {
		_value = value;
	}

	public long getValue() {
		return _value;
	}
}
