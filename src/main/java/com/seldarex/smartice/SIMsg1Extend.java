/*
 * Packet header fields: action code, call id and app id.
 */
package com.seldarex.smartice;

public class SIMsg1Extend 
{
	public byte c_action;
	public String str_call_id;
	public String str_app_id;
}
