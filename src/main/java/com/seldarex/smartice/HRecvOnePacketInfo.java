package com.seldarex.smartice;

/**
 * packet info recv class
 */
public class HRecvOnePacketInfo {
    /**
     * Holds the bytes received for one packet.
     */
    byte []p_buf;//recv data
}
