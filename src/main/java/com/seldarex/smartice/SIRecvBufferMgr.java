/*
 * Splits received bytes into frames ended by a zero byte. new_recv_buffer joins any partial frame
 * held in the client's mp_temp_buf onto the first frame of the chunk, passes each complete frame
 * to new_recv_call, and stores the bytes after the last zero in mp_temp_buf for the next chunk. A
 * one-byte 0x23 frame disconnects the client; any other frame starts its own SIDoCallbackThread.
 */
package com.seldarex.smartice;

import java.util.ArrayList;
import java.util.List;

public class SIRecvBufferMgr {
	SITcpClient mp_main_client;
	int new_recv_call(byte[] p_buf,int index, int i_len,boolean b_buf_with_new){
		int i_error=0;
		if(i_len==1&&p_buf[index]==0x23){
			mp_main_client.logcomm(2,"server tell to disconnect");
			mp_main_client.disconnect();
		}
		else{
			//启动一个线程去做
			
			SIDoCallbackThread pdcbt;
			pdcbt=new SIDoCallbackThread();
			pdcbt.mp_main_client=mp_main_client;
			// A buffer built just for this frame is handed over as is; a slice of the caller's
			// buffer is copied so the thread gets exactly i_len bytes.
			if(b_buf_with_new)
				pdcbt.m_packet.p_buf=p_buf;
			else{
				pdcbt.m_packet.p_buf=new byte[i_len];
				SIPublicUtil.memcpy(pdcbt.m_packet.p_buf, 0, p_buf, index, i_len);
			}
			
			pdcbt.start();
		}

		return i_error;
	}
	int new_recv_buffer(byte[] p_buf,int i_len){
		int i_error=0;
		
		List<Integer> vt_0_index=new ArrayList<Integer>();
		
		for(int i=0;i<i_len;i++){
			if(p_buf[i]==0){
				vt_0_index.add(i);
			}
		}
		if(vt_0_index.size()>0){
			//找到了0结束符
			for(int i=0;i<vt_0_index.size();i++){
				int i_copy_len=0;
				int i_copy_from=0;
				if(i==0){
					i_copy_len=vt_0_index.get(i);
					i_copy_from=0;
				}
				else{
					// Each later frame runs from just after the previous zero: zeros at 2 and 4
					// give a 2-byte frame at 0 and a 1-byte frame at 3.
					i_copy_len=vt_0_index.get(i)-vt_0_index.get(i-1)-1;
					i_copy_from=vt_0_index.get(i)-i_copy_len;
				}
				if(i_copy_len>=0){
					// Empty frames, such as two zeros in a row, are skipped unless leftover bytes
					// are waiting, which then form a frame on their own.
					if(i_copy_len==0&&(mp_main_client.mp_temp_buf==null||mp_main_client.mp_temp_buf.length==0))
						;
					else{
						if(mp_main_client.mp_temp_buf!=null){
							int i_new_len=i_copy_len+mp_main_client.mp_temp_buf.length;
							byte[] p_new=new byte[i_new_len];
							SIPublicUtil.memcpy(p_new, 0,  mp_main_client.mp_temp_buf, 0,  mp_main_client.mp_temp_buf.length);
							SIPublicUtil.memcpy(p_new, mp_main_client.mp_temp_buf.length,  p_buf, i_copy_from, i_copy_len);
							 mp_main_client.mp_temp_buf=null;
							i_error=new_recv_call(p_new,0, i_new_len,true);
						}
						else{
							i_error=new_recv_call(p_buf,i_copy_from, i_copy_len,false);
						}
					}
				}
			}
			int i_last_0_index=vt_0_index.get(vt_0_index.size()-1);
			if(i_last_0_index<i_len-1){
				int i_write_back_pos=i_last_0_index+1;
				int i_write_back_len=i_len-i_last_0_index-1;
				mp_main_client.mp_temp_buf=new byte[i_write_back_len];
				SIPublicUtil.memcpy( mp_main_client.mp_temp_buf, 0, p_buf, i_write_back_pos, i_write_back_len);
			}
		}
		else{
			//没找到标记
			if(mp_main_client.mp_temp_buf!=null){
				//通缓冲区存在
				byte[]p_new=new byte[mp_main_client.mp_temp_buf.length+i_len];
				SIPublicUtil.memcpy(p_new, 0, mp_main_client.mp_temp_buf, 0,  mp_main_client.mp_temp_buf.length);
				SIPublicUtil.memcpy( p_new,  mp_main_client.mp_temp_buf.length, p_buf, 0, i_len);
				mp_main_client.mp_temp_buf=p_new;
			}
			else{
				mp_main_client.mp_temp_buf=new byte[i_len];
				SIPublicUtil.memcpy( mp_main_client.mp_temp_buf, 0, p_buf, 0, i_len);
			}
		}
		
		return i_error;
	}
}
