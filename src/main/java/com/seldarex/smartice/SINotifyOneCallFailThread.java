/*
 * A thread that waits for a call node's iWaitTimes to turn positive, then wakes one thread waiting
 * on that node's ev.
 */
package com.seldarex.smartice;

class SINotifyOneCallFailThread extends Thread
{
	private SICallNode m_cn;
	SINotifyOneCallFailThread(SICallNode cn){
		m_cn=cn;
	}
	public void run(){
		// Polls once a second for at most five seconds; if iWaitTimes is still not positive,
		// nothing is notified.
		for(int i=0;i!=5&&m_cn.iWaitTimes<=0;i++){
			try {
				sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(m_cn.iWaitTimes>0){
			synchronized(m_cn.ev){
				m_cn.ev.notify();
			}
		}
	}
}
