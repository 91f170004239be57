/*
 * Keeps one TCP session to a server for the app id in m_user_param and sends requests over it.
 * connect opens the socket and sends a zero-terminated hello frame. It then starts a receive
 * thread, an optional heartbeat thread and a state-notify thread, and queues LOG_IN. The receive
 * thread feeds incoming bytes to mpbuffer, while calls are passed to mpcmgr. The threads share
 * mb_connect_ok, clearing or testing it and calling connect again to reconnect.
 * mb_force_disconnect is set by disconnect and cleared only by re_connect; while it is set, the
 * threads stop and connect refuses.
 */
package com.seldarex.smartice;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Scanner;
import java.util.UUID;

public class SITcpClient {

	public final static int SITC_VERSION=1;
	public static final String SI_CALL_ERROR = "Smartice.Forword.CallFail";
	public static final String SI_CALL_ERROR_DETAIL_CALLAPP_FAIL = "NoFoundAppOrCallAppFail";
	//会话请求,只有返回成功,才能发报出去
    DataInputStream m_InputStream;
    DataOutputStream m_OutputStream;


    /**
     * Server address, port, app id and heartbeat choice read by connect; they must be set before
     * the first connect.
     */
    public SITCUserParam m_user_param=new SITCUserParam();

    Socket s_connect;
    /**
     * Lock held by multi_send so a whole frame from one caller is written and flushed before
     * another caller's frame starts.
     */
    Object ev=new Object();
    boolean mb_connect_ok=false;//层连接成功,断线时为FALSE
    public volatile boolean mb_force_disconnect=false;//强制断线
     SITcpClientHeartbeatThread mp_heartbeat_thread;
     SITcpClientRecvThread mpt_recv;
     SINotifyStateThread mp_notify_state_thread;
     /**
      * Created once on the first connect and kept across reconnects; call delegates every request
      * to it.
      */
     SICallMgr mpcmgr;
     /**
      * Created once on the first connect and kept across reconnects; the receive thread hands it
      * each chunk read from the socket.
      */
     SIRecvBufferMgr mpbuffer;
     SITCCallback mp_callback;
     byte[] mp_temp_buf;

    LogUtils log_common = new LogUtils();
    LogUtils log_history = new LogUtils();





     public SITcpClient()
     {
         HCRC.init();

         openlog();
     }


    public int get_version(){
        return SITC_VERSION;
    }






     //多字节发送,返回-1表示网络断开,返回0表示发送成功
     public int multi_send(byte[] buf_send,int iOff,int iByte){


    	 // Returns 0 on success; an IOException from either write or flush yields -1.
    	 int iRet = 0 ;
    	 synchronized(ev){
    		 System.out.println("send len:" + iByte);
    		 try {
    			 m_OutputStream.write(buf_send,iOff,iByte);
    			 m_OutputStream.flush();
    		 } catch (IOException e) {
    			 iRet = -1;
    		 }	    			 
    	 }
    	 return iRet;
     }

    //发送多字节,无接收应答
    //不能做是否联接上检查,因为连接上不一定是OK的

     public int multi_send_string_no_wait(String str_send){

    	 // Each char is cast to its low byte and a zero byte is appended as terminator, so "@"
    	 // goes out as two bytes: '@' then 0.
    	 byte[] buf_send = new byte[str_send.length() + 1];

    	 for(int idx = 0 ;idx < str_send.length();idx ++){
    		 buf_send[idx] = (byte)str_send.charAt(idx);
    	 }
    	 buf_send[str_send.length()] = 0;
    	 if(0 != multi_send(buf_send,0,str_send.length() + 1) )
    		 return -1;
    	 return 0;
     }



     public synchronized void set_callback(SITCCallback pcb){
         // Links the callback back to this client before storing it.
         pcb.mp_main=this;
         mp_callback=pcb;
     }

     /**
      * Each close failure is only printed; all three references are nulled so a later connect
      * starts from scratch.
      */
     public synchronized void closesocket(){
    	 if(m_InputStream != null){
    		try{
    			m_InputStream.close();
    		}
    		catch(IOException e){
    			e.printStackTrace();
    		}
    	 }
    	 if(m_OutputStream != null){
    		try{
    			m_OutputStream.close();
    		}
    		catch(IOException e){
    			e.printStackTrace();
    		}
    	 }
    	 if(s_connect != null){
    		 // add_notify dereferences mp_notify_state_thread, so LOG_OUT is queued only when that
    		 // thread exists.
    		 if (mp_notify_state_thread != null)
    			 add_notify(LOG_OUT);
    		 try{
    			 s_connect.close();
    		 }
    		 catch(IOException e){
    			 e.printStackTrace();
    		 }
    	 }
    	 m_InputStream = null;
    	 m_OutputStream = null;
    	 s_connect = null;
     }

       //断线,会自动断线重连,如果mb_force_disconnect是TRUE,则只有后续调用reconnect才会连接上

     public synchronized int disconnect(){

         // Only a live session gets the '!' frame, the socket close and the thread interrupts; in
         // every case the force flag ends up true and 0 is returned.
         if(mb_connect_ok){
             send_disconnect();
             mb_connect_ok=false;
             closesocket();
             // Set once closesocket has queued LOG_OUT (the notify thread stops at an empty queue
             // under this flag), and before the threads are woken, so the heartbeat and receive
             // loops stop instead of reconnecting.
             mb_force_disconnect=true;
             System.out.println("disconnect ok " + m_user_param.mstr_server_ip);

             // Interrupts end the threads' sleeps or waits so they recheck the force flag; nulling
             // the references makes a later connect create fresh threads.
             try{
                 if(mpt_recv!=null)
                 {
                      mpt_recv.interrupt();
                     mpt_recv=null;
                     System.out.println("mpt_recv.interrupt();");
                 }
             }catch(Exception ex)
             {
                 ex.printStackTrace();
             }

             try{
                 if(mp_heartbeat_thread!=null)
                 {
                     mp_heartbeat_thread.interrupt();
                     mp_heartbeat_thread=null;
                     System.out.println("mp_heartbeat_thread.interrupt();");}
             }catch(Exception ex)
             {
                 ex.printStackTrace();
             }

             try{
                 if (mp_notify_state_thread != null)
                 {
                     mp_notify_state_thread.interrupt();
                     System.out.println("mp_notify_state_thread.interrupt();");
                     mp_notify_state_thread = null;
                 }
             }catch(Exception ex){
                 ex.printStackTrace();
             }
         }
         mb_force_disconnect=true;
         return 0;
     }
     //等待所有的线程结束
     int wait_all_thread_end(){

         System.out.println("wait_all_thread_end");
         if(mpt_recv!=null&& !mpt_recv.isAlive())
         {
         }
         // Interrupts the heartbeat and notify threads if still alive, then drops all three thread
         // references without joining them.
         if(mp_heartbeat_thread!=null&& mp_heartbeat_thread.isAlive())
        	 mp_heartbeat_thread.interrupt();
         if(mp_notify_state_thread!=null&& mp_notify_state_thread.isAlive())
        	 mp_notify_state_thread.interrupt();

         mpt_recv=null;
         mp_heartbeat_thread=null;
         mp_notify_state_thread=null;
         return 0;
     }
     //重新连接,如果之前断线是强制断线,则仅仅解除强制断线
     public int re_connect(){
         // The flag must be cleared first, since connect returns -104 while it is set.
         mb_force_disconnect=false;
         return connect();
     }

     //一直尝试连接,除非强制断线
     int while_connect(){

         // Retries every 10 seconds until connect returns 0 (returns 0) or the force flag is set
         // (returns -1); an interrupt only cuts the current wait short.
         while (!mb_force_disconnect)
         {
             int ret_c = connect();
        	 if (0 != ret_c )
             {
                 try{
                     Thread.sleep(10000);
                 }catch (Exception ex){
                     //线程中断
                 }
             }
             else
             {
                 return 0;
             }
         }
         return -1;
     }


    /**
     * Returns 0 when connected or already connected, -104 when force-disconnected, -100 for an
     * empty but non-null app id, -105 when the hello send fails and -200 on any exception while
     * opening the socket or streams.
     */
    public synchronized  int connect()
    {
        if (mb_force_disconnect)
        {
            System.out.println("has been forece disconnect,if want to use ,call re_connect");
            return -104;
        }


        if (mb_connect_ok )
        {
            return 0;
        }
        if (m_user_param.mstr_app_id!=null &&m_user_param.mstr_app_id.length()==0)
        {
            return -100;
        }
        // mpcmgr copies the app id reference at creation, so a later change to
        // m_user_param.mstr_app_id does not reach it.
        if (mpcmgr == null)
        {
            mpcmgr = new SICallMgr();
            mpcmgr.mp_main_client = this;
            mpcmgr.mstr_app_id = m_user_param.mstr_app_id;
        }
        if (mpbuffer == null)
        { mpbuffer = new SIRecvBufferMgr();
            mpbuffer.mp_main_client = this; }
   // Drops any earlier streams and socket before opening a new one.
   closesocket();
        int Ret = -999;//返回状态
        try {
        	
        	s_connect = new Socket(m_user_param.mstr_server_ip,m_user_param.mi_server_port);
   
        	m_InputStream = new DataInputStream(s_connect.getInputStream());
        	m_OutputStream = new DataOutputStream(s_connect.getOutputStream());
        	// Set before say_hello and cleared again if the hello send fails.
        	mb_connect_ok = true;

        	int i_ret = say_hello();
        	if(i_ret != 0){

        		mb_connect_ok = false;
        		closesocket();
        		Ret = -105;
        	}
        	
        	else 
        	{
        		Ret = 0;
        		// Threads are created only when their reference is null, so reconnecting after a
        		// lost link reuses the running ones; the heartbeat thread exists only when
        		// mb_use_internal_heartbeat is true.
        		if (mp_heartbeat_thread == null && m_user_param.mb_use_internal_heartbeat)
        		{
        			mp_heartbeat_thread = new SITcpClientHeartbeatThread();
        			mp_heartbeat_thread.mp_main = this;
        			mp_heartbeat_thread.start();
        		}

        		if (mpt_recv == null)
        		{

        			mpt_recv = new SITcpClientRecvThread();
        			mpt_recv.mp_main = this;

        			mpt_recv.start();
        		}
        		if (mp_notify_state_thread == null)
        		{
        			mp_notify_state_thread = new SINotifyStateThread();
        			mp_notify_state_thread.mp_main_client = this;
        			mp_notify_state_thread.start();
        		}

        		logcomm(3,"connect" +  m_user_param.mstr_server_ip +"OK,clent version:" + get_version());
        		// Queued only after the notify thread exists, since add_notify dereferences it.
        		add_notify(LOG_IN);
        		System.out.println("connect OK!!!");
        	}

        } catch (Exception ex) {
            
            Ret = -200;            
            logcomm(3,"connect" +  m_user_param.mstr_server_ip +"fail,clent version:" + get_version() + "exception:" + ex.toString());		
            
        }
        return Ret;
    }



     //生成带类型前缀的UUID字符串,只保留大写字母和数字
    public static String make_uuid(int i_type)
     {
    	 
    	 UUID muuid = UUID.randomUUID();
    	 
    	 
    	 String str_my_id = (muuid).toString().toUpperCase();
    	
    	
    	 String str_uuid;
    	
    	 // Prefix is 'R' for type 1 and 'W' for any other value; the 36-character uppercased UUID
    	 // loses its four hyphens, giving a 33-character id: the prefix plus 32 hex characters.
    	 if(1 == i_type)
    		str_uuid = "R";
    	 else 
    		str_uuid = "W";
    	 
    	 for(int i = 0 ; i < str_my_id.length()  ;i ++)
    	 {
    		 char wc = str_my_id.charAt(i);
    		 if(wc >= 'A' && wc <= 'Z')
    		 {
    			 str_uuid =  str_uuid + wc;
    		 }     		
    		 if(wc >= '0' && wc <= '9')
    		 {
    			 str_uuid = str_uuid + wc;
    		 }
    	 }
         return str_uuid;
    }

    //调用某个app,自动添加Smartice.Forword.App
    public SIMsg1 call_app(String str_app_id,
			   SIMsg1 msg_in,
		       int i_timeou_mill_sec,IntegerHolder i_out)
    {
        // The target app id goes in the string map and the timeout in the long map, creating
        // either map if absent; msg_in is modified in place.
        if(null== msg_in.m.m1.ms)
            msg_in.m.m1.ms=new HashMap<String,String>();
        msg_in.m.m1.ms.put("Smartice.Forword.App",str_app_id);
        if (null == msg_in.m.m1.mi)
            msg_in.m.m1.mi = new HashMap<String, Long>();

        msg_in.m.m1.mi.put("Smartice.Forword.Timeout", (long)i_timeou_mill_sec);

        return call(msg_in,i_timeou_mill_sec,i_out);
    }


    public SIMsg1 call(SIMsg1 msg_in, int i_timeou_mill_sec,IntegerHolder i_ret)
    {
        // Tries one connect when offline; if still offline, sets -100 and returns null without
        // reaching mpcmgr.
        if (!mb_connect_ok)
            connect();
        if (!mb_connect_ok)
        {
            i_ret.value=-100;
            return null;
        }

        return mpcmgr.call(msg_in,i_timeou_mill_sec,i_ret);
    }


    
    
    
    /**
     * Builds the same zero-terminated frame as multi_send_string_no_wait but writes it directly,
     * without the ev lock or a flush; returns -100 when offline and -1 when the write throws.
     */
    int send_string_no_wait(String str_send)
    {
        int Ret = 0;			//返回状态
        if (mb_connect_ok)
        {
        	byte[] buf_send = new byte[str_send.length() + 1];

	       	 for(int idx = 0 ;idx < str_send.length();idx ++){
	       		 buf_send[idx] = (byte)str_send.charAt(idx);
	       	 }
	       	 buf_send[str_send.length()] = 0;
	       	 try{
	    		 m_OutputStream.write(buf_send,0,str_send.length() + 1);
	    	 }catch(Exception e){
	    		 Ret = -1;
	    	 }
        }
        else
        {
            Ret = -100;
        }
        return Ret;
    }


    /**
     * State codes passed to add_notify: LOG_OUT when a socket is closed, LOG_IN after a successful
     * connect.
     */
    public static final long  LOG_OUT   =	1;
    public static final long LOG_IN = 2;
    int send_disconnect()
    {
       	 
       	 int Ret = 0;
   
        // The '!' frame announces the end of the session; the result of multi_send is returned
        // unchanged.
        String str_send = "!";
        Ret = multi_send_string_no_wait(str_send);
        return Ret;
    }
    //只发送心跳包命令
    int heartbeat()
    {
    	// Returns -100 without sending when offline, else the result of sending the '@' frame.
    	int Ret = 0;	
    	if (!mb_connect_ok)
    	{
    		Ret = -100;			
    	}
    	else
    	{
    		System.out.println("connect ret:" + mb_connect_ok);
    		String str_send  = "@";
    		Ret = multi_send_string_no_wait(str_send);
    	}
    	return Ret;
    }

    //如果心跳包发送失败,尝试重连
    public int heartbeat_connect()
    {
        //如果心跳包发送失败,则重新连接一次
        int Ret = 0;

        // Returns the heartbeat code unless the heartbeat failed and connect then returned 0.
        Ret = heartbeat();
        if (0 != Ret)
        {
            int ret_c = connect();
            if (0 == ret_c)
            {
                Ret = 0;
            }
        }
        return Ret;
    }
    int say_hello()
    {   	 
    	 
    	
         int Ret = 0;			//返回状态
        // Hello frame is "$:" plus the app id; for example, app id 4 gives "$:4" followed by a
        // zero byte.
        String str_send = "$:" + m_user_param.mstr_app_id;

        Ret = multi_send_string_no_wait(str_send);
        logcomm(3,"say hello,APPID:" + m_user_param.mstr_app_id + ",ret:" + Ret);
        
        return Ret;
    }
     public void add_notify(long state)
     {
         // Requires the notify thread to exist; when it is null this throws NullPointerException.
         mp_notify_state_thread.add_state_change(state);
     }

     public void openlog(){
     // logcomm writes to the common log and loghis to the history log.
     log_common.setLogName("Smartice_common.log");
     log_history.setLogName("Smartice_history.log");
     
      }
     void logcomm(int i_log_level,String str_log){

    	 log_common.writeLogStr(i_log_level,str_log);
      }
      void loghis(int i_log_level,String str_log){
    	  log_history.writeLogStr(i_log_level,str_log);
      }

     
    
    
	public static void test_call_app(){

		// Runs 20 rounds; each creates a new client, connects, and issues 10000 calls one second
		// apart with a 200000 ms timeout. It prints ok when the reply equals the request, then
		// disconnects.
		for(int ks = 0 ;ks < 20 ;ks ++)
		{
		SITcpClient tc = new SITcpClient();

        String str_my_id = "4";		

		tc.m_user_param.mstr_app_id = str_my_id;
        tc.m_user_param.mi_server_port=20000;
        tc.m_user_param.mstr_server_ip = "192.168.2.11";
         class Mycallback extends SITCCallback
        {

            @Override
            public SIMsg1 call(SIMsg1 msg_in,IntegerHolder i_out)
            {
                // Echoes the incoming request back with status 0.
                i_out.value=0;//收到转发信号,成功
                return msg_in;
            }
        }
            Mycallback mcb = new Mycallback();
            tc.set_callback(mcb);

    		tc.connect();

    		for(int i = 0 ; i < 10000 ; i ++){
    			SIMsg1 m1 = new SIMsg1();
    			m1.m.m1.str_name = "Control.Lock";
    			m1.m.m1.i1 = 901;
    			m1.m.m1.i2 = 902;

    			IntegerHolder i_out = new IntegerHolder(Integer.valueOf(0));
    			SIMsg1 m2 = tc.call(m1, 200000, i_out);
    			if(m1.equals(m2))
    				System.out.println("ok");
    			try {
    				Thread.sleep(1000);
    			} catch (InterruptedException e) {
    			}
    		}
    		tc.disconnect();
    		try {
    			Thread.sleep(1000);
    		} catch (InterruptedException e) {
    		}
	}

        // Blocks forever after the rounds.
        while(true){
        	try {
				Thread.sleep(1000);
        	} catch (InterruptedException e) {
         	}
        }
	}

	public static void main(String[] args){
		Scanner sc = new Scanner(System.in);
		// Waits for one token on standard input before starting the test.
		sc.next();
		test_call_app();
		
          while(true){
          	try {
  				Thread.sleep(1000);
          	} catch (InterruptedException e) {
           	}
          }
    }


}
