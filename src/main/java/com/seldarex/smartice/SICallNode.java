/*
 * Holds the state for one pending call: ev is the monitor the caller waits on, iWaitTimes records
 * that waiting has begun, and pmsg1 receives the reply.
 */
package com.seldarex.smartice;

///<call record
public class SICallNode {
    Object ev;
    int iWaitTimes = 0;
    SIMsg1 pmsg1;

    SICallNode() {
    }
}
