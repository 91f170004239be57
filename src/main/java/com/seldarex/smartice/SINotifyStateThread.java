/*
 * Queues client state changes with a timestamp and delivers them to the client's callback on this
 * thread. add_state_change drops a state equal to the one last queued. run drains the queue under
 * its lock, calls state_notify for each change outside the lock, sleeps two seconds when the queue
 * is empty, and stops only once the queue is empty and mb_force_disconnect is set.
 */
package com.seldarex.smartice;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class SINotifyStateThread extends Thread
{
	public SITcpClient mp_main_client=null;

	private long m_last_notify_state=0;
	List<SIStateChange> mls_state_change=new ArrayList<SIStateChange>();
	void add_state_change(long lstate){
		// m_last_notify_state starts at 0, so a first state of 0 is never queued.
		if(m_last_notify_state!=lstate){
			m_last_notify_state=lstate;
			SimpleDateFormat sDateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");   
        	String strTime = sDateFormat.format(new Date());			
			SIStateChange state=new SIStateChange();
			state.state=lstate;
			state.time=strTime;
			synchronized(mls_state_change){
				mls_state_change.add(state);		
			}
		}
	}
	public void run(){
		while(true){
			List<SIStateChange> ls_state_change=null;
			synchronized(mls_state_change){
				if(mls_state_change.size()>0){
					// Copying and clearing under the lock lets the callbacks run without blocking
					// add_state_change.
					ls_state_change=new ArrayList<SIStateChange>();
					ls_state_change.addAll(mls_state_change);
					mls_state_change.clear();
				}else{
					// The exit flag is checked only when nothing is queued, so queued changes are
					// still delivered before the thread ends.
					if(mp_main_client.mb_force_disconnect){
						break;
					}
				}
			}
			if(ls_state_change!=null){
				Iterator<SIStateChange> it;
				it=ls_state_change.iterator();
				while(it.hasNext()){
					SIStateChange state=it.next();

					if(mp_main_client!=null){
						if(mp_main_client.mp_callback!=null){
							mp_main_client.mp_callback.state_notify(state.state,state.time);
						}
					}
				}
			}else{
				try {
					sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

		}
	}
}
