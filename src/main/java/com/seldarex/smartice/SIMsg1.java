/*
 * A message made of one SIMsgMiddle plus a list and a string-keyed map of them, serialized in that
 * order. get_total_packet_len sums the same three parts that to_packet writes, so a buffer of that
 * size fits the output. make_by_packet reads the parts back in the same order and replaces every
 * field with fresh objects. equals compares the three parts, which lets test1 check that 10000
 * random messages survive a round trip.
 */
package com.seldarex.smartice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SIMsg1 
{
	public List<SIMsgMiddle> vt_m;
	public Map<String,SIMsgMiddle> map_m;
	public SIMsgMiddle m=new SIMsgMiddle();
	@Override
	public boolean equals(Object obj) 
	{
		if(this==obj)
			return true;
		if(obj==null)
			return false;
		 if (getClass() != obj.getClass())
	            return false;
		SIMsg1 other = (SIMsg1) obj; 
		if(!SIPublicUtil.is_equal(other.m , m))
			return false;
		if(!SIPublicUtil.is_equal_vt(other.vt_m , vt_m))
			return false;
		if(!SIPublicUtil.is_equal_map(other.map_m, map_m))
			return false;
		return true;
	}
	
	public void make_rand  ()
	{
		m=new SIMsgMiddle();
		m.make_rand();
		// This gives 0 to 4 elements, since Math.random stays below 1.
		int i_len=(int)(Math.random()*5);
		vt_m=new ArrayList<SIMsgMiddle>();
		for(int i=0;i<i_len;i++)
		{
			// This local m shadows the field, so the loop does not change the field built above.
			SIMsgMiddle m=new SIMsgMiddle();
			m.make_rand();
			vt_m.add(m);
		}
		i_len=(int)(Math.random()*5);
		map_m=new HashMap<String,SIMsgMiddle>();
		for(int i=0;i<i_len;i++)
		{
			String strk=SIPublicUtil.make_rand_str();
			SIMsgMiddle m=new SIMsgMiddle();
			m.make_rand ();
			map_m.put(strk, m);
		}
	}
	public void make_rand_small()
	{
		m=new SIMsgMiddle();
		m.make_rand_small();
		// The small variant always builds exactly one list element and one map entry.
		int i_len=1;
		vt_m=new ArrayList<SIMsgMiddle>();
		for(int i=0;i<i_len;i++)
		{
			SIMsgMiddle m=new SIMsgMiddle();
			m.make_rand_small();
			vt_m.add(m);
		}
		i_len=1;
		map_m=new HashMap<String,SIMsgMiddle>();
		for(int i=0;i<i_len;i++)
		{
			String strk=SIPublicUtil.make_rand_str();
			SIMsgMiddle m=new SIMsgMiddle();
			m.make_rand_small ();
			map_m.put(strk, m);
		}
	}
	
	//转换为报文
	int to_packet(byte[] p_packet_out,int index)
	{
		// Each helper writes at the given index and returns the index just past what it wrote,
		// which the next helper then uses; the result is the end offset.
		int i_new_index=index;
		i_new_index=m.to_packet (p_packet_out,i_new_index);
		i_new_index=SIPublicUtil.p_vsm_to_packet(p_packet_out, i_new_index, vt_m);
		i_new_index=SIPublicUtil.p_msm_to_packet(p_packet_out, i_new_index, map_m);
		return i_new_index;
	}
	int make_by_packet(byte[] p,int index)
	{
		int i_new_index=index;		
		// Fresh containers are created before each read, so data the object held before is dropped
		// rather than merged.
		m=new SIMsgMiddle();
		i_new_index=m.make_by_packet(p, i_new_index);
		vt_m=new ArrayList<SIMsgMiddle>();
		i_new_index=SIPublicUtil.get_vsm_from_packet(p, i_new_index, vt_m);
		map_m=new HashMap<String,SIMsgMiddle>();
		i_new_index=SIPublicUtil.get_msm_from_packet(p, i_new_index, map_m);
		return i_new_index;
	}	
	//计算打包后的长度
	int get_total_packet_len()
	{
		int i_total=0;
		i_total+=m.get_total_packet_len ();
		i_total+=SIPublicUtil.get_len_from_vtSIMsgMiddle(vt_m);
		i_total+=SIPublicUtil.get_len_from_map_HString__SIMsgMiddle(map_m);
		return i_total;
	}
	public String get_str()
	{
		
		String str_ret="";
		
		// Parts that are null or empty are left out of the text.
		if(m!=null)
		{
			str_ret=str_ret+" SIMsg1.m:"+m.get_str ();
		}
		int i_size=0;
		if(vt_m!=null) i_size=vt_m.size();
		if(i_size>0)
		{
			str_ret=str_ret+"SIMsg1.vt_m:";
			for(int i=0;i!=vt_m.size();i++)
			{
				SIMsgMiddle m1=vt_m.get(i);
				str_ret=str_ret+m1.get_str ()+"   ";
			}
		}
		i_size=0;
		if(map_m!=null) i_size=map_m.size();
		if(i_size>0)
		{
			str_ret=str_ret+",SIMsg1.map_m:";
			Iterator<Map.Entry<String, SIMsgMiddle>> iter = map_m.entrySet().iterator();
			while (iter.hasNext()) 
			{
			    Map.Entry<String, SIMsgMiddle> entry = iter.next();
			    String key = entry.getKey();
			    SIMsgMiddle value = entry.getValue();
			    str_ret=str_ret+"key:"+key+" value:"+value.get_str ()+"   ";
			}
		}
		return str_ret;
	}
	public static void test1()
	{
		int i_total=10000;
		int i_ok_count=0;
		for(int i=0;i<i_total;i++)
		{
			SIMsg1 mb=new SIMsg1();
			mb.make_rand();			
			int i_len=mb.get_total_packet_len();
			byte[] p=new byte[i_len];
			//to_packet
			mb.to_packet(p, 0);
			SIMsg1 mb2=new SIMsg1();
			//make_by_packet
			mb2.make_by_packet(p, 0);
			//比较结果
			if(mb.equals(mb2))
			{
				i_ok_count++;
			}
		}
		// The second printed number equals the first only if every round trip compared equal.
		System.out.println(i_total);
		System.out.println(i_ok_count );
	}
	
	public static void main(String args[])
	{
		SIMsg1.test1 ();		
	}
}
