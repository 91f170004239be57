/*
 * Reads raw bytes from the client's input stream and hands each chunk, with its length, to the
 * receive buffer manager. End of stream or any read error clears mb_connect_ok, so the next pass
 * calls connect again after a 100 ms pause. The loop ends when the force-disconnect flag is set.
 */
package com.seldarex.smartice;

public class SITcpClientRecvThread extends Thread{

      SITcpClient mp_main;
	//接收缓冲区,缓冲区太小,影响socket读取效率
	public static  int mi_recv_max_buf_len=64*1024;
	byte[] mp_recv_buf;
	
	@Override
    public void run(){
        // Size is read when the thread starts, so changing mi_recv_max_buf_len affects only
        // threads started afterwards.
        mp_recv_buf=new byte[mi_recv_max_buf_len];
        for(;;)
        {
            if(mp_main.mb_force_disconnect)
                break;
            if(!mp_main.mb_connect_ok)
            {
                try{
                    // An interrupt during this pause skips connect and loops back to the force
                    // check.
                    Thread.sleep(100);
                    mp_main.connect();
                }catch (InterruptedException e)
				{
                    //可以中断
                }
                continue;
            }
            int i_recv=0;
            boolean b_recv_error=false;
            try{
                i_recv=mp_main.m_InputStream.read(mp_recv_buf);
                if(i_recv>0)
                    mp_main.mpbuffer.new_recv_buffer(mp_recv_buf,i_recv);
                else if(i_recv<=0)
                {
    				mp_main.logcomm(1,"been close,connect again");
                    b_recv_error=true;
                }
            }catch(Exception ex)
            {
                mp_main.logcomm(1,"recv error :"+ex.toString());
                b_recv_error=true;
            }
            if(b_recv_error)
                mp_main.mb_connect_ok=false;
        }
    }

}
