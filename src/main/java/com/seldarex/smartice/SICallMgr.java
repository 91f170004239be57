/*
 * Turns asynchronous replies into blocking request/reply calls. call wraps a message in an
 * extended header with a random UUID call ID, registers an SICallNode under that ID, sends through
 * the main client and waits on the node's monitor. A receiving thread passes each reply to notify
 * with its call ID, which stores the reply in the matching node and wakes the caller. The map is
 * guarded by its own monitor and each node's wait state by its ev object.
 */
package com.seldarex.smartice;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SICallMgr {

    SITcpClient mp_main_client;
    String mstr_app_id;



    /**
     * Maps each pending call ID to its node. call adds the entry, and call or del removes it.
     */
    Map<String, SICallNode> mmap_call_id_cn = new HashMap<String, SICallNode>();
    void del(String str_call_id)
    {
        synchronized (mmap_call_id_cn)
        {
            mmap_call_id_cn.remove(str_call_id);
        }
    }
    //调用
    SIMsg1 call(SIMsg1 msg1_in,int i_timeou_mill_sec, IntegerHolder i_out)
    {

        i_out.value = Integer.valueOf(0);
        SIMsg1Extend smg1_in_ext = new SIMsg1Extend();
        smg1_in_ext.c_action = 1;
        smg1_in_ext.str_app_id = mstr_app_id;
        smg1_in_ext.str_call_id = UUID.randomUUID().toString();

        IntegerHolder  i_packet_len = new IntegerHolder(Integer.valueOf(0));
        byte [] p_packet_send = SIProtocolMgr.make_packet_from_msg(smg1_in_ext,msg1_in,i_packet_len);
        SICallNode cn  = new SICallNode();
        cn.ev = new Object();
        synchronized (mmap_call_id_cn)
        {
            // The node is registered before sending, so a reply that arrives before the wait
            // begins still finds its node.
            mmap_call_id_cn.put(smg1_in_ext.str_call_id,cn);
        }
        ///< send out


            try{
                if( mp_main_client.multi_send(p_packet_send,0,i_packet_len.value)!=0 )
                {
                    del( smg1_in_ext.str_call_id );
                    i_out.value = Integer.valueOf(-1);
                    return null;
                }

            }catch(Exception e)
            {
                mp_main_client.logcomm(LogUtils.LEL_ERROR,"send data error:"+e.toString());
                del( smg1_in_ext.str_call_id );
                i_out.value = Integer.valueOf(-1);
                return null;
            }

        mp_main_client.loghis(LogUtils.LEL_DEBUG,"send call success,call ID:"+smg1_in_ext.str_call_id);

        ///< wait for the reply or the timeout
        try {
            // iWaitTimes changes under cn.ev, so notify can see when this thread has started waiting.
            synchronized (cn.ev) {
                cn.iWaitTimes++;
                // A timeout of 0 makes wait(0) block until notified and skips the remaining-time
                // check. A positive timeout is re-armed with the time left after early wakeups,
                // for example a wakeup at 400 ms of 1000 waits 600 ms more. A negative timeout
                // makes wait throw, which is reported as -2.
                long l_end = System.currentTimeMillis() + i_timeou_mill_sec;
                long l_left = i_timeou_mill_sec;
                while (cn.pmsg1 == null) {
                    cn.ev.wait(l_left);
                    if (i_timeou_mill_sec > 0) {
                        l_left = l_end - System.currentTimeMillis();
                        if (l_left <= 0)
                            break;
                    }
                }
            }
        }catch(Exception e)
        {
            del( smg1_in_ext.str_call_id );
            i_out.value = Integer.valueOf(-2);
            return null;
        }
        synchronized (mmap_call_id_cn)
        {
            SICallNode cn2= mmap_call_id_cn.get(smg1_in_ext.str_call_id);
            if( cn2==null )
            {
                mp_main_client.logcomm(LogUtils.LEL_ERROR,"no find str_call_id in mmap_call_id_cn:str_call_id"+smg1_in_ext.str_call_id);
                i_out.value = Integer.valueOf(-3);
                return null;
            }


            else
            {
                SIMsg1 pmsg1 =  cn2.pmsg1;
                mmap_call_id_cn.remove(smg1_in_ext.str_call_id);
                // A missing reply here means the wait ended by timeout.
                if( pmsg1==null )
                    i_out.value = Integer.valueOf(-2);

                if( pmsg1!=null&&pmsg1.m!=null&&pmsg1.m.m1!=null&&pmsg1.m.m1.ms!=null )
                {
                    // The key is the one the remote side sets to report a failed call. Its
                    // presence with a non-null value turns the result into null with code -4.
                    if (pmsg1.m.m1.ms.containsKey("Smartice.Forword.CallFail")){
                        String str_error_desc = pmsg1.m.m1.ms.get("Smartice.Forword.CallFail");
                        if( str_error_desc != null )
                        {
                            pmsg1 = null;
                            i_out.value = Integer.valueOf(-4);
                        }
                    }
                }

                return pmsg1;

            }
        }

    }


    //收到回复
    int notify(String str_call_id,SIMsg1 pmsg1 )
    {
        mp_main_client.loghis(LogUtils.LEL_DEBUG,"recv ANS,call ID:"+str_call_id);
        synchronized (mmap_call_id_cn)
        {
            SICallNode  cn = mmap_call_id_cn.get(str_call_id);
            if( cn == null )
            {
                mp_main_client.logcomm(LogUtils.LEL_ERROR,"notifiy fail,no find str_call_id in mmap_call_id_cn:str_call_id"+str_call_id);
                return -1;
            }
            cn.pmsg1 = pmsg1;
            mmap_call_id_cn.put(str_call_id,cn);

            //sleep直到有wait了。

            for(;;)
            {
                int i_wait_times = 0;
                synchronized (cn.ev) {
                    i_wait_times  =cn.iWaitTimes;
                }
                if( i_wait_times>0 )
                    break;
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            //通知有了回复
            synchronized (cn.ev) {

                cn.ev.notify();
            }
        }


        return 0;
    }


}
