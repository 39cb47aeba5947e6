/*
 * Runs download tasks one at a time on a single-thread executor and relays their status to
 * registered listeners through a Handler. Tasks are keyed by URL in a concurrent map. addTask
 * gives each new task the shared Handler, posts a start message and queues the task. The Handler
 * reads msg.obj as the URL, or for progress as url;speed;percent. It fans each message out to
 * every listener and, on error, stop or finish, removes both the listener and the task entry.
 */
package com.calrarex.Util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommonDownloadFactory {

    private static CommonDownloadFactory factory;
    private Map<String, CommonDownloadTask> tasks;
    private List<DownloadListener> listeners = Collections.synchronizedList(new ArrayList<DownloadListener>());
    private ThreadPoolExecutor executor;
    private CommonDownloadFactory(){
        tasks = new ConcurrentHashMap<String, CommonDownloadTask>(0);
        // One core thread, one maximum and an unbounded queue make tasks run strictly in
        // submission order. Waiting tasks stay in the queue, where removeQueryTask and
        // removeAllTask can still take them out.
        executor = new ThreadPoolExecutor(1,1,0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    }
    /**
     * Built with the no-argument constructor, so it binds to the Looper of the thread that first
     * calls get, and every listener callback runs on that thread.
     */
    private Handler mHandler = new Handler(){
        public void handleMessage(Message msg){
            super.handleMessage(msg);
            synchronized(listeners){
                if(listeners.size()==0){
                    return;
                }
                Iterator<DownloadListener> iterator = listeners.iterator();
                while(iterator.hasNext()){
                    String key = msg.obj.toString();
                    DownloadListener l = iterator.next();
                    if(msg.what==CommonDownloadTask.STATUS_START){
                        l.onStart(msg.obj.toString());
                    }else if(msg.what==CommonDownloadTask.STATUS_ERROR){
                        // For error, stop and finish, each listener is removed through the
                        // iterator, which is the only removal allowed while iterating. Each
                        // listener gets the callback once and is then dropped.
                        iterator.remove();
                        l.onError(key);
                        // Runs once per listener; later calls find the key already gone and change
                        // nothing.
                        removeTask(key);
                    }else if(msg.what==CommonDownloadTask.STATUS_STOP){
                        iterator.remove();
                        l.onStop(key);
                        removeTask(key);
                    }else if(msg.what==CommonDownloadTask.STATUS_FINISH){
                        iterator.remove();
                        l.onFinish(msg.obj.toString());
                        removeTask(key);
                    }else if(msg.what==CommonDownloadTask.STATUS_PROGRESS){
                        try{
                            // 进度消息格式: url;speed;percent
                            String t[] = msg.obj.toString().split(";");
                            String url = t[0];
                            // Example: obj "u;120KB/s;45" gives url u, speed 120KB/s and percent
                            // 45. A message without three fields only logs a stack trace for that
                            // listener.
                            int percent = Integer.parseInt(t[2]);
                            String speed = t[1];
                            l.onProgress(url, percent, speed);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    };
    public static CommonDownloadFactory get(){
        if(factory==null)factory = new CommonDownloadFactory();
        return factory;
    }
    public String addTask(CommonDownloadTask task){
        String ret = "";
        // Returns the task's URL whenever it is non-empty, even when a task with that URL exists
        // and this one is dropped. A null task or empty URL returns an empty string.
        if(task!=null&&task.getUrl()!=null&&!task.getUrl().equals("")){
            ret = task.getUrl();
            if(tasks.get(task.getUrl())==null){
                task.setHandler(mHandler);
                Message msg = Message.obtain();
                msg.obj = ret;
                msg.what = CommonDownloadTask.STATUS_START;
                // The start message is queued before the task runs, so a listener added right
                // after addTask on the Handler's thread still receives onStart.
                mHandler.sendMessage(msg);
                executor.execute(task);
                synchronized(tasks){
                    tasks.put(ret, task);
                }
            }
        }
        return ret;
    }

    public void removeAllTask(){
        for(String key : tasks.keySet()){
            // executor.remove only takes out tasks still waiting in the queue; a running task
            // keeps running while its map entry is dropped.
            executor.remove(tasks.get(key));
            tasks.remove(key);
        }
    }
    public void removeQueryTask(String key){
        executor.remove(tasks.get(key));
    }
    public void removeTask(String key){
        synchronized(tasks){
            tasks.remove(key);
        }
    }
    public void clearTaskList(){
        tasks.clear();
    }
    /**
     * stop interrupts running work with shutdownNow, waits only one millisecond, then nulls
     * executor and tasks, so afterwards the singleton can no longer queue or look up tasks.
     */
    public synchronized void stop(){
        try{
            executor.shutdownNow();
            executor.awaitTermination(1, TimeUnit.MILLISECONDS);
        }catch(InterruptedException e){
            e.printStackTrace();
        }finally{
            executor = null;
            tasks.clear();
            tasks = null;
        }
    }
    public void cancelTask(String key){
        CommonDownloadTask t = tasks.get(key);
        // A URL with no task is ignored.
        if(t!=null)t.cancel();
    }
    public void purgeCancelTask(){
        executor.purge();
        executor.getQueue();
    }
    public void setListener(DownloadListener listener){
        synchronized(listeners){
            // Adding the same listener twice registers it twice; removeListener removes every
            // copy.
            listeners.add(listener);
        }
    }
    public void removeListener(DownloadListener listener){
        synchronized(listeners){
            Iterator<DownloadListener> it = listeners.iterator();
            while(it.hasNext()){
                // Compares by identity, so a listener that was never added removes nothing.
                if(listener==it.next()){
                    it.remove();
                }
            }
        }
    }
    public interface DownloadListener {
        void onStart(String url);
        void onWait(String url);
        void onProgress(String url, int progress, String speed);
        void onFinish(String url);
        void onError(String url);
        void onStop(String url);
    }
}
