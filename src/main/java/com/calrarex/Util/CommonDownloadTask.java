/*
 * Downloads one file over HTTP on a background thread, resumes from the length of any partial file
 * with a Range request, then unzips the result into the download directory. run() first opens a
 * probe connection to check the status code, Content-Type and Content-Length against expectSize.
 * It then opens a second connection whose stream readData() copies into a RandomAccessFile.
 * Results reach the caller as Handler messages built by sendMsg(), so setHandler() must be called
 * before the task runs. cancel() only sets a flag that run() and readData() poll, and close()
 * releases the streams and connections that these methods share as fields.
 */
package com.calrarex.Util;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommonDownloadTask implements Runnable {
	
	public static final int STATUS_FINISH=1;  //下载完成
	public static final int STATUS_START=2;   //开始下载
	public static final int STATUS_STOP=3;  //停止下载
	public static final int STATUS_ERROR=4;  //下载错误
	public static final int STATUS_PROGRESS=5;  //下载进度
	
	private String url; //下载路径
	private String fileName; //文件名称
	private String downloadPath; //文件存放路径
	private Handler handler;
	/**
	 * Size the caller expects. A value of 0 skips the length check in run(); otherwise the probe's
	 * Content-Length must equal it, or the attempt counts as failed.
	 */
	private long expectSize;
	/**
	 * Bytes written to the file so far. It starts at the resume offset and grows in readData(),
	 * where it feeds both the speed and the percent figures.
	 */
	private long curSize;
	/**
	 * Set by cancel() from another thread. The AtomicBoolean makes the change visible to the
	 * download thread, which checks it before connecting and after each buffer read.
	 */
	private AtomicBoolean stopFlag=new AtomicBoolean(false);
	private HttpURLConnection connection;
	private File file;

    /**
     * Latest formatted values, which sendMsg() packs into a STATUS_PROGRESS message.
     */
    String speed;
    String percent;

    // 尝试下载的次数
    int tryCount = 3;

    private RandomAccessFile out=null;
    private InputStream in=null;
    /**
     * Content-Length from the probe connection. A file length is never -1, so the completion check
     * in run()'s finally block cannot match before a response has been read.
     */
    private long actualSize = -1; // 未连接前大小未知

    File fileZip = new File(Environment.getExternalStorageDirectory(),"/PaPaGame/" + "FireEmblemU"+".zip");
    private HttpURLConnection downloadConnection;

    /**
     * 构造函数
     * @param url 下载地址
     * @param fileName 文件名称
     * @param downloadPath 文件存放路径
     * @param expectSize 期望文件大小
     */
    public CommonDownloadTask(String url, String fileName, String downloadPath, long expectSize) {
        this.url = url;
        this.fileName = fileName;
        this.downloadPath = downloadPath;
        this.expectSize = expectSize;
    }

    /**
     * 读取数据
     * @throws java.io.IOException
     */
    private void readData() throws IOException{
        // Copies in to out 4096 bytes at a time, so run() must open both and seek out to curSize
        // first.
        byte[] buffer=new byte[4096];
        int readSize=0;
        long lastTime=System.currentTimeMillis();
        long curTime=lastTime;
        long lastSize=curSize;
        long gap=0;
        
        while ((readSize = in.read(buffer, 0, buffer.length)) > 0) {
            // 停止下载
            if (stopFlag.get()) {
                stop();
            	break;
            }
            out.write(buffer, 0, readSize);
            curSize += readSize;
            
            curTime=System.currentTimeMillis();
            gap=curTime-lastTime;
            // 每隔0.2s更新一次下载速度
            if(gap > 200){
               speed = UtilsMy.FormatFileSizeForSpeed((curSize - lastSize) * 1000 / gap);
               percent = (curSize*100/actualSize) + "";
               sendMsg(STATUS_PROGRESS);
               lastTime=curTime;
               lastSize=curSize;
            }
        }
        // 连接在文件下载完成前断开
        if (!stopFlag.get() && curSize < actualSize) {
            throw new IOException("stream ended at " + curSize + " of " + actualSize);
        }
    }

    /**
     * 暂停下载
     */
    private void stop(){
        // Resources are released before STOP is reported, so the receiver sees the stop only after
        // the file is closed.
        close();
        sendMsg(STATUS_STOP);
    }

    /**
     * 数据下载线程
     */
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_LOWEST);
        
        // 创建目标文件
        file = new File(downloadPath + fileName);
        if (!file.exists()) {
	        try {
	            file.createNewFile();
	        } catch (IOException e) {
	            e.printStackTrace();
	            // 下载错误（创建文件异常）
	            sendMsg(STATUS_ERROR);
	            return;
	        }
        }
        if (stopFlag.get()) {
            stop(); 
            return;
        }

        // Each pass is one attempt. The finally block runs after every pass, including continue
        // and return, and a file whose length equals actualSize is unzipped there, which ends the
        // method.
        while (tryCount>0) {
            // 连接服务器并进行下载
        	long startPos=0;
        	// An existing file's length is the resume offset; for example, 300000 bytes on disk
        	// produce Range bytes=300000-.
        	if(file.exists()){
        		startPos=file.length();
        	}
            try {
                URL fileUrl = new URL(url);
                connection= (HttpURLConnection) fileUrl.openConnection();
                connection.setConnectTimeout(3*1000);
                connection.setReadTimeout(3*1000); 
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setRequestMethod("GET");
                // 服务器响应代码错误
                if (connection.getResponseCode() != 200) {
                    connection.disconnect();
                    tryCount--;
                    if (tryCount==0){
                        sendMsg(STATUS_ERROR);
                    }
                    continue;
                }
                String contentType = connection.getHeaderField("Content-Type");
                contentType = contentType.toLowerCase();
                // 验证内容类型
                if (!contentType.equals("application/octet-stream") && !contentType.equals("application/vnd.android.package-archive")
                		&& !contentType.equals("application/zip")) {
                    if(expectSize != connection.getContentLength()){
                        // 内容类型错误
                        connection.disconnect();
                        tryCount--;
                        if (tryCount==0){
                            sendMsg(STATUS_ERROR);
                        }
                        continue;
                    }
                }
                // 验证文件长度
                if (expectSize != 0 && expectSize != connection.getContentLength()){
                    // 文件长度错误
                    connection.disconnect();
                    tryCount--;
                    if (tryCount==0){
                        sendMsg(STATUS_ERROR);
                    }
                    continue;
                }

                actualSize=connection.getContentLength();
                // The file is already complete. The return still passes through finally, which
                // sees file.length() == actualSize, unzips the file and sends FINISH.
                if(startPos==actualSize){
                	// 文件已下载完成，由finally解压
                	close();
                	return;
                }

                // 在后台线程中断开第一个连接
                new Thread(){
                    public void run() {
                        super.run();
                        if (connection!=null){
                            connection.disconnect();
                            connection=null;
                        }
                    }
                }.start();

                // 如果已取消就停止下载
                if (stopFlag.get()) {
                	stop(); 
                    return;
                }

                boolean isResponseOk;
                downloadConnection = (HttpURLConnection) fileUrl.openConnection();
                downloadConnection.setConnectTimeout(3 * 1000);
                downloadConnection.setReadTimeout(3 * 1000);
                downloadConnection.setRequestProperty("Connection",
                        "Keep-Alive");
                downloadConnection.setRequestMethod("GET");
                if (startPos > 0) {
                    downloadConnection.setRequestProperty("Range", "bytes="
                            + startPos + "-");
                }

                int httpCode = downloadConnection.getResponseCode();
                switch (httpCode) {
                    case HttpURLConnection.HTTP_OK:
                    case HttpURLConnection.HTTP_PARTIAL: {
                        String transferEncoding = downloadConnection
                                .getHeaderField("Transfer-Encoding");

                        if (TextUtils.isEmpty(transferEncoding)
                                || !transferEncoding.equalsIgnoreCase("chunked")) {
                        }
                        // A 200 answer to a Range request carries the whole file, so the partial
                        // file is deleted and writing restarts at offset 0.
                        if (httpCode == HttpURLConnection.HTTP_OK && startPos > 0
                                && file.exists()) {
                            UtilsMy.delete(file);
                            startPos = 0;
                        }
                        isResponseOk = true;
                    }
                    break;
                    // Redirects are not followed and count as a failed attempt.
                    case HttpURLConnection.HTTP_MOVED_PERM:
                    case HttpURLConnection.HTTP_MOVED_TEMP:
                    case HttpURLConnection.HTTP_SEE_OTHER:
                        isResponseOk = false;
                        break;
                    default: {
                        isResponseOk = false;
                    }
                    break;
                }

                if(!isResponseOk){
                    new Thread(){
                        public void run() {
                            super.run();
                            if (downloadConnection!=null){
                                downloadConnection.disconnect();
                                downloadConnection=null;
                            }
                        }
                    }.start();
                    tryCount--;
                    if (tryCount==0){
                        sendMsg(STATUS_ERROR);
                    }
                    continue;
                }

                // The content type is checked again on the download response. If it is not one of
                // the listed binary types, the data is accepted only when expectSize equals
                // actualSize.
                contentType = downloadConnection.getHeaderField("Content-Type");
                contentType = contentType.toLowerCase();

                // 验证内容类型
                if (contentType.equals("application/octet-stream") || contentType.equals("application/vnd.android.package-archive")
                        || contentType.equals("application/zip"))  {
                    // 创建RandomAccessFile
                    out = new RandomAccessFile(file, "rw");
                    // 移动文件指针至断点续传起始位置
                    out.seek(startPos);
                    curSize = startPos;
                    // 读取数据
                    in = new BufferedInputStream(downloadConnection.getInputStream());
                    // readData() returns either on completion or on stop. This return then runs
                    // finally, which unzips only if the file length equals actualSize.
                    readData();
                    return;
                }
                if (expectSize == actualSize) {
                    // 创建RandomAccessFile
                    out = new RandomAccessFile(file, "rw");
                    // 移动文件指针至断点续传起始位置
                    out.seek(startPos);
                    curSize = startPos;
                    // 读取数据
                    in = new BufferedInputStream(downloadConnection.getInputStream());
                    readData();
                    return;
                }
                downloadConnection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
                close();
                tryCount--;
                if (tryCount==0){
                    sendMsg(STATUS_ERROR);
                }
            }finally {
                // 完成。解压并关闭资源
                if (file.length() == actualSize) {
                    try {
                        if(Xzip.upZipFile(file,downloadPath))
                            sendMsg(STATUS_FINISH);
                        else{
                            sendMsg(STATUS_ERROR);
                        }
                    } catch (Exception e1) {
                        sendMsg(STATUS_ERROR);
                    }
                    close();
                    return;
                }
            }
        }
    }

    /**
     * 关闭资源
     */
    private void close(){
    	// Each resource is closed in its own try, so one failure does not skip the rest. Only
    	// downloadConnection is reset to null here.
    	try {
			if(connection!=null){
				connection.disconnect();
			}	
		} catch (Exception e) {
		}

    	try {
		    if(in!=null){
		    	in.close();
		    }
		} catch (Exception e) {
		    e.printStackTrace();
		}
    	// 保证最终关闭RandomAccessFile		
    	if(out!=null){
    		try {
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
	    }
    	try {
            if (downloadConnection!=null){
                downloadConnection.disconnect();
                downloadConnection=null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public long getExpectSize() {
        return expectSize;
    }

    public void setExpectSize(long expectSize) {
        this.expectSize = expectSize;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * 取消下载
     */
    public void cancel(){
        // Only the flag changes; the download stops at the next check, which in readData() comes
        // after the next read returns.
        stopFlag.set(true);
    }

    /**
     * 发送更新进度消息
     * @param what
     */
    private void sendMsg(int what){
        // Message.obtain() takes a message from the pool instead of allocating a new one.
        Message message = Message.obtain();
        message.what=what;
        if(what == STATUS_PROGRESS){
        	// Progress messages carry "url;speed;percent", while every other status carries the
        	// url alone, so the receiver can tell tasks apart.
        	message.obj=url + ";" + speed  + ";" + percent;
    	}else{
    		message.obj=url;
    	}
        // The handler must be set before the task runs, because it is used here without a null
        // check.
        handler.sendMessage(message);
    }
}
