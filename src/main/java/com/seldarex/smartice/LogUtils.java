/*
 * Appends formatted log lines to one file through a shared singleton instance. writeLogStr drops
 * messages above the configured level or when logging is off, then adds a level tag, a timestamp
 * and optionally the caller's thread, file, class, method and line. WriteLogStrReal serializes
 * writes on ev, opening the file lazily. After a failed write it closes the stream, and once the
 * file exceeds logsize it closes and deletes it, so the next call starts a new file.
 */
package com.seldarex.smartice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class LogUtils extends Thread   {

    /**
     * Lower numbers are more severe, and a message passes when its level is at or below
     * i_deafault_log_level.
     */
    public static final int LEL_ERROR= 1;///<Error
    public static final int LEL_WARN= 2;///<warn
    public static final int LEL_DEBUG= 3;///<debug
    static LogUtils Ins = new LogUtils();

    boolean needStop = false;
    boolean moreDetail = false;
    boolean needwriteLog = true;

    /**
     * The default size limit is 30 MB, which is 31457280 bytes.
     */
    long logsize = 1024*1024*30;

    File file = null;
    FileOutputStream fileout = null;
    Object ev=new Object();
    int i_deafault_log_level =LogUtils.LEL_DEBUG;
    String strLogPath = "/home/vendor/viewer/log/";
    String strLogName = "";


    List<String> m_lstLogStr = new ArrayList<>();
    //编写日志的锁
    Object m_lock = new Object();
    public static LogUtils GetIns() {
        return Ins;
    }

    //编写日志
    public  void writeLogStr(int ilogLevel,String str)
    {



        if (!needwriteLog)
            return;
        // With the default level 3 every level passes. If the level were set to 2, a level-3 debug
        // message would be dropped because 2 < 3.
        if (i_deafault_log_level < ilogLevel)
            return;
        String strFrontTag = "";
        if (ilogLevel == LEL_DEBUG)
            strFrontTag = "[LEL_DEBUG]";
        else if (ilogLevel == LEL_WARN)
            strFrontTag = "[LEL_WARN]";
        else if (ilogLevel == LEL_ERROR)
            strFrontTag = "[LEL_ERROR]";

        str = strFrontTag+str;


        String strPosition = "";
        // Entry 1 of a fresh stack trace is the method that called writeLogStr, which is the
        // position reported in detailed mode.
        StackTraceElement[] arr = new Exception().getStackTrace();
        if ( arr.length>=1 ) {
            strPosition =
                    Thread.currentThread().getName()+
                            ":"+arr[1].getFileName()
                            + ":" + arr[1].getClassName() +
                            ":" + arr[1].getMethodName() + "()" +
                            ":" + arr[1].getLineNumber() + "]";
        }

        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String strdate = sDateFormat.format(new Date());
        String logstr = "[" + strdate + "]";
        if (moreDetail){
            logstr += strPosition;
        }
        strPosition += ":";


        logstr += str + "\n";

        WriteLogStrReal(logstr);
    }
    ///<write log
    void WriteLogStrReal(String logstr)
    {
        synchronized (ev) {

            if( strLogName.equals("") )
                strLogName = "smartice.log";

            // getLogFile assigns both file and fileout as a side effect, which is why both are
            // checked again after the call.
            if (file == null || fileout == null) {
                file = getLogFile(strLogPath + strLogName);
            }

            if (file == null || fileout == null)
                return ;

            boolean bExpection=false;
            try {
                fileout.write(logstr.getBytes("UTF-8"));
                fileout.flush();
            } catch (IOException e) {
                e.printStackTrace();
                bExpection=true;
                System.out.println(e.toString());
            }

            // After an exception the file is only closed, so later lines are appended to it. After
            // the size is exceeded it is deleted, so the next write recreates it empty.
            if (bExpection || (file.length() > logsize)) {
                try {
                    fileout.close();
                    if( !bExpection )
                        file.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file = null;
                fileout = null;
            }
        }
    }
    //set needwriteLog
    public void setNeedwriteLog(boolean bneedwriteLog) {
        // Both this setter and setLogsize write to the singleton Ins rather than to this instance.
        Ins.needwriteLog = bneedwriteLog;
    }
    //get log size
    public long getLogsize() {
        return logsize;
    }
    ///< set log size
    public void setLogsize(long logsize) {
        Ins.logsize = logsize;
    }
    ///< set log path
    public void setLogPath(String str)
    {
        strLogPath	= str;
    }
    ///< set log name
    public void setLogName(String str)
    {
        strLogName	= str;
    }
    ///< set more detail when write log
    public void setMoreDetail(boolean b_set)
    {
        moreDetail = b_set;
    }
    ///<open  log file
    public File getLogFile(String strPath) {


        if( strPath.equals("") )
            return null;

            file = new File(strPath);
            if (!file.exists()) {
                try {
                    ///< make sure the parent path exists, then create the file
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("open strPath Error:" + e.toString());
                }
            }
            if (file != null && fileout == null) {
                try {
                    fileout = new FileOutputStream(file, true);
                } catch (IOException e) {
                    e.printStackTrace();
                    System.out.println("open strPath Error:" + e.toString());
                }
            }

        return file;
    }






}
