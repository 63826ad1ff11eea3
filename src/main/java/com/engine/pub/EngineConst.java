/*
 * Engine-wide constants, such as the send-mode value a job can be created with.
 */
package com.engine.pub;

public class EngineConst {

	/** Send mode of a job: sent from this device. */
	public static final int CMD_SEND_LOCAL = 0;
}
