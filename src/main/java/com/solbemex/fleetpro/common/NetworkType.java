/*
 * Maps the integer codes 98 and 97 to FLEETWIDE and CFN; fromInt returns UNKNOWN for any other
 * value, including 0.
 */
package com.solbemex.fleetpro.common;

public enum NetworkType {
	UNKNOWN(0),FLEETWIDE(98),CFN(97);

	private int value;
	NetworkType(int value) {
		this.value = value;
	}
	
	public int getValue() {
		return this.value;
	}
	
	public static NetworkType fromInt(int val) {
		NetworkType type;
		switch(val) {
			case 98:
				type = FLEETWIDE;
				break;
			case 97:
				type = CFN;
				break;
			default:
				type = UNKNOWN;
				break;
		}
		return type;
	}
}
