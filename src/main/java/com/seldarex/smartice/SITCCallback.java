/*
 * Default callback: call reports error -100 and returns no reply, and state_notify returns null.
 */
package com.seldarex.smartice;

public class SITCCallback {
	SITcpClient mp_main;
	public SIMsg1 call(SIMsg1 msg_in,IntegerHolder i_error){
		i_error.value=-100;
		return null;
	}
	public SIMsg1 state_notify(long l_type,String time){
		return null;
	}
}
