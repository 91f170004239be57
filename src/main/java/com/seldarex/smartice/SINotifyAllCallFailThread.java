/*
 * A thread that fails over every pending call at once: while holding the lock on the client's call
 * map it starts one SINotifyOneCallFailThread per call node, then empties the map.
 */
package com.seldarex.smartice;

import java.util.Iterator;

public class SINotifyAllCallFailThread extends Thread
{
	private SITcpClient mp_main_client;
	SINotifyAllCallFailThread(SITcpClient p_main_client){
		mp_main_client=p_main_client;
	}
	public void run(){
		
		Iterator<SICallNode> it;
		// Iterating and clearing under one lock keeps other code that synchronizes on this map
		// from adding or removing calls between the two steps.
		synchronized(mp_main_client.mpcmgr.mmap_call_id_cn){
			it=mp_main_client.mpcmgr.mmap_call_id_cn.values().iterator();
			while(it.hasNext()){
				SICallNode cn=it.next();
				SINotifyOneCallFailThread OneThread=new SINotifyOneCallFailThread(cn);
				OneThread.start();
			}
			mp_main_client.mpcmgr.mmap_call_id_cn.clear();
		}
	}
}
