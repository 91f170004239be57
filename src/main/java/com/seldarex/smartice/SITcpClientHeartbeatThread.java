/*
 * Runs a loop that wakes every 30 seconds, or sooner when woken. On each pass it either keeps
 * retrying connect until the owning client is online or sends one heartbeat frame and logs the
 * result. The loop ends once the client's force-disconnect flag is set.
 */
package com.seldarex.smartice;

public class SITcpClientHeartbeatThread extends Thread{
	
	SITcpClient mp_main;
    
	//true阻塞态
	//false非阻塞态
	volatile boolean mb_waiting = false;
	Object mevent =new Object(); 
	SITcpClientHeartbeatThread(){
	}
     /**
      * Wakes the loop early only while it is waiting and the client is not force-disconnected.
      */
     void waitup()
     {
         if(!mp_main.mb_force_disconnect)
             if (mb_waiting)
        	 { 
        		
        		 synchronized(mevent){
        			 mevent.notify();
        		 }
        	 }
     }
     @Override
     public void run(){
         while(!mp_main.mb_force_disconnect)
         {
        	 mb_waiting= true;
             long l=30000;//30秒
             try{
            	 // disconnect interrupts this wait after setting the force flag, so the loop ends
            	 // without waiting the full 30 seconds.
            	 synchronized(mevent){
            		 mevent.wait(l);
            	 }
             }catch(InterruptedException e)
             {
        	}  	 
             mb_waiting = false;
             if (!mp_main.mb_connect_ok)
             {
                 // Blocks here, retrying every 10 seconds, until connected or forced off.
                 mp_main.while_connect();
             }
             else
             {
                 int ret;
                 ret = mp_main.heartbeat();
                 mp_main.logcomm(3,"heartbeat ret:" + ret);
             }

         }
         mp_main.logcomm(1,"mp_main.mb_force_disconnect");
     }
}
