package com.renmeno.common;

import java.util.Date;

/**
 * Describes one application or process. Every field is public. Unknown strings stay null, and
 * unknown numbers stay at -1.
 */
public class CTApplication {
	public CTApplication(){
		// Sets the id to INALID_ID (-1). The field default is 0, and equals treats an id of 0 as
		// matching any id.
		m_id=INALID_ID;
	}
	/**
	 * Field-by-field copy. The string fields share references with app, which is harmless because
	 * String is immutable.
	 */
	public CTApplication(CTApplication  app){
		m_name=app.m_name;
		m_exe=app.m_exe;
		m_id=app.m_id;
		m_attr=app.m_attr;
		m_args=app.m_args;
		m_version=app.m_version;
		m_mdUID=app.m_mdUID;
		m_versionCode=app.m_versionCode;
		m_foreground=app.m_foreground;
		m_installTime=app.m_installTime;
		m_lastUpdateTime=app.m_lastUpdateTime;
		m_cpu=app.m_cpu;
		m_memory=app.m_memory;
		
		
	}
	public boolean equals (Object obj){
		boolean result=false;
		if (obj==null ||!(obj instanceof CTApplication) ) result=false;
		else{
			CTApplication app = (CTApplication) obj;
			// an id of 0 matches any id; then the mdUIDs decide
			if (m_id==0 || m_id==app.m_id){
				if (m_mdUID!=null && app.m_mdUID!=null){
					result=m_mdUID.equals(app.m_mdUID);
				}else{
					result=(m_mdUID==app.m_mdUID);
				}
				
			}
		}
		return result;
	}
	/**
	 * Hashes by mdUID when one is set. Without it the hash is 0, since equals lets an id of 0
	 * match any id.
	 */
	public int hashCode(){
		 return m_mdUID!=null?m_mdUID.hashCode():0;
	}
	public static final int INALID_ID=-1;
	
	public String m_name =null;	
	public String m_exe =null;
	public int	  m_id = 0;
	public String m_attr =null;
	public String m_args=null; //command line
	public String m_version =null; 
	public String m_mdUID=null;
	public String m_versionCode=null;
	public boolean m_foreground=false;
	public long m_installTime=-1;
	public long m_lastUpdateTime=-1;
	public int m_cpu =-1;
	public int m_memory =-1;
	
	/**
	 * Builds multi-line text with CRLF line ends. Null fields, unset (-1) times and an id of 0 are
	 * left out.
	 */
	public String toString(){
		StringBuffer sb = new StringBuffer();
		sb.append("CTApplication\r\n");
		if (m_id!=0) sb.append("    id ").append(m_id).append("\r\n");
		if (m_mdUID!=null) sb.append("    mdUID ").append(m_mdUID).append("\r\n");
		if (m_name!=null) sb.append("    name ").append(m_name).append("\r\n");
		if (m_exe!=null) sb.append("    exe ").append(m_exe).append("\r\n");
		if (m_attr!=null) sb.append("    attr ").append(m_attr).append("\r\n");
		if (m_args!=null) sb.append("    args ").append(m_args).append("\r\n");
		if (m_version!=null) sb.append("    version ").append(m_version).append("\r\n");
		if (m_versionCode!=null) sb.append("    version code ").append(m_versionCode).append("\r\n");
		if (m_installTime!=-1) sb.append("    install time ").append(new Date(m_installTime)).append("\r\n");
		if (m_lastUpdateTime!=-1) sb.append("    update time ").append(new Date(m_lastUpdateTime)).append("\r\n");
		
		return sb.toString();
	}
}
