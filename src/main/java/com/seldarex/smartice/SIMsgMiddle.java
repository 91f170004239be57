/*
 * A composite message that holds one SIMsgBasic, a list of them and a string-keyed map of them,
 * and turns all three into bytes and back. to_packet and make_by_packet handle the parts in the
 * same order: m1, then the list, then the map. get_total_packet_len sizes the buffer that
 * to_packet fills. The make_rand methods fill random content for round-trip tests.
 */
package com.seldarex.smartice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class SIMsgMiddle
{
	public SIMsgMiddle()
	{
		// Only m1 is created here; vt_m1 and map_m1 stay null until make_rand, make_rand_small or
		// make_by_packet assigns them.
		m1 = new SIMsgBasic();
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		SIMsgMiddle other = (SIMsgMiddle) obj;
		if (!SIPublicUtil.is_equal(other.m1, m1))
			return false;
		if (!SIPublicUtil.is_equal_vt(other.vt_m1, vt_m1))
			return false;
		if (!SIPublicUtil.is_equal_map(other.map_m1, map_m1))
			return false;
		return true;
	}
	public SIMsgBasic m1;
	public List<SIMsgBasic> vt_m1;
	public Map<String, SIMsgBasic> map_m1;
	public void make_rand()
	{
		m1=new SIMsgBasic();
		m1.make_rand();
		// Math.random() is in [0,1), so the truncated product is 0 to 4; for example 0.99*5=4.95
		// gives 4 elements.
		int i_len=(int)(Math.random()*5);
		vt_m1=new ArrayList<SIMsgBasic>();
		for(int i=0;i<i_len;i++){
			SIMsgBasic m=new SIMsgBasic();
			m.make_rand();
			vt_m1.add(m);
		}
		i_len=(int)(Math.random()*5);
		map_m1=new HashMap<String,SIMsgBasic>();
		for(int i=0;i<i_len;i++){
			// Keys are random, so a repeated key replaces the earlier entry and the map can end up
			// with fewer than i_len entries.
			String strk=SIPublicUtil.make_rand_str();
			SIMsgBasic m=new SIMsgBasic();
			m.make_rand();
			map_m1.put(strk, m);
		}
	}
	public void make_rand_small()
	{
		m1=new SIMsgBasic();
		m1.make_rand_small();
		// The small variant always puts exactly one element in the list and one in the map.
		int i_len=1;
		vt_m1=new ArrayList<SIMsgBasic>();
		for(int i=0;i<i_len;i++){
			SIMsgBasic m=new SIMsgBasic();
			m.make_rand_small();
			vt_m1.add(m);
		}
		i_len=1;
		map_m1=new HashMap<String,SIMsgBasic>();
		for(int i=0;i<i_len;i++){
			String strk=SIPublicUtil.make_rand_str();
			SIMsgBasic m=new SIMsgBasic();
			m.make_rand_small();
			map_m1.put(strk, m);
		}
	}
	/**
	 * Writes from index onward and returns the index just past the last byte written; p_packet_out
	 * must hold at least get_total_packet_len() bytes from index.
	 */
	int to_packet(byte[] p_packet_out,int index)
	{
		int i_new_index=index;
		i_new_index=m1.to_packet(p_packet_out,i_new_index);
		i_new_index = SIPublicUtil.p_vsb_to_packet(p_packet_out, i_new_index, vt_m1);
		i_new_index = SIPublicUtil.p_map_sm_to_packet(p_packet_out, i_new_index, map_m1);
		return i_new_index;
	}
	/**
	 * Replaces all three fields with new objects and reads them in the order to_packet wrote them;
	 * the returned index is where the next field begins.
	 */
	int make_by_packet(byte[] p,int index)
	{
		m1=new SIMsgBasic();
		int i_new_index=index;
		i_new_index=m1.make_by_packet(p, i_new_index);
		vt_m1=new ArrayList<SIMsgBasic>();
		i_new_index = SIPublicUtil.get_vsb_from_packet(p, i_new_index, vt_m1);
		map_m1=new HashMap<String,SIMsgBasic>();
		i_new_index = SIPublicUtil.get_map_sm_from_packet(p, i_new_index,map_m1);
		return i_new_index;
	}
	int get_total_packet_len()
	{
		int i_len=0;
		i_len+=m1.get_total_packet_len();
		i_len+=SIPublicUtil.get_len_from_vtSIMsgBasic(vt_m1);
		i_len+=SIPublicUtil.get_len_from_map_HString__SIMsgBasic(map_m1);
		return i_len;
	}
	/**
	 * Runs 10000 random SIMsg1 round trips through a buffer of exactly the computed length, then
	 * prints the total and the count that compared equal.
	 */
	public static void test1(){
		int i_total=10000;
		int i_ok_count=0;
		for(int i=0;i<i_total;i++){
			SIMsg1 mb=new SIMsg1();
			mb.make_rand();
			int i_len=mb.get_total_packet_len();
			byte[] p = new byte[i_len];
			mb.to_packet(p,0);
			SIMsg1 mb2=new SIMsg1();
			mb2.make_by_packet(p,0);
			if(mb.equals(mb2))i_ok_count++;
		}
		System.out.println(i_total);
		System.out.println(i_ok_count);
	}
	
	/**
	 * Null or empty parts are left out; list items end in three spaces, and map entries come out
	 * in HashMap iteration order.
	 */
	String get_str(){
		String str_ret="";
		
		if(m1!=null){
			str_ret+="SIMsg1.m.m1:"+m1.get_str()+",";
		}
		
		int i_size=0;
		if(vt_m1!=null)i_size=vt_m1.size();
		if(i_size>0){
			str_ret+="SIMsg1.m.vt_m1:";
			for(int i=0;i!=vt_m1.size();i++){
				SIMsgBasic m=vt_m1.get(i);
				str_ret+=m.get_str()+"   ";
			}
		}

		i_size=0;
		if(map_m1!=null)i_size=map_m1.size();
		if(i_size>0){
			str_ret+=",SIMsg1.m.map_m1:";
			Iterator<Map.Entry<String, SIMsgBasic>> iter = map_m1.entrySet().iterator();
			while (iter.hasNext()) {
			    Map.Entry<String, SIMsgBasic> entry = iter.next();
			    String key = entry.getKey();
			    SIMsgBasic value = entry.getValue();
			    str_ret+="key:"+key+" value:"+value.get_str()+"   ";
			}			
		}
		
		return str_ret;
	}	

	public static void main(String[] args)
	{
		test1();
	}

}
