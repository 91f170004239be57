/*
 * Flat message record of six strings, five longs, a byte array, two lists and two maps, with a
 * binary encoding. to_packet writes the fields in a fixed order through SIPublicUtil helpers, and
 * make_by_packet reads them back in that same order. get_total_packet_len predicts the encoded
 * size, so callers can allocate the buffer first. Changing the field order or adding a field means
 * changing all three methods together. make_rand fills random values, and test1 round-trips 10000
 * of them and counts how many compare equal.
 */
package com.seldarex.smartice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SIMsgBasic 
{
	public String str_name;
	public String str1;
	public String str2;
	public String str3;
	public String str4;
	public String str5;
	public long i1;
	public long i2;
	public long i3;
	public long i4;
	public long i5;
	public byte[] puc_bin;
	public List<String> vs;//字符串数组
	public List<Long> vi;//数字数组
	public Map<String,String> ms;//字符串-字符串:对照关系数组
	public Map<String,Long> mi;//字符串-数字:对照关系数组		
	@Override
	public boolean equals(Object obj) 
	{
		if(this==obj)
			return true;
		if(obj==null)
			return false;
		if (getClass() != obj.getClass())
           return false;
		SIMsgBasic other = (SIMsgBasic) obj;		
		if(!SIPublicUtil.is_equal_str(other.str_name , str_name))
			return false;
		if(!SIPublicUtil.is_equal_str(other.str1 , str1))
			return false;
		if(!SIPublicUtil.is_equal_str(other.str2 , str2))
			return false;
		if(!SIPublicUtil.is_equal_str(other.str3 , str3))
			return false;
		if(!SIPublicUtil.is_equal_str(other.str4 , str4))
			return false;
		if(!SIPublicUtil.is_equal_str(other.str5 , str5))
			return false;
		if(other.i1 != i1)
			return false;
		if(other.i2 != i2)
			return false;
		if(other.i3 != i3)
			return false;
		if(other.i4 != i4)
			return false;
		if(other.i5 != i5)
			return false;
		// Two null arrays count as equal, and a null array never equals a non-null one. Non-null
		// arrays must match in length and in every byte.
		if(other.puc_bin!=null)
		{
			if(puc_bin ==null)
				return false;
			if(other.puc_bin.length!=puc_bin.length)
				return false;
			for(int i=0;i<other.puc_bin.length;i++)
			{
				if(other.puc_bin[i]!=puc_bin[i])
				return false;
			}
		}
		else
		{
			if(puc_bin !=null)
				return false;
		}
		if(!SIPublicUtil.is_equal_vt(other.vs , vs))
			return false;
		if(!SIPublicUtil.is_equal_vt(other.vi , vi))
			return false;
		if(!SIPublicUtil.is_equal_map(other.ms, ms))
			return false;
		if(!SIPublicUtil.is_equal_map(other.mi, mi))
			return false;
		return true;
	}
	public int get_total_packet_len()
	{
		int i_total=0;
		i_total+=SIPublicUtil.get_len_from_HString(str_name);
		i_total+=SIPublicUtil.get_len_from_HString(str1);
		i_total+=SIPublicUtil.get_len_from_HString(str2);
		i_total+=SIPublicUtil.get_len_from_HString(str3);
		i_total+=SIPublicUtil.get_len_from_HString(str4);
		i_total+=SIPublicUtil.get_len_from_HString(str5);
		// Each of the five longs takes a fixed 8 bytes.
		i_total+=8*5;
		// The byte array costs a 4-byte length field even when null; a 10-byte array adds 4+10=14.
		if(puc_bin==null)
		{
			i_total+=4;
		}
		else 
		{
			i_total+=4;
			i_total+=puc_bin.length;;
		}
		i_total+=SIPublicUtil.get_len_from_vtHString(vs);
		// Likewise vi adds a 4-byte count plus 8 bytes per number, so three numbers add 4+24=28.
		if(vi==null)
		{
			i_total+=4;
		}
		else
		{
			i_total+=4;
			i_total+=vi.size()*8;
		}
		i_total+=SIPublicUtil.get_len_from_map_HString (ms);
		i_total+=SIPublicUtil.get_len_from_map_HString__int64 (mi);
		return i_total;
	}	
	/**
	 * Reads the fields in exactly the order to_packet writes them and returns the index just past
	 * the last one. Each helper takes the current index and returns the next.
	 */
	int make_by_packet(byte[] p,int index)
	{
		int i_new_index=index;
		// One StringHolder is reused, so each field must be copied out before the next read
		// overwrites value.
		StringHolder str_tmp=new StringHolder();
		i_new_index=SIPublicUtil.get_str_from_packet(p, i_new_index,str_tmp);
		str_name=str_tmp.value;
		i_new_index=SIPublicUtil.get_str_from_packet(p, i_new_index,str_tmp);
		str1=str_tmp.value;
		i_new_index=SIPublicUtil.get_str_from_packet(p, i_new_index,str_tmp);
		str2=str_tmp.value;
		i_new_index=SIPublicUtil.get_str_from_packet(p, i_new_index,str_tmp);
		str3=str_tmp.value;
		i_new_index=SIPublicUtil.get_str_from_packet(p, i_new_index,str_tmp);
		str4=str_tmp.value;
		i_new_index=SIPublicUtil.get_str_from_packet(p, i_new_index,str_tmp);
		str5=str_tmp.value;
		LongHolder l_tmp=new LongHolder(0L);
		i_new_index=SIPublicUtil.get_int64_from_packet(p, i_new_index,l_tmp);
		i1=l_tmp .value;
		i_new_index=SIPublicUtil.get_int64_from_packet(p, i_new_index,l_tmp);
		i2=l_tmp .value;
		i_new_index=SIPublicUtil.get_int64_from_packet(p, i_new_index,l_tmp);
		i3=l_tmp .value;
		i_new_index=SIPublicUtil.get_int64_from_packet(p, i_new_index,l_tmp);
		i4=l_tmp .value;
		i_new_index=SIPublicUtil.get_int64_from_packet(p, i_new_index,l_tmp);
		i5=l_tmp .value;		
		// get_bin_from_packet returns only the array, not a new index, so the index is advanced
		// here by the 4-byte length field plus the array length.
		puc_bin=SIPublicUtil.get_bin_from_packet(p, i_new_index);
		i_new_index+=4;
		if(puc_bin!=null)
		{
			i_new_index+=puc_bin.length;
		}		
		// Collections are replaced rather than appended to, so a reused object holds only what
		// this packet carries.
		vs= new ArrayList<String>() ;
		i_new_index=SIPublicUtil.get_vtstr_from_packet(p, i_new_index,vs);
		vi= new ArrayList<Long>() ;
		i_new_index=SIPublicUtil.get_vi_from_packet(p, i_new_index,vi);
		ms=new HashMap<String,String>();			
		i_new_index=SIPublicUtil.get_map_ss_from_packet (p, i_new_index, ms);
		mi=new HashMap<String,Long>();	
		i_new_index=SIPublicUtil.get_map_si_from_packet (p, i_new_index, mi);
		return i_new_index;		
	}
	//序列化到报文
	int to_packet(byte[] p_packet_out,int index)
	{
		// The order here is the wire format; make_by_packet and get_total_packet_len must follow
		// it field for field.
		int i_new_index=index;		
		i_new_index=SIPublicUtil.p_str_to_packet(p_packet_out, i_new_index, str_name);
		i_new_index=SIPublicUtil.p_str_to_packet(p_packet_out, i_new_index, str1);
		i_new_index=SIPublicUtil.p_str_to_packet(p_packet_out, i_new_index, str2);
		i_new_index=SIPublicUtil.p_str_to_packet(p_packet_out, i_new_index, str3);
		i_new_index=SIPublicUtil.p_str_to_packet(p_packet_out, i_new_index, str4);
		i_new_index=SIPublicUtil.p_str_to_packet(p_packet_out, i_new_index, str5);
		i_new_index=SIPublicUtil.p_int64_to_packet(p_packet_out, i_new_index, i1);
		i_new_index=SIPublicUtil.p_int64_to_packet(p_packet_out, i_new_index, i2);
		i_new_index=SIPublicUtil.p_int64_to_packet(p_packet_out, i_new_index, i3);
		i_new_index=SIPublicUtil.p_int64_to_packet(p_packet_out, i_new_index, i4);
		i_new_index=SIPublicUtil.p_int64_to_packet(p_packet_out, i_new_index, i5);		
		i_new_index=SIPublicUtil.p_bin_to_packet(p_packet_out, i_new_index, puc_bin);
		i_new_index=SIPublicUtil.p_vtstr_to_packet(p_packet_out, i_new_index, vs);
		i_new_index=SIPublicUtil.p_vi_to_packet(p_packet_out, i_new_index, vi);
		i_new_index=SIPublicUtil.p_map_ss_to_packet(p_packet_out, i_new_index, ms);
		i_new_index=SIPublicUtil.p_map_si_to_packet(p_packet_out, i_new_index, mi);
		return i_new_index;		
	}
	
	public void make_rand_small()
	{
	    // Only str_name and i5 get values. The other strings are set to empty and the remaining
	    // longs to zero, while the byte array and collections keep whatever they held.
	    str_name="示例集团";
	    str1="";
	    str2="";
	    str3="";
	    str4="";
	    str5="";
	    i1=0;
	    i2=0;
	    i3=0;
	    i4=0;
	    i5=42949672960000L;	    
	}
	//随机构造
	public void make_rand  ()
	{
		str_name="示例集团";
		str1=SIPublicUtil.make_rand_str();
		str2=SIPublicUtil.make_rand_str();
		str3=SIPublicUtil.make_rand_str();
		str4=SIPublicUtil.make_rand_str();
		str5=SIPublicUtil.make_rand_str();
		// Each of i1 to i4 lands in 0 to 999999.
		i1=(int)(Math.random()*1000000);
		i2=(int)(Math.random()*1000000);
		i3=(int)(Math.random()*1000000);
		i4=(int)(Math.random()*1000000);
		i5=42949672960000L;
		//随机分配空间给bin_size
		int i_bin_len=(int)(Math.random()*1000);
		if(i_bin_len>0)
		{
			puc_bin=new byte[i_bin_len];
			for(int i=0;i<i_bin_len;i++)
			{
				// Byte values wrap, so index 300 stores (byte)300 = 44.
				puc_bin[i]=(byte)i;
			}
		}
		// List and map sizes are each 0 to 19. A map may end up smaller if random keys repeat,
		// since put replaces an existing key.
		int i_len=(int)(Math.random()*20);
		vs= new ArrayList<String>() ;
		for(int i=0;i<i_len;i++)
		{
			String str=SIPublicUtil.make_rand_str();
			vs.add(str);
		}
		vi= new ArrayList<Long>() ;
		i_len=(int)(Math.random()*20);
		for(int i=0;i<i_len;i++)
		{
			long ll=(long)(Math.random()*4.294967296E13);
			vi.add(ll);
		}
		i_len=(int)(Math.random()*20);
		ms=new HashMap<String,String>();		
		for(int i=0;i<i_len;i++)
		{			
			String strk=SIPublicUtil.make_rand_str();
			String strv=SIPublicUtil.make_rand_str();
			ms.put(strk, strv);
		}
		i_len=(int)(Math.random()*20);
		mi=new HashMap<String,Long>();
		for(int i=0;i<i_len;i++)
		{			
			String strk=SIPublicUtil.make_rand_str();
			long ll=(long)(Math.random()*4.294967296E13);
			mi.put(strk, ll);
		}
	}
	//打印
	String get_str()
	{
		// Only non-empty strings and non-zero longs are printed, each as name:value followed by a
		// space. The byte array, lists and maps are never shown.
		String str_ret="";
		
		if(str_name!=null&&!str_name.equals("")) str_ret=str_ret+"str_name:"+str_name+" ";
		if(str1!=null&&!str1.equals("")) str_ret=str_ret+"str1:"+str1+" ";
		if(str2!=null&&!str2.equals("")) str_ret=str_ret+"str2:"+str2+" ";
		if(str3!=null&&!str3.equals("")) str_ret=str_ret+"str3:"+str3+" ";
		if(str4!=null&&!str4.equals("")) str_ret=str_ret+"str4:"+str4+" ";
		if(str5!=null&&!str5.equals("")) str_ret=str_ret+"str5:"+str5+" ";
		if(i1!=0) str_ret=str_ret+"i1:"+i1+" ";
		if(i2!=0) str_ret=str_ret+"i2:"+i2+" ";
		if(i3!=0) str_ret=str_ret+"i3:"+i3+" ";
		if(i4!=0) str_ret=str_ret+"i4:"+i4+" ";
		if(i5!=0) str_ret=str_ret+"i5:"+i5+" ";
		return str_ret;
	}
	public static void test1()
	{
		int i_total=10000;
		int i_ok_count=0;
		for(int i=0;i<i_total;i++)
		{
			SIMsgBasic mb=new SIMsgBasic();
			mb.make_rand();			
			// The buffer holds exactly the predicted size, so the round trip also checks that
			// to_packet writes no more than get_total_packet_len says.
			int i_len=mb.get_total_packet_len();
			byte[] p=new byte[i_len];
			//to_packet
			mb.to_packet(p, 0);
			SIMsgBasic mb2=new SIMsgBasic();
			//make_by_packet
			mb2.make_by_packet(p, 0);
			//比较结果
			if(mb.equals(mb2))
			{
				i_ok_count++;
			}
		}
		// Prints the attempt count and then the number of round trips that compared equal.
		System.out.println(i_total);
		System.out.println(i_ok_count );
	}
	public static void main(String args[])
	{
	}
}
