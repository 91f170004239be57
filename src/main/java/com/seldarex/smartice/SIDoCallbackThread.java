/*
 * Decodes one received packet on its own thread and acts on its action byte. Action 1 is an
 * incoming call: it is answered through the client's callback, and the reply is sent back under
 * the same call id with action 2. Action 2 is a reply, handed to the client's mpcmgr by call id.
 * Any other action is ignored. mp_main_client and m_packet must be set before start.
 */
package com.seldarex.smartice;

public class SIDoCallbackThread extends  Thread //实例化一个线程来处理回调消息
{
	SITcpClient mp_main_client;//客户端的指针
	HRecvOnePacketInfo m_packet=new HRecvOnePacketInfo();
	
	//线程执行的入口函数
	@Override
	public void run()
	{
		SIMsg1Extend msg1e=new SIMsg1Extend();
		SIMsg1 pmsg1=new SIMsg1();
		
		// A nonzero result means the packet could not be decoded, so it is only logged and nothing
		// is answered.
		int ret_get=SIProtocolMgr.get_msg_from_packet(m_packet.p_buf,m_packet.p_buf.length, msg1e,pmsg1);
		if(ret_get!=0)
		{
			mp_main_client.logcomm(1, "get_msg_from_packet error,ret_get:"+ret_get+",m_packet.buff length:"+  m_packet.p_buf.length);
		}
		else 
		{
			//0x01:收到调用
			if(msg1e.c_action==1)
			{
				mp_main_client.loghis(3 , "new recv call,str_call_id:"+msg1e.str_call_id+",str_app_id:"+msg1e.str_app_id);
				//回调处理.并拿的返回值，发送到服务器端
				SIMsg1Extend msg_oute=new SIMsg1Extend();
				msg_oute.str_call_id=msg1e.str_call_id;
				msg_oute.c_action=2;
				msg_oute.str_app_id=mp_main_client.m_user_param.mstr_app_id;
				IntegerHolder i_call_ret=new IntegerHolder(0);
				if(pmsg1!=null) pmsg1.get_str();
				SIMsg1 msg_out=mp_main_client.mp_callback.call(pmsg1,i_call_ret);
				//发送应答到服务器端
				IntegerHolder i_send=new IntegerHolder(0);
				byte[] p_send=SIProtocolMgr.make_packet_from_msg(msg_oute ,msg_out ,i_send );
				boolean b_expection= false;
				try
				{
					// i_send holds the packed length filled in by make_packet_from_msg, so only
					// that many bytes are sent.
					mp_main_client.multi_send(p_send,0,i_send.value);
				}
				catch(Exception e)
				{
					b_expection=true;
					mp_main_client.logcomm(1 , "Send ANS to Call fail,error:"+e.toString());
				}
				if(b_expection==false)
				{
					mp_main_client.loghis(3 , "Send ANS to call ID:"+msg_oute.str_call_id);
				}
				return;
			}
			else if (msg1e.c_action==2)
			{
				//0x02:命令返回
				mp_main_client.mpcmgr.notify(msg1e.str_call_id,pmsg1);			
			}
		}
	}
}
