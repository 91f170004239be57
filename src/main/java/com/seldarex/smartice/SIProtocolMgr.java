package com.seldarex.smartice;

/**
 * Packs an SIMsg1 with its SIMsg1Extend into one tcp frame and reads it back.
 * Frame: Base64( SIPMsgHead (123 bytes) + SIMsg1.to_packet ) followed by a 0 terminator,
 * the byte SIRecvBufferMgr splits frames on. Base64 text holds no 0 byte, so the frame
 * carries none inside. The head's CRC covers every byte after the CRC field itself.
 */
public class SIProtocolMgr {

	//打包:返回整帧(含结尾的0),帧长写入i_len
	public static byte[] make_packet_from_msg(SIMsg1Extend msg1e,SIMsg1 pmsg1,IntegerHolder i_len)
	{
		SIPMsgHead head=new SIPMsgHead();
		head.init();
		head.str_app_id=msg1e.str_app_id;
		head.str_call_id=msg1e.str_call_id;
		head.c_action=msg1e.c_action;
		head.ui_crc=0;

		// A callback may answer null: it goes out as an empty message.
		SIMsg1 msg=pmsg1;
		if(msg==null)
			msg=new SIMsg1();

		int i_head_len=SIPMsgHead.get_buffer_len();
		int i_raw_len=i_head_len+msg.get_total_packet_len();
		byte[] p_raw=new byte[i_raw_len];
		head.to_bytes(p_raw, 0);
		msg.to_packet(p_raw, i_head_len);

		//CRC写在报文头前4个字节
		head.ui_crc=HCRC.get_32(p_raw, 4, i_raw_len-4);
		SIPublicUtil.p_int_to_packet(p_raw, 0, head.ui_crc);

		IntegerHolder i_b64_len=new IntegerHolder(0);
		byte[] p_b64=HBase64.encode(p_raw, i_raw_len, i_b64_len);

		//加上结束符0
		int i_packet_len=i_b64_len.value+1;
		byte[] p_packet=new byte[i_packet_len];
		SIPublicUtil.memcpy(p_packet, 0, p_b64, 0, i_b64_len.value);
		p_packet[i_packet_len-1]=0;
		i_len.value=i_packet_len;
		return p_packet;
	}

	/**
	 * Returns 0 when the frame was read into msg1e and pmsg1; -1 for an empty or short frame,
	 * -2 for a CRC mismatch, -3 for another protocol or class, -4 for a body that does not parse.
	 */
	public static int get_msg_from_packet(byte[] p_buf,int i_len,SIMsg1Extend msg1e,SIMsg1 pmsg1)
	{
		if(p_buf==null)
			return -1;
		//去掉结尾的0(SIRecvBufferMgr交来的帧已不含结束符)
		int i_text_len=i_len;
		while(i_text_len>0&&p_buf[i_text_len-1]==0)
			i_text_len--;
		if(i_text_len==0)
			return -1;

		IntegerHolder i_raw_len=new IntegerHolder(0);
		byte[] p_raw=HBase64.decode(p_buf, i_text_len, i_raw_len);
		int i_head_len=SIPMsgHead.get_buffer_len();
		if(p_raw==null||i_raw_len.value<i_head_len)
			return -1;

		SIPMsgHead head=new SIPMsgHead();
		int i_index=head.from_bytes(p_raw, 0);
		if(head.ui_crc!=HCRC.get_32(p_raw, 4, i_raw_len.value-4))
			return -2;
		if(!"SIMsg1".equals(head.get_msg_type()))
			return -3;

		// The decode buffer has spare bytes at its end: the body is read from an exact copy, so a
		// cut frame fails instead of reading those spare zeros.
		try
		{
			byte[] p_body=new byte[i_raw_len.value];
			SIPublicUtil.memcpy(p_body, 0, p_raw, 0, i_raw_len.value);
			if(pmsg1.make_by_packet(p_body, i_index)!=i_raw_len.value)
				return -4;
		}
		catch(RuntimeException e)
		{
			return -4;
		}

		msg1e.c_action=head.c_action;
		msg1e.str_app_id=head.str_app_id;
		msg1e.str_call_id=head.str_call_id;
		return 0;
	}
}
