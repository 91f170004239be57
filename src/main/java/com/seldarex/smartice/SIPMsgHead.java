/*
 * Holds the fixed-size message header and converts it to and from bytes. The layout is a 4-byte
 * crc, then zero-padded text fields of 10, 10, 48 and 40 bytes, a single action byte and a 10-byte
 * class field, 123 bytes in all. to_bytes and from_bytes walk these fields in the same order, and
 * get_msg_type reads the class field only for the "RiverTime" protocol.
 */
package com.seldarex.smartice;

public class SIPMsgHead
{
	static final int PMH_APPID_LEN = 48;
	// tcp message head
	// 4 CRC
	// 10 protocol, type
	// 10 lang
	// 48 appid
	// 40 callid
	// 1 action
	// 10 class

	public int ui_crc;
	public String str_protocol;
	public String str_lan;
	public String str_app_id;
	public String str_call_id;
	public byte c_action;
	public String str_class;

	/**
	 * str_protocol must be non-null here; any other protocol value yields an empty string.
	 */
	String get_msg_type()
	{
		String str = "";
		if (str_protocol.equals("RiverTime"))
		{
			str = str_class;
		}
		return str;
	}

	void init()
	{
		str_protocol = "RiverTime";
		str_lan = "Java";
		str_class = "SIMsg1";
	}

	/**
	 * Zero-fills the whole field first, so shorter strings end in zeros, then stores the low 8
	 * bits of each char; the returned index is always index+i_size, whatever the string length,
	 * and str must be no longer than i_size.
	 */
	public static int p_str_to_byte(byte[] p, int index, String str, int i_size)
	{
		for (int i = 0; i < i_size; i++)
		{
			p[i + index] = 0;
		}
		if (str != null)
		{
			for (int i = 0; i < str.length(); i++)
			{
				p[i + index] = (byte) str.charAt(i);
			}
		}
		return index + i_size;
	}

	/**
	 * Reads up to 100 bytes, stopping early at a zero byte or at the end of p.
	 */
	public static String get_str_from_byte(byte[] p, int index)
	{
		return get_str_from_byte(p, index, 100);
	}

	private static String get_str_from_byte(byte[] p, int index, int i_size)
	{
		String str = "";
		for (int i = 0; i < i_size && i + index < p.length; i++)
		{
			// Each byte is cast straight to char, so only single-byte characters round-trip as
			// written.
			char c = (char) p[i + index];
			if (c == 0)
				break;
			str += c;
		}
		return str;
	}
	static int get_buffer_len()
	{
		// 4+10+10+48+40+1+10 = 123 bytes.
		return 4 + 10 + 10 + 48 + 40 + 1 + 10;
	}

	int from_bytes(byte[] p, int index)
	{
		int i_new_index = index;
		IntegerHolder i_value = new IntegerHolder(0);
		i_new_index = SIPublicUtil.get_int_from_packet(p, i_new_index, i_value);
		ui_crc = i_value.value;
		str_protocol = get_str_from_byte(p, i_new_index, 10);
		i_new_index += 10;
		str_lan = get_str_from_byte(p, i_new_index, 10);
		i_new_index += 10;
		str_app_id = get_str_from_byte(p, i_new_index, PMH_APPID_LEN);
		i_new_index += PMH_APPID_LEN;
		str_call_id = get_str_from_byte(p, i_new_index, 40);
		i_new_index += 40;
		c_action = p[i_new_index];
		i_new_index++;
		str_class = get_str_from_byte(p, i_new_index, 10);
		i_new_index += 10;
		// The return value is computed from the fixed header length rather than from the walking
		// index, so both must agree with the field layout.
		return index + get_buffer_len();
	}

	int to_bytes(byte[] b, int index_from)
	{
		int index = index_from;

		index = SIPublicUtil.p_int_to_packet(b, index, ui_crc);

		index = p_str_to_byte(b, index, str_protocol, 10);
		index = p_str_to_byte(b, index, str_lan, 10);
		index = p_str_to_byte(b, index, str_app_id, PMH_APPID_LEN);
		index = p_str_to_byte(b, index, str_call_id, 40);

		// The action is written as one raw byte with no padding.
		b[index] = c_action;
		index++;

		index = p_str_to_byte(b, index, str_class, 10);

		return index;
	}

}
