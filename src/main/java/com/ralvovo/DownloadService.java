/*
 * A bound service that downloads files over HTTP on background threads and reports progress to one
 * registered client through a Messenger. The client sends register, start, stop, update and list
 * requests, and IncomingHandler handles them. Each DownloadTask runs its own worker thread that
 * streams the response body into a file inside the chosen folder, sending progress, finish and
 * failure messages back to the client. A watcher thread started in onCreate polls every 100 ms and
 * calls stopSelf once the client has unregistered and no task is in progress.
 */
package com.ralvovo;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class DownloadService extends Service {
	/**
	 * Status values are kept in DownloadTask.mStatus and reported to the client under the "status"
	 * key.
	 */
	static public final int DOWNLOAD_STATUS_NOT_STARTED = 0;
	static public final int DOWNLOAD_STATUS_IN_PROGRESS = 1;
	static public final int DOWNLOAD_STATUS_FINISHED = 2;
	static public final int DOWNLOAD_STATUS_ERROR = 3;
	static public final int DOWNLOAD_STATUS_STOPPED = 4;
	
	/**
	 * These codes serve both as request types from the client and as notifications sent back to
	 * it, and arg1 carries the task id in both directions.
	 */
	static public final int MSG_REGISTER_CLIENT = 1;
    static public final int MSG_UNREGISTER_CLIENT = 2;
    static public final int MSG_START_DOWNLOAD = 3;
    static public final int MSG_STOP_DOWNLOAD = 4;
    static public final int MSG_UPDATE = 5;
    static public final int MSG_REQUEST_DOWNLOADS = 6;
    static public final int MSG_FINISHED_DOWNLOAD = 7;
    static public final int MSG_DOWNLOAD_FAILED = 8;
    
	private final Messenger mMessenger = new Messenger(new IncomingHandler());
	/**
	 * Only one client is kept: registering replaces it and unregistering sets it to null.
	 */
	private Messenger mClient = null;
	private ArrayList<DownloadTask> mDownloadTasks = new ArrayList<DownloadTask>();
	/**
	 * The watcher thread reads this flag. It is cleared in onCreate and on register, and set on
	 * unregister.
	 */
	private boolean mCanShutdown = false;
	/**
	 * The next task id. The first task gets 1, so 0 in a request's arg1 never matches an existing
	 * task.
	 */
	private int mRecentId = 1;
	private Thread mThread = null;
	
	@Override
	public void onCreate() {
		mCanShutdown = false;
		
		// The loop keeps running while the client is still registered, or while any task is in
		// progress. For example, after an unregister with one task IN_PROGRESS, it keeps sleeping
		// until that task reaches FINISHED or ERROR.
		mThread = new Thread(new Runnable() {
			public void run() {
				// wait until the client has unregistered and no download is active, then shut down
				while (mCanShutdown == false || (mDownloadTasks.size() != 0 && isDownloading()))  {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
				
				stopSelf();
			}
		});
		mThread.start();
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return mMessenger.getBinder();
	}
	
	
	
	private boolean isDownloading() {
		for (int i = 0; i < mDownloadTasks.size(); i++) {
			if (mDownloadTasks.get(i).getStatus() == DOWNLOAD_STATUS_IN_PROGRESS) {
				return true;
			}
		}
		
		return false;
	}
			
	/**
	 * A linear search that returns null when no id matches. Ids are unique because each comes from
	 * the mRecentId counter.
	 */
	private DownloadTask findTaskById(int id) {
		for (int i = 0; i < mDownloadTasks.size(); i++) {
			if (mDownloadTasks.get(i).getId() == id) {
				return mDownloadTasks.get(i);
			}
		}
		
		return null;
	}
	
	class IncomingHandler extends Handler {
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REGISTER_CLIENT:
                	mCanShutdown = false;
                    mClient = msg.replyTo;
                    break;
                case MSG_UNREGISTER_CLIENT:
                	mCanShutdown = true;
                    mClient = null;
                    break;
                case MSG_START_DOWNLOAD:
                	// An arg1 of 0, or one matching no task, creates a new task from the "url",
                	// "folder" and "filename" bundle strings. The task gets a fresh id from the
                	// counter rather than arg1: an unknown arg1 of 7 might produce a task with id
                	// 3.
                	if (msg.arg1 == 0 || findTaskById(msg.arg1) == null) {
                		DownloadTask downloadTask = new DownloadTask(msg.getData().getString("url"), 
                					msg.getData().getString("folder"), msg.getData().getString("filename"));

                		mDownloadTasks.add(downloadTask);
                		
                		downloadTask.start();
                	}
                	else {
                		// An existing task is restarted only when it is not in progress, for
                		// example after ERROR or FINISHED. The restart downloads the file again
                		// from the first byte.
                		DownloadTask downloadTask = findTaskById(msg.arg1);
                		
                		if (downloadTask.getStatus() != DOWNLOAD_STATUS_IN_PROGRESS) {	
                			downloadTask.start();
                		}
                	}
                	break;
                case MSG_STOP_DOWNLOAD:
                	DownloadTask downloadTask = findTaskById(msg.arg1);
                	
                	if (downloadTask != null) {
	                	// Removing the task first keeps it out of later MSG_REQUEST_DOWNLOADS
	                	// replies. Stop can block this handler's thread for up to about a second.
	                	mDownloadTasks.remove(downloadTask);
	                	downloadTask.stop();              	
                	}
                	break;
                case MSG_UPDATE:
                	DownloadTask task = findTaskById(msg.arg1);
                	
                	if (task != null) {
                		task.updateClientInfo();
                	}
                	break;
                case MSG_REQUEST_DOWNLOADS:
                	// The reply is one MSG_REQUEST_DOWNLOADS message per listed task, each
                	// carrying that task's bundle.
                	for (int i = 0; i < mDownloadTasks.size(); i++) {
                		DownloadTask currentTask = mDownloadTasks.get(i);
                		currentTask.sendClientInfo();
                	}
                	break;
                default:
                    super.handleMessage(msg);
            }
		}
	}

	public class DownloadTask {
		private int mId = 0;
		private String mUrl = null;
		private String mSaveFolder = null;
		private String mFileName = null;
		private Thread mThread = null;
		private boolean mForceStop = false;
		private long mSize = 0;
		private long mReceivedBytes = 0;
		private int mStatus = DOWNLOAD_STATUS_NOT_STARTED;
		
		DownloadTask(String Url, String SaveFolder, String FileName) {
			mId = mRecentId++;
			mUrl = Url;
			mSaveFolder = SaveFolder;
			mFileName = FileName;
		}
		
		public int getId() {
			return mId;
		}
		
		public int getStatus() {
			return mStatus;
		}
		
		/**
		 * Canonical paths resolve ".." and symbolic links. Appending the separator stops a folder
		 * "/a/dl" from matching "/a/dl2/x". A file name such as "../x" resolves outside the base,
		 * so the method returns false.
		 */
		private boolean isInsideFolder(File folder, File file) throws IOException {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith(base);
		}
		
		@SuppressWarnings("deprecation")
		public void start() {	
			// The count is reset so that a restarted task reports progress from zero.
			mReceivedBytes = 0;
			mThread = new Thread(new Runnable() {
				public void run() {
					try {
						 HttpClient client = new DefaultHttpClient();  
				         HttpGet get = new HttpGet(mUrl);
				         HttpResponse responseGet = client.execute(get);
				      
				         // Any status other than 200 throws here, which leads to the outer catch
				         // that marks ERROR and sends MSG_DOWNLOAD_FAILED.
				         if( responseGet.getStatusLine().getStatusCode() != 200) {
				        	 throw new IOException();
				         }
				         
				         HttpEntity resEntityGet = responseGet.getEntity();
				         
				         InputStream is = resEntityGet.getContent();
				           
	                	 // HttpEntity reports a negative length when the server gives none. The
	                	 // value is sent unchanged as "size".
	                	 mSize = resEntityGet.getContentLength();
				         
				         byte data[] = new byte[8192];
		                 
		                 File folder = new File(mSaveFolder);
		                 if (!folder.isDirectory())
		                     folder.mkdirs();
		                 
		                 // The path is built by string concatenation, so it is checked with
		                 // isInsideFolder before any file is created.
		                 File outputFile = new File(mSaveFolder + "/" + mFileName);
		                 
		                 if (!isInsideFolder(folder, outputFile)) {
		                	 throw new IOException("Invalid file name: " + mFileName);
		                 }
		                 
		                 outputFile.createNewFile();
		                 
		                 FileOutputStream fos = new FileOutputStream(outputFile);
		                 
		                 // Each pass reads up to 8192 bytes, writes them, reports the running
		                 // total, and sleeps 100 ms. This caps throughput near 8192 bytes per 100
		                 // ms, about 80 KB/s. A read of -1 at end of stream ends the loop.
		                 while (true) {
		                    int len = is.read(data);
		                    if (len <= 0)
		                   	break;
		                    
		                    mReceivedBytes += len;
		                    
		                    fos.write(data, 0, len);
		                    
		                    Message msg = Message.obtain(null, DownloadService.MSG_UPDATE);
							msg.arg1 = mId;
							// The int cast carries totals only up to Integer.MAX_VALUE (about 2
							// GB). sendClientInfo sends the full long instead.
							msg.arg2 = (int) mReceivedBytes;
		                    try {
								mClient.send(msg);
							} catch (Exception e1) {
								
							}
		                    
		                    // The stop flag is checked only after a chunk is written, so the
		                    // partial file stays on disk. Returning skips the finished message,
		                    // and stop() itself sets STOPPED.
		                    if (mForceStop == true) {
		                    	fos.close();
		                    	return;
		                    }
		                    else
		                    	Thread.sleep(100);
		                 }
		                 
		                 fos.close();
		                 
		                 mStatus = DOWNLOAD_STATUS_FINISHED;
		                 
		                 Message msg = Message.obtain(null, DownloadService.MSG_FINISHED_DOWNLOAD);
		                 
		                 msg.arg1 = mId;
						
		                 try {
							mClient.send(msg);
						} catch (Exception e) {
							
						} 
		                 
					} catch (Exception e) {		
						mStatus = DOWNLOAD_STATUS_ERROR;
						
						Message msg = Message.obtain(null, DownloadService.MSG_DOWNLOAD_FAILED);
						
						Bundle data = new Bundle();
				        data.putString("msg", e.getMessage());  
						
						msg.setData(data);
						msg.arg1 = mId;
						
						try {
							mClient.send(msg);
						} catch (Exception e1) {
							
						}
					}
				}
			});
			
			// The status is set before the thread starts, so isDownloading sees the task at once
			// and the watcher cannot shut the service down in between.
			mStatus = DOWNLOAD_STATUS_IN_PROGRESS;
			mThread.start();
			
			try {
                // The MSG_START_DOWNLOAD echo tells the client the id assigned to the task.
                Message msg = Message.obtain(null, DownloadService.MSG_START_DOWNLOAD);
				
				msg.arg1 = mId;
				
				mClient.send(msg);		 
			} catch (Exception e) {
				
			}
		}
		
		public void stop() {
			mForceStop = true;	
			
			// Waits at most 100 × 10 ms = 1 s for the worker to see mForceStop, blocking the
			// calling thread for that long, then interrupts it; a worker still blocked in a read sees
			// mForceStop once the read returns.
			for (int i = 0; i < 100; i++) {
				// The loop always runs 100 iterations, but it sleeps 10 ms only while the worker
				// is alive.
				if (mThread.isAlive()) {
					try {
						Thread.sleep(10);
					} catch (Exception e) {
						
					}
				}
			}
			
			if (mThread.isAlive()) {
				mThread.interrupt();
			}
			
			try {
				// STOPPED is set whether or not the worker has actually ended.
				mStatus = DOWNLOAD_STATUS_STOPPED;
				
                Message msg = Message.obtain(null, DownloadService.MSG_STOP_DOWNLOAD);
				
				msg.arg1 = mId;
				
				mClient.send(msg);		 
			} catch (Exception e) {
				
			}
		}
		
		public void updateClientInfo() {
			// The reply to a MSG_UPDATE request carries the current byte count in arg2, using the
			// same int cast as the worker.
			Message msg = Message.obtain(null, DownloadService.MSG_UPDATE);
			msg.arg1 = mId;
			msg.arg2 = (int) mReceivedBytes;
            try {
				mClient.send(msg);
			} catch (RemoteException e) {
				
			}
		}
		
		public void sendClientInfo() {			
			// This bundle is a full snapshot of the task, including the long size and received
			// byte count.
			Bundle data = new Bundle();
	        data.putInt("id", mId); 
	        data.putInt("status", mStatus); 
	        data.putString("filename", mFileName);  
	        data.putString("folder", mSaveFolder);
	        data.putString("url", mUrl);
	        data.putLong("size", mSize);
	        data.putLong("receivedbytes", mReceivedBytes);
	                      		
			Message msg = Message.obtain(null, DownloadService.MSG_REQUEST_DOWNLOADS);
			msg.arg1 = mId;
			msg.setData(data);
			
            try {
				mClient.send(msg);
			} catch (RemoteException e) {
				
			}
		}

	}
	
}
