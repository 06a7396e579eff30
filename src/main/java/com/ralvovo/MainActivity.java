/*
 * Screen for queueing video downloads and watching them run. A service does the downloads and
 * talks to the screen through Messenger messages. Pressing the rip button starts an AsyncTask: it
 * downloads the page at the typed URL, pulls out the video ids and title to build a download link
 * and file name, and sends them to the service. Replies from the service arrive on
 * IncomingHandler, which passes ids, byte counts and statuses to DownloadListView.
 * DownloadListView keeps one DownloadTask per service id and sends long-press choices back through
 * a listener.
 */
package com.ralvovo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rolle.iOSViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

public class MainActivity extends Activity
{
	/**
	 * Tag string for logging; the calls in this class pass the same literal directly.
	 */
	private static final String TAG = "YTRipper";
	
	// Downloadque Service
	private static Messenger mService = null;

	// Callback Service
	private static Messenger mMessenger;

	/**
	 * Shown while the link lookup runs; cancelling it cancels the running AsyncDownloadTask.
	 */
	private ProgressDialog mProgressDialog;

	private iOSViews.iTab mTabHost;
	private RelativeLayout mTabDownloads;
	private RelativeLayout mTabInfo;
	private DownloadListView mDownloadListView;
	private EditText mInfoUrlEdit;
	private Button mInfoRipItButton;
	private AsyncDownloadTask mAsyncDownloadTask;
	
	/**
	 * Set after the first progress update following a start, so the tab switch in IncomingHandler
	 * runs only once per started download; MSG_START_DOWNLOAD clears it.
	 */
	private boolean mRefreshed;
	
	/**
	 * Tab ids given to the tab host and matched in its click listener.
	 */
	private final int TAB_DOWNLOADS = 1;
	private final int TAB_INFO = 2;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		// Init Callback-Handler so we can receive Messages from our DownloadService
		mMessenger = new Messenger(new IncomingHandler());
		
		// GUI Elements
		mTabHost = (iOSViews.iTab)findViewById(R.id.TabHost);
		mTabDownloads = (RelativeLayout)findViewById(R.id.Tab_Downloads);
		mTabInfo = (RelativeLayout)findViewById(R.id.Tab_Info);
		mInfoUrlEdit = (EditText)findViewById(R.id.Info_Url);
		mInfoRipItButton = (Button)findViewById(R.id.Info_RipItButton);
		mProgressDialog = new ProgressDialog(this);
		mDownloadListView = (DownloadListView)findViewById(R.id.DownloadList);
		mDownloadListView.setOnDownloadTaskUserActionListener(new DownloadListView.OnDownloadTaskUserActionListener()
		{
			@Override
			public void onDownloadTaskUserAction(DownloadListView.DownloadTask downloadTask, int action, String filePath)
			{
				switch (action)
				{
					case DownloadListView.OnDownloadTaskUserActionListener.ACTION_STOP_DOWNLOAD:
						// Abort download
						Message msg = Message.obtain(null, DownloadService.MSG_STOP_DOWNLOAD);
						msg.arg1 = downloadTask.getId();
						
						try
						{
							mService.send(msg);
						}
						catch (Exception e)
						{
							
						}
						
						break;
						
					case DownloadListView.OnDownloadTaskUserActionListener.ACTION_RESTART_DOWNLOAD:
						// Retry download
						msg = Message.obtain(null, DownloadService.MSG_START_DOWNLOAD);
						msg.arg1 = downloadTask.getId();
						
						try
						{
							mService.send(msg);
						}
						catch (Exception e)
						{
							
						}
												
						break;
						
					case DownloadListView.OnDownloadTaskUserActionListener.ACTION_OPEN_DOWNLOAD:
						// Display file using default video player
						Intent openFileIntent = new Intent();
						openFileIntent.setAction(android.content.Intent.ACTION_VIEW);
						openFileIntent.setDataAndType(android.net.Uri.fromFile(new File(filePath)), "video/*");
						startActivity(openFileIntent);
						break;
				}
			}
		});
		
		
		mProgressDialog.setTitle("Retriving Video URL..!");
		mProgressDialog.setMessage("Dun Dun 8)");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				mAsyncDownloadTask.cancel(true);
			}
		});
		
		// Start and bind DownloadService
		startService(new Intent(this, DownloadService.class));
		// The service is started as well as bound, so it can keep running after unbindService in
		// onDestroy. mMessenger must be set before this call, because the static connection sends
		// it as replyTo when it registers.
		bindService(new Intent(this, DownloadService.class), mConnection, Context.BIND_AUTO_CREATE);

		// ACTION_SEND
		Intent intent = getIntent();
		if (Intent.ACTION_SEND.equals(intent.getAction()))
		{
			if (intent.hasExtra(Intent.EXTRA_TEXT))
			{
				mInfoUrlEdit.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
		
		// iOS style Tab
		mTabHost.addTabMember(new iOSViews.iTab.TabMember(TAB_DOWNLOADS, "Downloads", R.drawable.inbox));
		// Tab clicks switch which of the two layouts is visible. Opening Downloads also asks the
		// service for its task list when the service is already connected.
		mTabHost.addTabMember(new iOSViews.iTab.TabMember(TAB_INFO, "Add Job", R.drawable.star));
		mTabHost.setOnTabClickListener(new iOSViews.iTab.OnTabClickListener()
		{
			@Override
			public void onTabClick(int tabID)
			{
				switch(tabID)
				{
					case TAB_DOWNLOADS:
						mTabInfo.setVisibility(RelativeLayout.GONE);
						mTabDownloads.setVisibility(RelativeLayout.VISIBLE);
						
						if (mService != null)
						{
							Log.d("YTRipper", "Requesting Downloads");
							
							// Request Download Tasks from the Service
							Message msg = Message.obtain(null, DownloadService.MSG_REQUEST_DOWNLOADS);
							
							try
							{
								mService.send(msg);
							}
							catch (Exception e)
							{
								Log.d("YTRipper", e.getMessage());
							}
						}
						break;
						
					case TAB_INFO:
						mTabInfo.setVisibility(RelativeLayout.VISIBLE);
						mTabDownloads.setVisibility(RelativeLayout.GONE);
						break;
				}
			}
		});

		// Setup onClick listener
		mInfoRipItButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				try{
				// A fresh task is made on each click because an AsyncTask instance can only be
				// executed once.
				mAsyncDownloadTask = new AsyncDownloadTask();
				mAsyncDownloadTask.execute(new String[] {mInfoUrlEdit.getText().toString()});
				}catch(Exception E)
				{}
			}
		});
		
		// Starts on the Add Job tab, where a shared URL has been filled in above.
		mTabHost.setActiveTab(TAB_INFO);
	}

	// Unbind from Service
	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Unregister this client at our DownloadService
		Message msg = Message.obtain(null, DownloadService.MSG_UNREGISTER_CLIENT);
		// The unregister message is sent before unbinding while mService is still usable. It is
		// skipped if the service never connected.
		if (mService != null)
		{
			try
			{
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				// Nothing todo here!
			}
		}

		// Unbind from our DownloadService
		unbindService(mConnection);
	}

	// Look up the download link and file name of a Youtube video
	private String[] GetDownloadLink(String Url)
	{
		// Returns {downloadUrl, fileName}, or null on any failure. The page is read line by line.
		// Each value is taken only from the first line that matches it, and reading stops early
		// once all three are found.
		String[] dlInfo;
		String longVideoId 	= null;
		String videoId		= null;
		String videoName	= null;
		Log.d("YTRipper", "Looking up: " + Url);
		
		
		try
		{
			URL youtube = new URL(Url);
			URLConnection ytConnection = youtube.openConnection();
			ytConnection.setRequestProperty("User-agent", "Mozilla/5.0");
			// Uses a 24 KB character buffer, since pages can have very long lines.
			BufferedReader in = new BufferedReader(new InputStreamReader(ytConnection.getInputStream()), 24 * 1024);

			for(;;)
			{
				String inputLine = in.readLine();
				if(inputLine == null) { break; }
				
				if(longVideoId == null && inputLine.indexOf("&t=") != -1) 
				{
					// Extract LongVideoId
					longVideoId = inputLine.substring(inputLine.indexOf("&t=")+3);
					// Keeps the text between "&t=" and the next '&', e.g. "...&t=abc123&x=1" gives
					// "abc123". If no '&' follows on that line, substring throws and the catch
					// below returns null.
					longVideoId = longVideoId.substring(0, longVideoId.indexOf("&"));
					Log.d("YTRipper", "LongVideoId: " + longVideoId);
				}
				
				if(videoName == null && inputLine.indexOf("<meta name=\"title\"") != -1)
				{
					// Extract VideoName
					videoName = inputLine.substring(inputLine.indexOf("<meta name=\"title\"")+28);
					// The title starts a fixed 28 characters after the start of the meta tag and
					// ends before the next `">` on the same line.
					videoName = videoName.substring(0, videoName.indexOf("\">"));
					Log.d("YTRipper", "VideoName: " + videoName);
				}
				
				if(videoId == null && inputLine.indexOf("?v=") != -1)
				{
					// Extract VideoId
					videoId = inputLine.substring(inputLine.indexOf("?v=")+3);
					// Keeps the text from "?v=" up to the next double quote, e.g. `?v=XyZ"` gives
					// "XyZ".
					videoId = videoId.substring(0, videoId.indexOf("\""));
					Log.d("YTRipper", "VideoId: " + videoId);
				}
				
				if(longVideoId != null && videoName != null && videoId != null)
				{
					break;
				}
			}
			
			in.close();
			
			if(videoId == null || longVideoId == null)
			{
				// Caught below, so a missing id makes the method return null. A missing title also
				// ends in null, because the replace calls below throw on a null videoName.
				throw new Exception("either videoId or longVideoId is zero!");
			}
			
			// Removes punctuation that would break a path or a URL, e.g. "Foo: Bar?" becomes "Foo
			// Bar". Spaces are kept.
			String fileName = videoName;
			fileName = fileName.replace("#","");
			fileName = fileName.replace("/","");
			fileName = fileName.replace("\\","");
			fileName = fileName.replace("\"","");
			fileName = fileName.replace("'","");
			fileName = fileName.replace("-","");
			fileName = fileName.replace("%","");
			fileName = fileName.replace("!","");
			fileName = fileName.replace("§","");
			fileName = fileName.replace("$","");
			fileName = fileName.replace("&","");
			fileName = fileName.replace("=","");
			fileName = fileName.replace("?","");
			fileName = fileName.replace("`","");
			fileName = fileName.replace("´","");
			fileName = fileName.replace("+","");
			fileName = fileName.replace("*","");
			fileName = fileName.replace("~","");
			fileName = fileName.replace(":","");
			fileName = fileName.replace(";","");
				
			// Create downloadlink
			dlInfo = new String[] { "http://www.youtube.com/get_video?video_id=" + videoId + "&t=" + longVideoId + "&fmt=18&asv=2",  fileName};
		}
		catch(Exception e)
		{
			Log.d("YTRipper", "Exception: " + e.getLocalizedMessage());
			dlInfo = null;
		}

		return dlInfo;
	}
	
	// Handle Callbacks from DownloadService, just update the UI
	public class IncomingHandler extends Handler
	{
		/**
		 * Runs on the main thread, because the Handler was made in onCreate there. That lets it
		 * touch the views directly.
		 */
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
				// Callback from DownloadService; Update download-progress
				case DownloadService.MSG_UPDATE:
					// Update GUI
					if (mDownloadListView != null)
					{
						// On the first progress message after a start, the tab host switches to
						// Downloads and straight back to Add Job.
						if(!mRefreshed)
						{
							mTabHost.setActiveTab(TAB_DOWNLOADS);
							mTabHost.setActiveTab(TAB_INFO);
							mRefreshed = true;
						}
						// arg1 is the service's download id and arg2 the bytes received so far.
						mDownloadListView.updateDownloadTaskProgress(msg.arg1, msg.arg2);
					}
					break;

				// Callback from DownloadService; Download task data returned
				case DownloadService.MSG_REQUEST_DOWNLOADS:
				{
					Log.d("YTRipper", "MSG_REQUEST_DOWNLOADS");
					
					// Update GUI
					if (mDownloadListView != null)
					{
						mDownloadListView.updateDownloadTask(msg.getData());
					}
				}
				break;	
					
				// Download Aborted
				case DownloadService.MSG_STOP_DOWNLOAD:
				{
					// Update GUI
					if (mDownloadListView != null)
					{
						mDownloadListView.updateDownloadTaskStatus(msg.arg1, DownloadService.DOWNLOAD_STATUS_STOPPED);
					}
				}
				break;
				
				// Download (re)started
				case DownloadService.MSG_START_DOWNLOAD:
				{
					// Update GUI
					if (mDownloadListView != null)
					{
						mRefreshed = false;
						mDownloadListView.updateDownloadTaskStatus(msg.arg1, DownloadService.DOWNLOAD_STATUS_IN_PROGRESS);
					}
				}
				break;
				
				// Download Finished
				case DownloadService.MSG_FINISHED_DOWNLOAD:
				{
					// Update GUI
					if (mDownloadListView != null)
					{
						mDownloadListView.updateDownloadTaskStatus(msg.arg1, DownloadService.DOWNLOAD_STATUS_FINISHED);
					}
				}
				break;
				
				default:
					super.handleMessage(msg);
			}
		}
	}

	/* Download Service Connection
	 * 
	 * */
	private static ServiceConnection mConnection = new ServiceConnection()
	{
		// Stored in the static mService so every instance of the activity shares one connection.
		// Registering with replyTo = mMessenger is what makes the service send its callbacks to
		// IncomingHandler.
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			try
			{
				mService = new Messenger(service);

				//Register this Activity Callback
				Message msg = Message.obtain(null, DownloadService.MSG_REGISTER_CLIENT);
				msg.replyTo = mMessenger;
				mService.send(msg);
			}
			catch (RemoteException e)
			{
				Log.d("YTRipper", "RemoteException;" + e.getMessage());
			}

		}

		// mService keeps its old value here, so the mService != null checks elsewhere stay true
		// after a disconnect.
		public void onServiceDisconnected(ComponentName className)
		{
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
		}
	};
	
	// AsyncTask to look up a video and queue its download
	private class AsyncDownloadTask extends AsyncTask<String, Void, Void>
	{
		/**
		 * Runs on the UI thread before doInBackground, so the dialog shows while the network
		 * lookup runs.
		 */
		@Override
		protected void onPreExecute()
		{
			mProgressDialog.show();
		}

		// Looks up the download link and hands it over to the DownloadService
		@Override
		protected Void doInBackground(String... args)
		{
			// Runs on a worker thread because GetDownloadLink does blocking network I/O. If the
			// lookup returns null, nothing is sent to the service and the dialog just closes.
			Log.d("YTRipper", "Looking up " + args[0]);

			String[] videoInfo = GetDownloadLink(args[0]);	
			if (videoInfo != null)
			{
				// The service gets the link, the cleaned title with ".mp4" added, and a fixed
				// target folder.
				Bundle data = new Bundle();
				data.putString("url", videoInfo[0]);
				data.putString("filename", videoInfo[1] + ".mp4");
				data.putString("folder", "sdcard/youtube");

				// Add download to the DownloadService
				Message msg = Message.obtain(null, DownloadService.MSG_START_DOWNLOAD);	
				// arg1 0 goes with a data bundle for a new download. The restart path in onCreate
				// sends an existing task id with no bundle instead.
				msg.arg1 = 0;
				msg.setData(data);
				
				try
				{
					mService.send(msg);
				}
				catch (Exception e)
				{
					Log.d("YTRipper", e.getMessage());
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(Void unused)
		{
			mProgressDialog.hide();
		}
	}
	
	/**
	 * List view that mirrors the service's downloads. It keeps the DownloadTask list in the same
	 * order as its adapter, takes status and progress updates by id, and shows a long-press menu
	 * based on each task's status.
	 */
	public static class DownloadListView extends ListView
	{
		public interface OnDownloadTaskUserActionListener
		{
			/**
			 * Interface fields are implicitly public static final. These codes tell the activity's
			 * listener which menu entry was chosen.
			 */
			static int ACTION_STOP_DOWNLOAD 		= 0;
			static int ACTION_RESTART_DOWNLOAD 		= 1;
			static int ACTION_OPEN_DOWNLOAD			= 2;
			
			/**
			 * Filepath is "" for stop and restart. For open it is folder + "/" + file name.
			 */
			public void onDownloadTaskUserAction(DownloadTask DownloadTask, int action, String Filepath);
		}
		
		// Related DownloadTask class
		public class DownloadTask
		{
			/**
			 * One service download as seen by the UI. Fields are filled from service bundles and
			 * messages; mId is the service's id.
			 */
			private String mUrl;
			private String mFolder;
			private String mFileName;
			private int mStatus;
			private int mId;
			private long mReceivedBytes;
			private long mSize;
			
			public void setUrl(String Url)
			{
				mUrl = Url;
			}
			
			public String getUrl()
			{
				return mUrl;
			}
			
			public void setFolder(String Folder)
			{
				mFolder = Folder;
			}
			
			public String getFolder()
			{
				return mFolder;
			}
			
			public void setFileName(String FileName)
			{
				mFileName = FileName;
			}
			
			public String getFileName()
			{
				return mFileName;
			}
			
			public void setStatus(int Status)
			{
				mStatus = Status;
			}
			
			public int getStatus()
			{
				return mStatus;
			}
			
			public void setId(int id)
			{
				mId = id;
			}
			
			public int getId()
			{
				return mId;
			}
			
			public void setReceivedBytes(long ReceivedBytes)
			{
				mReceivedBytes = ReceivedBytes;
			}
			
			public long getReceivedBytes()
			{
				return mReceivedBytes;
			}	
			
			public void setSize(long size)
			{
				mSize = size;
			}
			
			public long getSize()
			{
				return mSize;
			}	
		}
		
		/**
		 * Fills each row of the list from the shared mDownloadTasks list, which is the same list
		 * the adapter was built with.
		 */
		private class DownloadTaskAdapter extends ArrayAdapter<DownloadTask>
		{
			private ArrayList<DownloadTask> items;
			
			public DownloadTaskAdapter(Context context, int textViewResourceId, ArrayList<DownloadTask> items)
			{
				super(context, textViewResourceId, items);
				this.items = items;
			}
			
			/**
			 * Reuses convertView when the list hands one back and inflates a row layout only when
			 * it is null.
			 */
			@Override
			public View getView(int position, View convertView, android.view.ViewGroup parent)
			{
				View v = convertView;
				
				if (v == null)
				{
					LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            v = vi.inflate(R.layout.download_list_row, null);
				}
				
				DownloadTask o = items.get(position);
				if (o != null)
				{
		                TextView Name 			= (TextView) v.findViewById(R.id.youtube_rolle_name);
		                TextView Status 		= (TextView) v.findViewById(R.id.youtube_rolle_status);
		                ProgressBar Progress	= (ProgressBar) v.findViewById(R.id.download_progressbar);
		                TextView ReceivedBytes	= (TextView) v.findViewById(R.id.youtube_rolle_progress);
		                
		                if (Name != null)
		                {
		                	Name.setText(o.getFileName());                            
		                }
		                
		                if (Status != null)
		                {
		                	// The status value is used directly as an index, so it must be between
		                	// 0 and 4 in this order.
		                	String[] StatusMessages = {"Not started", "In progress..", "Finished", "Error", "Failed"};
		                	Status.setText(StatusMessages[o.getStatus()]);
		                }
		                
		                if (Progress != null)
		                {
		                	// Percent as a whole number, e.g. 512000 of 1024000 bytes gives 50. A
		                	// size of 0 means unknown, and the bar stays at 0 so there is no
		                	// division by zero.
		                	Progress.setProgress(o.getSize() == 0 ? 0 : (int)((o.getReceivedBytes() * 100) / o.getSize()));                         
		                }
		                
		                if (ReceivedBytes != null)
		                {
		                	// E.g. 512000 of 1024000 bytes shows "Received 500kb / 1000kb - 50%".
		                	// Integer division drops fractions of a kilobyte and a percent.
		                	if (o.getSize() != 0)
		                		ReceivedBytes.setText("Received " + o.getReceivedBytes()/1024 + "kb / " + o.getSize()/1024 + "kb - " + (o.getReceivedBytes() * 100) / o.getSize() + "%");
		                	else
		                		ReceivedBytes.setText("Initializing ..");
		                }                            
				}
				
				return v;
			}
		}
		
		
		/**
		 * Set by the activity. The menu callbacks check it for null before calling it.
		 */
		OnDownloadTaskUserActionListener mOnDownloadTaskUserActionListener = null;
		
		/**
		 * List backing the adapter, which draws from it directly, so every change must be followed
		 * by notifyDataSetChanged.
		 */
		ArrayList<DownloadTask> mDownloadTasks;
		/**
		 * The task last long-pressed. The dialog callbacks read this field rather than a captured
		 * value.
		 */
		DownloadTask mSelectedTask;
		private DownloadTaskAdapter mDownloadTaskAdapter;
		
		public DownloadListView(Context context, AttributeSet attrs)
		{
			super(context, attrs);
			
			mDownloadTasks = new ArrayList<DownloadTask>();
			
			mDownloadTaskAdapter = new DownloadTaskAdapter(getContext(), R.layout.download_list_row, mDownloadTasks);
			setAdapter(mDownloadTaskAdapter);

			
			// Setup LongClickListener - Do something with the DownloadTask
			setOnItemLongClickListener(new OnItemLongClickListener()
			{
				// The menu depends on the task's status: Stop when in progress, Open when
				// finished, Restart after an error. Any other status shows a dialog with only the
				// title. Returning true consumes the long press.
				@Override
				public boolean onItemLongClick(AdapterView<?> this_element, View selected_element, int pos, long id)
				{
					final CharSequence[] ActiveDownloadItems 	= {"Stop Download"};
					final CharSequence[] FinishedDownloadItems	= {"Open File"};
					final CharSequence[] ErrorDownloadItems		= {"Restart Download"};
					
					// Get item
					mSelectedTask = mDownloadTasks.get(pos);
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
				    builder.setTitle(mSelectedTask.getFileName());
				    
				    
				    // Download in progress
				    if (mSelectedTask.getStatus() == DownloadService.DOWNLOAD_STATUS_IN_PROGRESS)
				    {
					    // Each menu has a single entry, so item 0 is the only case.
					    builder.setItems(ActiveDownloadItems, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int item)
					        {
					        	switch (item)
					        	{
					        		// Stop Download
					        		case 0:
										if (mOnDownloadTaskUserActionListener != null)
										{
											mOnDownloadTaskUserActionListener.onDownloadTaskUserAction(mSelectedTask, OnDownloadTaskUserActionListener.ACTION_STOP_DOWNLOAD, "");
										}
					        			break;
					        	}
					        }
					    });
				    }
				    // Download finished
				    else if (mSelectedTask.getStatus() == DownloadService.DOWNLOAD_STATUS_FINISHED)
				    {
					    builder.setItems(FinishedDownloadItems, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int item)
					        {
					        	switch (item)
					        	{
					        		// Open File
					        		case 0:
										if (mOnDownloadTaskUserActionListener != null)
										{
											mOnDownloadTaskUserActionListener.onDownloadTaskUserAction(mSelectedTask, OnDownloadTaskUserActionListener.ACTION_OPEN_DOWNLOAD, mSelectedTask.getFolder() + "/" + mSelectedTask.getFileName());
										}
					        			break;
					        	}
					        }
					    });
				    }
				    // Download failed
				    else if (mSelectedTask.getStatus() == DownloadService.DOWNLOAD_STATUS_ERROR)
				    {
					    builder.setItems(ErrorDownloadItems, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int item)
					        {
					        	switch (item)
					        	{
					        		// Restart Download
					        		case 0:
										if (mOnDownloadTaskUserActionListener != null)
										{
											mOnDownloadTaskUserActionListener.onDownloadTaskUserAction(mSelectedTask, OnDownloadTaskUserActionListener.ACTION_RESTART_DOWNLOAD, "");
										}
					        			break;
					        	}
					        }
					    });
				    }

				    builder.show();
					return true;
				}
			});
		}
		
		// Set Listener
		public void setOnDownloadTaskUserActionListener(OnDownloadTaskUserActionListener onDownloadTaskUserActionListener)
		{
			mOnDownloadTaskUserActionListener = onDownloadTaskUserActionListener;
		}

		@Override
		public void onDraw(Canvas canvas)
		{
			// With no tasks nothing is drawn here, so an empty list gets no frame.
			if (mDownloadTasks.size() == 0) 
				return;
			Paint paint = new Paint();
			Rect r = new Rect();
			getDrawingRect(r);
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			paint.setARGB(255, 0, 0, 0);
			// A black rounded rectangle over the whole view, then a light one inset by 2 px on
			// each side, leaving a 2-pixel black border with 10 px corner radii.
			canvas.drawRoundRect (new RectF(r), 10, 10, paint);
			
			paint.setARGB(255, 226, 242, 250);
			canvas.drawRoundRect (new RectF(r.left+2, r.top+2, r.right-2, r.bottom-2), 10, 10, paint);
		}
		
		// GUI Updates
		public void updateDownloadTask(Bundle Data)
		{
			// Insert or update by id. Bundle.getInt and getLong give 0 for missing keys, so a
			// reply without "id" updates or creates the task with id 0.
			int DownloadId = Data.getInt("id");
			DownloadTask Task = getDownloadTask(DownloadId);
			
			Log.d("YTRipper", "updateDownloadTask");

			if (Task == null)
			{
				Task = new DownloadTask();
				mDownloadTasks.add(Task);
				Log.d("DownloadListView", "Added new Task");
			}
			
			// Every field is overwritten from the bundle, whether the task is new or already
			// listed.
			Task.setId(DownloadId);
			Task.setStatus(Data.getInt("status"));
			Task.setFileName(Data.getString("filename"));
			Task.setFolder(Data.getString("folder"));
			Task.setUrl(Data.getString("url"));
			Task.setSize(Data.getLong("size"));
			Task.setReceivedBytes(Data.getLong("receivedbytes"));

			// Update GUI
			mDownloadTaskAdapter.notifyDataSetChanged();
			// The adapter refresh rebuilds the rows, and invalidate redraws the frame in onDraw.
			invalidate();
		}
		
		/**
		 * Ids with no matching task are ignored, so a status message that arrives before the task
		 * list is dropped.
		 */
		public void updateDownloadTaskStatus(int DownloadId, int Status)
		{
			DownloadTask Task = getDownloadTask(DownloadId);
			if (Task != null)
			{
				Task.setStatus(Status);
				
				// Update GUI
				mDownloadTaskAdapter.notifyDataSetChanged();
				invalidate();
			}
		}
		
		public void updateDownloadTaskProgress(int DownloadId, int Bytes)
		{
			DownloadTask Task = getDownloadTask(DownloadId);
			if (Task != null)
			{
				// Only the received byte count changes. The percent shown still uses the size from
				// the last updateDownloadTask.
				Task.setReceivedBytes(Bytes);
				
				// Update GUI
				mDownloadTaskAdapter.notifyDataSetChanged();
				invalidate();
			}
		}

		
		/**
		 * Linear search by id. It returns the first match, or null if there is none.
		 */
		private DownloadTask getDownloadTask(int DownloadId)
		{
			for (int i = 0; i < mDownloadTasks.size(); i++)
			{
				if (mDownloadTasks.get(i).getId() == DownloadId)
				{
					return mDownloadTasks.get(i);
				}
			}
			
			return null;
		}
	}
}
