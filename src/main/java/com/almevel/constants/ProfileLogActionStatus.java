/*
 * Each status has a fixed long code from 0 to 3 that getValue returns, with OK as 0.
 */
package com.almevel.constants;

public enum ProfileLogActionStatus {
	OK (0),
	ERROR (1),	
	WARNING(2),
	INFO(3);
	
	private long _value;

	private ProfileLogActionStatus(long value) {
		_value = value;
	}

	public long getValue() {
		return _value;
	}
}
