/*
 * Converts between raw bytes and standard Base64 text using the A-Z, a-z, 0-9, '+', '/' alphabet
 * with '=' padding. The two single-byte methods map one 6-bit value to one character and back. The
 * array methods use them over groups of 3 input bytes or 4 input characters. The array methods
 * report the used length through an IntegerHolder, because the returned arrays are allocated
 * larger than the data they hold.
 */
package com.seldarex.smartice;

public class HBase64 {

    /**
     * Maps a 6-bit value to its character by range, for example 27 falls in the second range and
     * becomes 'a'+1 = 'b'. Any value above 62 becomes '/'.
     */
    static public byte encode(byte uc)
    {
        if(uc < 26)
            return (byte)('A' + uc);
        if(uc < 52)
            return (byte)('a' + (uc-26));
        if(uc < 62)
            return (byte)('0' + (uc-52));
        if(uc == 62)
            return '+';
        return '/';
    }

    /**
     * Any character outside the four known groups yields 63, including '='. The array decoder
     * checks for '=' separately.
     */
    static public byte decode(byte c)
    {
        if(c >= 'A' && c <= 'Z')
            return (byte)(c - 'A');
        if(c >= 'a' && c <= 'z')
            return (byte)(c - 'a' + 26);
        if(c >= '0' && c <= '9')
            return (byte)(c - '0' + 52);
        if(c == '+')
            return 62;
        return 63;
    }


    // data->pc_in
    // data len=i_in_len
    // encoded base64 data-> return value
    // encoded data_len  = i_ret_len.value
    static public byte[] encode(byte[] pc_in,int i_in_len, IntegerHolder i_ret_len )
    {

        if(pc_in==null)
            return null;
        if(pc_in.length==0)
            return null;

        if(i_in_len == 0)
            return null;

        // The buffer is allocated with slack beyond the 4/3 growth, for example 3 input bytes give
        // 4+1+10 = 15 slots for 4 characters plus the trailing zero.
        byte pc_out[] = new byte[(i_in_len * 4 / 3+1)+10];


        int i_out_index = 0;
        for(int i=0; i<i_in_len;)
        {
            byte by1=0,by2=0,by3=0;
            by1 = pc_in[i];
            if((i+1)<i_in_len)
                by2 = pc_in[i+1];
            if((i+2)<i_in_len)
                by3 = pc_in[i+2];

            byte byen1, byen2,byen3,byen4;
            // Bytes promote to signed ints, so the masks drop sign-extended bits. For example
            // "Man" (77, 97, 110) yields the values 19, 22, 5, 46, which encode to "TWFu".
            byen1 = (byte)((by1 >>> 2) & 0x3f);
            byen2 = (byte)    (((by1 & 3) << 4) |    ((by2 >>> 4) & 0xf));
            byen3 = (byte)    (((by2 &     0xf) << 2) |        ((by3 >>> 6) & 0x3));
            byen4 = (byte)    (by3 & 0x3f);

            pc_out[i_out_index++]=encode(byen1);
            pc_out[i_out_index++]=encode(byen2);
            // A final group with one input byte produces two characters plus "==", and a group
            // with two input bytes ends in one '='.
            if((i+1)<i_in_len)
                pc_out[i_out_index++]=encode(byen3);
            else
                pc_out[i_out_index++]='=';
            if((i+2) < i_in_len)
                pc_out[i_out_index++]=encode(byen4);
            else
                pc_out[i_out_index++]='=';
            i+=3;
        }

        // A zero is written after the last character but is not counted in the reported length.
        pc_out[i_out_index]=0;

        i_ret_len.value = Integer.valueOf(i_out_index);

        return pc_out;
    }

    // base64 strs->pc_in
    // base64 strs len =  i_in_len
    // decode result data = return value
    // decode result data len = i_ret_len.value
    static public byte[] decode(byte[] pc_in,int i_in_len,IntegerHolder i_ret_len)
    {


        if(pc_in==null)
            return null;
        if(pc_in.length==0)
            return null;

        if(i_in_len == 0)
            return null;

        // The output buffer is about 3/4 of the input length plus slack, and only i_ret_len.value
        // of its bytes are filled.
        byte pc_out[] = new byte[(i_in_len * 3 / 4+1)+10];

        // decode each 4 bytes
        int i_out_index = 0;
        for(int i=0;i<i_in_len;)
        {
            // Characters missing at the end of the input default to 'A', which decodes to zero
            // bits.
            byte c1= 'A',c2= 'A', c3= 'A', c4= 'A';

            c1 = pc_in[i];
            if((i+1) < i_in_len)
                c2 = pc_in[i+1];
            if((i+2) < i_in_len)
                c3 = pc_in[i+2];
            if((i+3) < i_in_len)
                c4 = pc_in[i+3];

            byte c1n,c2n,c3n,c4n;
            c1n = decode(c1);
            c2n = decode(c2);
            c3n = decode(c3);
            c4n = decode(c4);

            byte  byo1,byo2,byo3;
            byo1= (byte)((c1n << 2) | ((c2n >>> 4) & 0x3));
            pc_out[i_out_index++]=byo1;

            // Padding suppresses output bytes, for example "TQ==" gives byo1 = (19<<2)|1 = 77 and
            // nothing more, so the result is one byte.
            if(c3 != '=')
            {
                byo2= (byte)(((c2n & 0xf) << 4) | ((c3n >>> 2) & 0xf));
                pc_out[i_out_index++]=byo2;
            }
            if(c4 != '=')
            {
                byo3 = (byte)(((c3n & 3) << 6) | c4n);
                pc_out[i_out_index++]=byo3;
            }


            i+=4;
        }
        i_ret_len.value = i_out_index;
        return pc_out;
    }


    /**
     * Round-trips 100000 random buffers of 10 to 100009 bytes. It prints ERR2 on a length mismatch
     * and ERR1 on a content mismatch, then prints the count of exact matches.
     */
    public static void main(String[] args) {
        int ic=0;
        int i_total = 100000;
        for (int j=0;j<i_total;j++)
        {
            int i =  (int)(i_total*Math.random())+10;
            byte[] p = new byte[i];
            for (int k=0;k<i;k++)
                p[k] =  (byte)(500*Math.random());


            IntegerHolder pi_out_len = new IntegerHolder(Integer.valueOf(0));
            byte []p_packet =  encode(p,i,pi_out_len);
            IntegerHolder pi_out_len_1 = new IntegerHolder(Integer.valueOf(0));
            byte []p_n =  decode(p_packet,pi_out_len.value.intValue(),pi_out_len_1);

            if(pi_out_len_1.value.intValue()!=i)
                System.out.println("ERR2");
            else {
                if( SIPublicUtil.is_bytes_equal2(p_n, p, i) )
                    ic++;
                else
                    System.out.println("ERR1");
            }


        }
        System.out.println(ic);
    }
}
