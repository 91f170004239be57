/*
 * Connection settings: the port defaults to 20000 and the internal heartbeat to on, while the app
 * id and server address start null.
 */
package com.seldarex.smartice;

public class SITCUserParam {
	public String mstr_app_id;
        //校验识别码
        public String mstr_server_ip;
        //服务器IP地址或者域名
	public int mi_server_port;
        //服务器端口
	public boolean mb_use_internal_heartbeat;
        //是否使用内部心跳功能
        public SITCUserParam(){
            mi_server_port=20000;
            mb_use_internal_heartbeat=true;
        }
}
