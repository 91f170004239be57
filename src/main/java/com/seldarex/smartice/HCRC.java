/*
 * Computes the common reflected CRC-32 over a slice of a byte array. A 256-entry table for
 * polynomial 0x04C11DB7 is built lazily on the first get_32 call, and a flag keeps that work from
 * being repeated. Each byte then needs one table lookup.
 */
package com.seldarex.smartice;

/**
 * pub class to get crc32 check
 */
public class HCRC {
    static boolean b_init_ok=false;
    static int[]crc32_table = new int[256];

    /**
     * Synchronized together with the b_init_ok check, so concurrent first calls build the shared
     * table only once.
     */
    static synchronized void init()
 {
    if( !b_init_ok)
    {
        int i,j;
        int ulPolynomial = 0x04c11db7;
        for (i=0;i<=0xFF;i++)
        {
            crc32_table[i]=reflect(i, (byte)8) << 24;
            for (j=0;j<8;j++)
                crc32_table[i] = (crc32_table[i] <<1) ^ ((crc32_table[i] & (1 << 31)) != 0? ulPolynomial:0);
            crc32_table[i] = reflect(crc32_table[i], (byte)32);
        }
        b_init_ok = true;
    }
}




    // bit change
    static int reflect(int ref,byte ch)
    {
        int value = 0;
        for(int i = 1;i < (ch + 1);i++)
        {
            if( (ref & 1) != 0)
                value |= (1 << (ch - i) );
            ref =  (ref >> 1) & 0x7fffffff;
        }
        return value;

    }


    /**
     * Reads i_buf_len bytes starting at index. The running value starts at all ones and is
     * complemented at the end.
     */
    static int get_32(byte []puc_buf,int index,int i_buf_len)
    {
        byte bt;

        HCRC.init();


        int crc= 0xffffffff;
        for (int i=0;i<i_buf_len;i++)
        {
            byte b = puc_buf[index+i];
            bt = (byte)(((crc  & 0xff)) ^ b);
            // The shift followed by the 0xffffff mask acts as an unsigned right shift by 8.
            crc = (crc32_table[bt & 0xff] ^ (((crc >> 8)) & 0xffffff) );
        }
        return (~crc);
    }








    public static void main(String[] args) {
        for (int i=0;i<50;i++)
        {
            byte []b_k = new byte[i+10000];
            for (int k=0;k<i+10000;k++)
                b_k[k] = (byte)k;
            int xx=get_32(b_k,0,i+10000);
            System.out.print(i);
            System.out.print(":");
            System.out.println(xx);
        }
    }
}
