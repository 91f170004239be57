/*
 * Static helpers that write values into a caller-supplied byte array and read them back, at a
 * position the caller threads from call to call. Ints and longs go most significant byte first and
 * chars low byte first. Strings and binary blocks are a 4-byte count followed by 2 bytes per char
 * or by the raw bytes, and lists and maps are a 4-byte element count followed by each element or
 * key/value pair. Writers return the index just past what they wrote. Most readers also return the
 * next index, handing the value back through a holder or by clearing and refilling the collection
 * passed in. The get_len helpers add up the bytes these layouts take, and the is_equal helpers
 * compare values with null-aware rules.
 */
package com.seldarex.smartice;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class SIPublicUtil {
	//公用类,针对java 的byte数组, 进行拼包和解包
	public static void main(String []srgs){
		{
			byte[]p=new byte[4];
			// A negative value checks that the sign survives: -100 is written as FF FF FF 9C and
			// must read back as -100.
			int i_value=-100;
			p_int_to_packet(p,0,i_value);
			int j_value=byteArrayToInt(p,0);
			if(i_value==j_value)
				System.out.println("int ok");
		}
		{
			byte[]p=new byte[8];
			long i_value=901;
			p_int64_to_packet(p,0,i_value);
			long j_value=byteArrayToInt64(p,0);
			if(i_value==j_value)
				System.out.println("int64 ok");
		}
		{
			byte[]p=new byte[2];
			// 0x4e2d is written as 2D then 4E, low byte first, and read back in the same order.
			char i_value=0x4e2d;
			p_char_to_packet(p,0,i_value);
			char j_value=byteArrayTochar(p,0);
			if(i_value==j_value)
				System.out.println("char ok");
		}

	}
	/**
	 * Copies i_copy_len bytes forward, one at a time, from src starting at index_src into dest
	 * starting at index_dest; a length of zero or less copies nothing, and an index past either
	 * array's end throws ArrayIndexOutOfBoundsException.
	 */
	public static void memcpy(byte []dest,int index_dest,byte []src,int index_src,int i_copy_len){
		for(int i=0;i<i_copy_len;i++)
			dest[i+index_dest]=src[i+index_src];
	}

	/**
	 * Null-aware full comparison: two nulls are equal, a null and a non-null are not, and two
	 * arrays are equal only when their lengths match and every byte matches, so two empty arrays
	 * compare equal. The loop stops at the first differing byte.
	 */
	public static boolean is_bytes_equal(byte[]arr_a,byte[]arr_b){
		boolean result =true;
		if(arr_a==null){
			if(arr_b==null)
				result = true;
			else
				result = false; 
		}
		else
		{
			if(arr_b==null)
				result = false;
			else{
				if(arr_a.length==arr_b.length){
					for(int i=0;i<arr_a.length;i++)
						if(arr_a[i]!=arr_b[i]){
							result = false;
							break;
						}
				}
				else{
					result =  false;
				}
			}
		}
		return result;
	}

	/**
	 * Compares only the first i_len bytes and ignores any length difference beyond them; null
	 * handling is as in is_bytes_equal, and an i_len of zero or less makes any two non-null arrays
	 * equal.
	 */
	public static boolean is_bytes_equal2(byte[]arr_a,byte[]arr_b,int i_len){
		boolean result =true;
		if(arr_a==null){
			if(arr_b==null)
				result = true;
			else
				result = false; 
		}
		else
		{
			if(arr_b==null)
				result = false;
			else{
				// Both arrays must hold at least i_len bytes, otherwise the read throws
				// ArrayIndexOutOfBoundsException.
				for(int i=0;i<i_len;i++)
					if(arr_a[i]!=arr_b[i]){
						result = false;
						break;
					}
			}
		}
		return result;
	}

	/**
	 * Byte size of a string-keyed map of SIMsgMiddle values: 4 bytes for the entry count, plus
	 * each key's size from get_len_from_HString, plus the size each value reports through
	 * get_total_packet_len. A null or empty map costs only the 4 count bytes, in line with the 0
	 * count p_msm_to_packet writes for a null map.
	 */
	public static int get_len_from_map_HString__SIMsgMiddle(
            Map<String, SIMsgMiddle> msi)
    {
    	int i_total = 4;
    	if (msi != null)
    	{
    		Iterator<Entry<String, SIMsgMiddle>> iter = msi.entrySet().iterator();
    		while (iter.hasNext())
    		{
    		    Entry<String, SIMsgMiddle> entry =iter.next();
    			i_total += get_len_from_HString(entry.getKey());
    			i_total += entry.getValue().get_total_packet_len();
    		}
    	}
    	return i_total;
    }
	/**
	 * Same sum as the SIMsgMiddle map version, for SIMsgBasic values, over the count-key-value
	 * layout p_map_sm_to_packet writes.
	 */
	public static int get_len_from_map_HString__SIMsgBasic(
            Map<String, SIMsgBasic> msi)
    {
    	int i_total = 4;
    	if (msi != null)
    	{
                        Iterator<Entry<String, SIMsgBasic>> iter = msi.entrySet().iterator();
                        while (iter.hasNext())
                        {
                            Map.Entry<String, SIMsgBasic> entry =iter.next();
    			i_total += get_len_from_HString(entry.getKey());
    			i_total += entry.getValue().get_total_packet_len();
    		}
    	}
    	return i_total;
    }

	/**
	 * 4 count bytes plus each element's own get_total_packet_len; no per-element prefix is added,
	 * as p_vsb_to_packet writes each element straight after the count.
	 */
	public static int get_len_from_vtSIMsgBasic(List<SIMsgBasic> vt_str)
    {
    	int i_total = 4;
    	if (vt_str != null)
    	{
    		for (int i = 0; i < vt_str.size(); i++)
    		{
    			i_total += vt_str.get(i).get_total_packet_len();
    		}
    	}
    	return i_total;
    }
	/**
	 * As get_len_from_vtSIMsgBasic, for the SIMsgMiddle lists that p_vsm_to_packet writes.
	 */
	public static int get_len_from_vtSIMsgMiddle(List<SIMsgMiddle> vt_str)
    {
    	int i_total = 4;
    	if (vt_str != null)
    	{
    		for (int i = 0; i < vt_str.size(); i++)
    		{
    			i_total += vt_str.get(i).get_total_packet_len();
    		}
    	}
    	return i_total;
    }
    /**
     * Builds a random string whose length is drawn from 0 to 999, growing it one character at a
     * time.
     */
    public static String make_rand_str()
    {
    	String str = new String();
    	int i_len = (int)(Math.random() * 1000);
    	for (int i = 0; i < i_len; i++)
    	{
    		// Math.random() is below 1, so the code is 65 through 84, the letters 'A' through 'T'.
    		char c = (char)(int)(Math.random() * 20 + 0x41);
    		str += c;
    	}
    	return str;
    }
    /**
     * Size of one encoded string: a 4-byte length plus 2 bytes per char, so "abc" takes 10 bytes;
     * null takes only the 4 length bytes, as p_str_to_packet writes a length of 0 for it.
     */
    public static int get_len_from_HString(String str)
    {
    	return str==null?4:str.length()*2+4;
    }
    /**
     * 4 count bytes plus each string's encoded size; a null list costs 4, and a null element costs
     * 4 like an empty string. For ["ab", null] the total is 4 + 8 + 4 = 16.
     */
    public static int get_len_from_vtHString(List<String> vt_str)
    {
    	int i_total = 4;
    	if (vt_str != null)
    	{
    		for (int i = 0; i < vt_str.size(); i++)
    		{
    			i_total += get_len_from_HString(vt_str.get(i));
    		}
    	}
    	return i_total;
    }

    /**
     * 4 count bytes plus the encoded key and value of each entry, matching p_map_ss_to_packet.
     */
    public static int get_len_from_map_HString(Map<String, String> ms)
    {
    	int i_total = 4;
    	if (ms != null)
    	{
                Iterator<Entry<String, String>> iter = ms.entrySet().iterator();
                while (iter.hasNext())
                {
                    Entry<String, String> entry =iter.next();
    			i_total += get_len_from_HString(entry.getKey());
    			i_total += get_len_from_HString(entry.getValue());
    		}
    	}
    	return i_total;
    }
    /**
     * 4 count bytes plus, per entry, the encoded key and a fixed 8 bytes for the long, matching
     * p_map_si_to_packet; the value itself is never read, so a null value still counts 8.
     */
    public static int get_len_from_map_HString__int64(Map<String,Long> msi)
    {
    	int i_total = 4;
    	if (msi != null)
    	{
                        Iterator<Entry<String, Long>> iter = msi.entrySet().iterator();
                        while (iter.hasNext())
                        {
                            Entry<String, Long> entry =iter.next();
                            i_total += get_len_from_HString(entry.getKey());
    			i_total += 8;
    		}
    	}
    	return i_total;
    }

    /**
     * Writes i_value big-endian, most significant byte at index: 901 (0x385) becomes 00 00 03 85.
     * Returns index + 4.
     */
    public static int p_int_to_packet(byte[]p,int index,int i_value){
    	int i_new_index=index;
		p[i_new_index+3]=(byte)(i_value&0xff );
		p[i_new_index+2]=(byte)((i_value>>8&0xff) );
		p[i_new_index+1]=(byte)((i_value>>16&0xff) );
		// The unsigned shift leaves only the top byte, so no mask is needed; in the other lines
		// the byte cast keeps the low 8 bits of each shift.
		p[i_new_index+0]=(byte)(i_value>>>24);
		return i_new_index+4;
    }

    /**
     * Writes a char low byte first, the opposite order from the int and long writers: 'A' (0x0041)
     * becomes 41 at index and 00 at index + 1. Returns index + 2.
     */
    public static int p_char_to_packet(byte[]p,int index,char i_value){
    	int i_new_index=index;
  //字节顺序反过来的时候
	  p[i_new_index+1]=(byte)(((0xff00&i_value)>>8) );
      p[i_new_index+0]=(byte)((i_value&0xff) );
		return i_new_index+2;
    }
	 /**
	  * Reads a char in the low-byte-first order p_char_to_packet writes; masking each byte with
	  * 0xFF stops a negative byte from sign-extending into the other half.
	  */
	 public static char byteArrayTochar(byte[] b, int index) { 
		 //字节顺序反过来的时候
		 char c= (char) (((b[index+1] & 0xFF) << 8 ) |  
                 ((b[index+0] & 0xFF) << 0  ));
	  return c; 
	}
	/**
	 * Reads a big-endian int as p_int_to_packet writes it. Each byte widens to int with its sign,
	 * so each term is masked or shifted to drop the sign bits: bytes FF FF FF 9C give 0xFFFFFF9C,
	 * which is -100.
	 */
	public static int byteArrayToInt(byte[] b, int index) { 
		// The byte at index + 1 is shifted to the top and back down with >>> 8 so its sign bits
		// are cleared, landing in bits 16 to 23; the byte at index needs no mask because shifting
		// it by 24 pushes all sign bits out.
		int targets = (b[index+3] & 0xFF) |  
                ((b[index+2] << 8) & 0xFF00) | // | 表示安位或  
                ((b[index+1] << 24) >>> 8) |  
                (b[index+0] << 24);  
		return targets;  
	} 
	
	/**
	 * Reads 8 bytes big-endian, as p_int64_to_packet writes them, shifting the result left 8 bits
	 * before OR-ing in each next byte; the 0xff mask keeps a negative byte from setting the high
	 * bits.
	 */
	public static   long byteArrayToInt64(byte[] b, int index){
		long res = 0;   
    	for (int i = 0; i < 8; i ++) {   
    		res <<= 8;   
    		res |= (b[i+index] & 0xff);   
    	}   
    	return res; 
	}
    /**
     * Reads an int into the holder and returns index + 4 so the caller can keep reading.
     */
    public static int get_int_from_packet(byte[]p,int index,IntegerHolder i_value){
    	i_value.value=byteArrayToInt(p,index);
    	return index+4;
    }
    /**
     * Reads a long into the holder and returns index + 8.
     */
    public static int get_int64_from_packet(byte[]p,int index,LongHolder i_value){
    	i_value.value=byteArrayToInt64(p,index);
    	return index+8;
    }

    /**
     * Reads a 4-byte length and then that many raw bytes into a new array. Only the array is
     * returned, not the position, so a caller reading on must step past 4 plus the array length
     * itself, or just 4 when the result is null.
     */
    public static byte[] get_bin_from_packet(byte[]p,
            int index)
    {
    	int i_new_index = index;
    	int i_len = byteArrayToInt(p,	i_new_index);
    	i_new_index += 4;
    	byte[] bin;
    	// A length of 0 gives null rather than an empty array, mirroring p_bin_to_packet writing 0
    	// for both null and empty input; a negative length throws NegativeArraySizeException.
    	if (i_len == 0)
    		bin = null;
    	else{
    	 bin=new byte[i_len];
    	for(int i=0;i<i_len;i++)
    		bin[i]=p[i_new_index+i];
    	}
    	return bin;
    }
    /**
     * Treats null and an empty list as equal; otherwise uses List.equals, which compares size and
     * each element in order with equals.
     */
    public static boolean is_equal_vt(List list_a,List list_b)
    {
    	boolean result = false;
    	if (list_a==null){
    		if(list_b==null||list_b.size()==0)
    			result=true;
    	}
    	else
    		if (list_b==null){
    			if(list_a.size()==0)
    				result=true;
    		}
    		else{
    			result =list_a.equals(list_b);
    		}
    	
    	return result;
    }
    /**
     * Same null-or-empty rule as is_equal_vt, with Map.equals comparing the two entry sets, so key
     * order does not matter.
     */
    public static boolean is_equal_map(Map map_a,Map map_b)
    {
    	boolean result = false;
    	if (map_a==null){
    		if(map_b==null||map_b.size()==0)
    			result=true;
    	}
    	else
    		if (map_b==null){
    			if(map_a.size()==0)
    				result=true;
    		}
    		else{
    			result =map_a.equals(map_b);
    		}
    	
    	return result;
    }
    /**
     * Null and "" count as equal; two non-null strings compare with equals. This matches a null
     * string being written with length 0 and read back as "".
     */
    public static boolean is_equal_str(String str_a,String str_b)
    {
    	boolean result = false;
    	if (str_a==null){
    		if(str_b==null||str_b.length()==0)
    			result=true;
    	}
    	else
    		if (str_b==null){
    			if(str_a.length()==0)
    				result=true;
    		}
    		else{
    			result =str_a.equals(str_b);
    		}
    	
    	return result;
    }
    /**
     * Plain null-aware equals: only two nulls, or two values whose equals agrees, count as equal,
     * with no empty-value rule.
     */
    public static boolean is_equal(Object obj_a,Object obj_b)
    {
    	boolean result = false;
    	if (obj_a==null){
    		if(obj_b==null)
    			result=true;
    	}
    	else
    		if (obj_b==null){
    			;
    		}
    		else{
    			result =obj_a.equals(obj_b);
    		}
    	
    	return result;
    }
    
    /**
     * Clears vi, reads a 4-byte count, then that many 8-byte longs, and returns the index after
     * the last one; the list is already cleared if reading throws partway.
     */
    public static int get_vi_from_packet(byte[]p,int index,List<Long> vi){
    	vi.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		LongHolder l=new LongHolder(0L);
    		i_new_index=get_int64_from_packet(p,i_new_index,l);
    		vi.add(l.value);
    	}
    	return i_new_index;
    }

    /**
     * Clears the map, reads a 4-byte count, then that many pairs of an encoded string key and an
     * 8-byte long, the layout p_map_si_to_packet writes.
     */
    public static int get_map_si_from_packet(byte[]p,int index,Map<String,Long> map_ss){
    	map_ss.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		StringHolder str_key=new StringHolder();
    		i_new_index=get_str_from_packet(p,i_new_index,str_key);
    		LongHolder l=new LongHolder(0L);
    		i_new_index=get_int64_from_packet(p,i_new_index,l);
    		// A repeated key replaces the earlier value, so the map can end with fewer entries
    		// than the count; a key written as null arrives as "".
    		map_ss.put(str_key.value, l.value);
    	}
    	return i_new_index;
    }
    /**
     * Same as get_map_si_from_packet with a string value in place of the long; a value written as
     * null or empty is read back as "".
     */
    public static int get_map_ss_from_packet(byte[]p,int index,Map<String,String> map_ss){
    	map_ss.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		StringHolder str_key=new StringHolder();
    		i_new_index=get_str_from_packet(p,i_new_index,str_key);
    		StringHolder str_value=new StringHolder();
    		i_new_index=get_str_from_packet(p,i_new_index,str_value);
    		map_ss.put(str_key.value, str_value.value);
    	}
    	return i_new_index;
    }
    /**
     * Reads a count, then per entry a string key and a new SIMsgMiddle filled by its
     * make_by_packet, whose returned index is where the next entry starts.
     */
    public static int get_msm_from_packet(byte[]p,int index,Map<String,SIMsgMiddle> map_si){
    	map_si.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		StringHolder str_key=new StringHolder();
    		i_new_index=get_str_from_packet(p,i_new_index,str_key);
    		SIMsgMiddle si=new SIMsgMiddle();
    		i_new_index=si.make_by_packet(p, i_new_index);
    		map_si.put(str_key.value, si);
    	}
    	return i_new_index;
    }

    /**
     * As get_msm_from_packet, for SIMsgBasic values.
     */
    public static int get_map_sm_from_packet(byte[]p,int index,Map<String,SIMsgBasic> map_si){
    	map_si.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		StringHolder str_key=new StringHolder();
    		i_new_index=get_str_from_packet(p,i_new_index,str_key);
    		SIMsgBasic si=new SIMsgBasic();
    		i_new_index=si.make_by_packet(p, i_new_index);
    		map_si.put(str_key.value, si);
    	}
    	return i_new_index;
    }
    /**
     * Reads a count and then that many SIMsgMiddle objects packed back to back with no key, each
     * filling itself from the buffer.
     */
    public static int get_vsm_from_packet(byte[]p,int index,List<SIMsgMiddle> vsb){
    	vsb.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		SIMsgMiddle sb=new SIMsgMiddle();
    		i_new_index=sb.make_by_packet(p, i_new_index);
    		vsb.add(sb);
    	}
    	return i_new_index;
    }

    /**
     * Same as get_vsm_from_packet, for SIMsgBasic elements.
     */
    public static int get_vsb_from_packet(byte[]p,int index,List<SIMsgBasic> vsb){
    	vsb.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		SIMsgBasic sb=new SIMsgBasic();
    		i_new_index=sb.make_by_packet(p, i_new_index);
    		vsb.add(sb);
    	}
    	return i_new_index;
    }
    
    /**
     * Reads a count and that many encoded strings; strings written as null come back as "" in the
     * list.
     */
    public static int get_vtstr_from_packet(byte[]p,int index,List<String> vt_str){
    	vt_str.clear();
    	int i_new_index=index;
    	int i_size=byteArrayToInt(p,	i_new_index);
    	i_new_index+=4;
    	
    	for(int i=0;i<i_size;i++){
    		StringHolder str=new StringHolder();
    		i_new_index=get_str_from_packet(p,i_new_index,str);
    		vt_str.add(str.value);
    	}
    	return i_new_index;
    }
    /**
     * Reads a 4-byte char count and then 2 bytes per char, low byte first, returning the index
     * past the last char. Example: bytes 00 00 00 02 61 00 62 00 give "ab" and advance 8 bytes.
     */
    public static int get_str_from_packet(byte[]p,
            int index, StringHolder str)
    {
    	// Set first so that a zero or negative count leaves "" rather than whatever the holder
    	// held before; this reader never produces null.
    	str.value="";
    	int i_new_index = index;
    	IntegerHolder i_len=new IntegerHolder(0);
    	i_new_index = get_int_from_packet(p, i_new_index, i_len);
    	if (i_len.value != 0)
    	{
    		for (int i = 0; i < i_len.value; i++)
    		{
    			char c = byteArrayTochar(p,i_new_index);
    			str.value += c;
    			i_new_index += 2;
    		}
    	}
    	return i_new_index;
    }

    /**
     * Writes str as a 4-byte char count followed by each char, low byte first; null is written as
     * count 0, the same bytes as "", so a reader cannot tell them apart.
     */
    public static int p_str_to_packet(byte[]p,
            int index, String str)
    {
    	int i_new_index = index;
    	if (str == null)
    	{
    		i_new_index = p_int_to_packet(p, i_new_index, 0);
    	}
    	else
    	{
    		// length() counts UTF-16 chars, so a character outside the Basic Multilingual Plane
    		// takes two slots and four bytes, which get_len_from_HString counts the same way.
    		i_new_index = p_int_to_packet(p, i_new_index, str.length());
    		if (str.length() != 0)
    		{
    			for (int i = 0; i < str.length(); i++)
    			{
    				char c = str.charAt(i);
    				i_new_index = p_char_to_packet(p, i_new_index, c);
    			}
    		}
    	}
    	return i_new_index;
    }
    /**
     * Writes a long big-endian: byte i takes the value shifted right by 56 - 8i, so i = 0 gets the
     * top byte and i = 7 the lowest. 901 becomes six zero bytes then 03 85. Returns index + 8.
     */
    public static int p_int64_to_packet(byte[]p,
    		int index,long i_value)
    {
            for (int i=0; i<8; i++) {
                    int j=i;
                    p[j+index] = (byte)(i_value>>>(56-(i*8)));
            }
		return index+8;
    }
    /**
     * Writes a 4-byte byte count and then the raw bytes; null and an empty array both produce just
     * a 0 count. Returns the index after the last byte.
     */
    public static int p_bin_to_packet(byte[]p,
            int index, byte[]p_bin)
    {
    	int i_new_index = index;
    	if (p_bin == null)
    	{
    		i_new_index = p_int_to_packet(p, i_new_index, 0);
    	}
    	else
    	{
    		i_new_index = p_int_to_packet(p, i_new_index, p_bin.length);
    		if (p_bin.length != 0)
    		{
    			for (int i = 0; i < p_bin.length; i++)
    			{
    				p[i_new_index ] = p_bin[i];
    				i_new_index++;
    			}
    		}
    	}
    	return i_new_index;
    }
    /**
     * Writes the entry count, then for each entry the encoded key followed by whatever the value's
     * to_packet writes, in the map's own iteration order; a null map is written as count 0, the
     * same as an empty one.
     */
    public static int p_msm_to_packet(byte[]p,
    		int index,Map<String,SIMsgMiddle> map_si){
    	int i_new_index=index;
    	if(map_si!=null){
    		i_new_index=p_int_to_packet(p,i_new_index,map_si.size());
    		Iterator<Entry<String, SIMsgMiddle>> iter = map_si.entrySet().iterator();
            while (iter.hasNext())
            {
                Entry<String, SIMsgMiddle> entry =iter.next();
    			i_new_index=p_str_to_packet(p,i_new_index,entry.getKey());
    			i_new_index=entry.getValue().to_packet(p,i_new_index);
    		}
    	}
    	else
    		i_new_index=p_int_to_packet(p,i_new_index,0);
    	
    	return i_new_index;
    }
    /**
     * Same layout as p_msm_to_packet for SIMsgBasic values; get_map_sm_from_packet reads it back.
     */
    public static int p_map_sm_to_packet(byte[]p,
    		int index,Map<String,SIMsgBasic> map_si){
    	int i_new_index=index;
    	if(map_si!=null){
    		i_new_index=p_int_to_packet(p,i_new_index,map_si.size());
    		Iterator<Entry<String, SIMsgBasic>> iter = map_si.entrySet().iterator();
            while (iter.hasNext())
            {
                Entry<String, SIMsgBasic> entry =iter.next();
    			i_new_index=p_str_to_packet(p,i_new_index,entry.getKey());
    			i_new_index=entry.getValue().to_packet(p,i_new_index);
    		}
    	}
    	else
    		i_new_index=p_int_to_packet(p,i_new_index,0);
    	
    	return i_new_index;
    }

    /**
     * Writes a count and then each element's to_packet output in list order, with null written as
     * count 0; get_vsm_from_packet reads it back.
     */
    public static int p_vsm_to_packet(byte[]p,
    		int index,List<SIMsgMiddle> vsb){
    	int i_new_index=index;
    	if(vsb!=null){
    		i_new_index=p_int_to_packet(p,i_new_index,vsb.size());
    		for(int i=0;i<vsb.size();i++){
    			i_new_index=vsb.get(i).to_packet(p,i_new_index);
    		}
    	}
    	else
    		i_new_index=p_int_to_packet(p,i_new_index,0);
    	
    	return i_new_index;
    }
    /**
     * As p_vsm_to_packet, for SIMsgBasic elements read back by get_vsb_from_packet.
     */
    public static int p_vsb_to_packet(byte[]p,
    		int index,List<SIMsgBasic> vsb){
    	int i_new_index=index;
    	if(vsb!=null){
    		i_new_index=p_int_to_packet(p,i_new_index,vsb.size());
    		for(int i=0;i<vsb.size();i++){
    			i_new_index=vsb.get(i).to_packet(p,i_new_index);
    		}
    	}
    	else
    		i_new_index=p_int_to_packet(p,i_new_index,0);
    	
    	return i_new_index;
    }
    /**
     * Writes a count and each string encoded by p_str_to_packet; a null list gives count 0 and a
     * null element is written as an empty string.
     */
    public static int p_vtstr_to_packet(byte[]p,
            int index, List<String> vt_str)
    {
    	int i_new_index = index;
    	if (vt_str != null)
    	{
    		i_new_index = p_int_to_packet(p, i_new_index, vt_str.size());
    		for (int i = 0; i < vt_str.size(); i++)
    		{
    			i_new_index = p_str_to_packet(p, i_new_index, vt_str.get(i));
    		}
    	}
    	else
    		i_new_index = p_int_to_packet(p, i_new_index, 0);
    	return i_new_index;
    }
    /**
     * Writes a count and then each long as 8 big-endian bytes; get_vi_from_packet reads it back.
     */
    public static int p_vi_to_packet(byte[]p,
    		int index,List<Long> vi){
    	int i_new_index=index;
    	if(vi!=null){
    		i_new_index=p_int_to_packet(p,i_new_index,vi.size());
    		for(int i=0;i<vi.size();i++){
    			// The Long is unboxed here, so a null element throws NullPointerException after
    			// the count has already been written.
    			i_new_index=p_int64_to_packet(p,i_new_index,vi.get(i));
    		}
    	}
    	else
    		i_new_index=p_int_to_packet(p,i_new_index,0);
    	
    	return i_new_index;
    }
    /**
     * Writes a count and each key and value as encoded strings, in the map's iteration order; null
     * keys and values become empty strings on the wire.
     */
    public static int p_map_ss_to_packet(byte[]p,
            int index, Map<String,String> map_ss)
    {
    	int i_new_index = index;
    	if (map_ss != null)
    	{
    		i_new_index = p_int_to_packet(p, i_new_index, map_ss.size());
    		Iterator<Entry<String, String>> iter = map_ss.entrySet().iterator();
            while (iter.hasNext())
            {
                Entry<String, String> entry =iter.next();
    			i_new_index = p_str_to_packet(p, i_new_index, entry.getKey());
    			i_new_index = p_str_to_packet(p, i_new_index, entry.getValue());
    		}
    	}
    	else
    		i_new_index = p_int_to_packet(p, i_new_index, 0);
    	return i_new_index;
    }
    /**
     * Writes a count and per entry an encoded key followed by the value as 8 big-endian bytes.
     */
    public static int p_map_si_to_packet(byte[]p,
    		int index,Map<String,Long> map_si){
    	int i_new_index=index;
    	if(map_si!=null){
    		i_new_index=p_int_to_packet(p,i_new_index,map_si.size());
    		Iterator<Entry<String, Long>> iter = map_si.entrySet().iterator();
            while (iter.hasNext())
            {
                Entry<String, Long> entry =iter.next();
    			i_new_index=p_str_to_packet(p,i_new_index,entry.getKey());
    			// Unboxing the value means a null value throws NullPointerException partway
    			// through the write.
    			i_new_index=p_int64_to_packet(p,i_new_index,entry.getValue());
    		}
    	}
    	else
    		i_new_index=p_int_to_packet(p,i_new_index,0);
    	
    	return i_new_index;
    }

    
    
    
}
