package com.lordedex.drive.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;

import com.lordedex.camarada.R;
import com.lordedex.drive.DriveTask;
import com.lordedex.gallery.GalleryFiles;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.ExecutionOptions;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.drive.model.About;
import com.google.api.services.drive.model.Permission;
import com.google.firebase.crash.FirebaseCrash;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Upload service for Drive. Each start request becomes an UploadTask keyed by its startId, runs on
 * one worker thread, and is finished (broadcast, record cleanup, stopSelf) exactly when its last
 * stage reports. Stages are carried in tracking tags "taskId:stage".
 */
public class FileUploaderService extends Service {
    
    //token manager instance
    private GoogleAccountCredential accountCredential = null;   

	// google play services api client instance
	private GoogleApiClient apiClient = null;
	
	// String used when requesting an access token
	private static final String[] scopes = { "https://www.googleapis.com/auth/drive.file" };
	
	// account name associated with this upload
	private String accountName = null;
    
	// App folder, the destination of the upload
	private DriveFolder appFolder = null;
	
//====================================================================================
//====================================================================================

    public class ShareTask extends DriveTask<Void, Void, Boolean> {
    	
        /**
         * Built per task from the token manager of the task's own request (see UploadTask), so a
         * later request for another account does not change it.
         */
        private com.google.api.services.drive.Drive driveService = null;

        private Permission permission = null;
		
		private UploadTask task = null;

        public ShareTask(Context context, UploadTask task) {            
            super(context);
            
            //cache task information
            this.task = task;
            
    		//build the drive service
    		HttpTransport transport = AndroidHttp.newCompatibleTransport();
    		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    		driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, task.credential)
                .setApplicationName(FileUploaderService.this.getResources().getString(R.string.app_name)).build();

    		
    		//create the permission object
            permission = new Permission();             
            // Grants read access to anyone. Both the file id and (in ShareAndUploadTask) the
            // resource id are shared before any content is written.
            permission.setType("anyone");             
            permission.setRole("reader");
        }
        
        /**
         * Runs on the AsyncTask background thread. Any failure to share, a quota shortfall, or a
         * failed upload all return false, and handleResult then finishes the task as failed.
         */
        protected Boolean shareAndCheckQuota(Void... params) {  
        	
        	Boolean result = true;

            try { 
                // The Drive permission insert is executed synchronously; the three catch arms all
                // map to the same false result.
                driveService.permissions().insert(task.getFileId(), permission).execute(); 
                
            } catch (GooglePlayServicesAvailabilityIOException e) { 
            	return false;
            
            } catch (UserRecoverableAuthIOException e) { 
            	return false;
            	
            } catch (Exception e) { 
            	return false; 
            }             

            //check quota
            if (!hasEnoughSpace(task, driveService)) 
            	return false;
            
            // Stage 2 tag, so the completion event is routed to onMediaResult. Example: task 7
            // uses tag "7:2".
            result = uploadContents(task.getTaskId() + ":" + 2, 
            			task.getTargetId(), task.getMediaPath());
	
        	return result;
        }
        
		@Override
		protected Boolean runInBackground(Void... params) {

			return shareAndCheckQuota(params);
		}
        
		/**
		 * A true result only means the commit was accepted. The task stays pending until the stage
		 * 2 completion event arrives and calls finishTask.
		 */
		protected void handleResult(Boolean result) {  
			
			super.onPostExecute(result);	
            
	    	// Failure here finishes the task at once, because no completion event will follow an
	    	// upload that never committed.
	    	if (result == null || !result) {
	        	//update UI is handled by task's finish
	    		finishTask(task, false);
	    		
			} else {
				//add the file to saved preference
		        saveFileRecord((new File(task.getMediaPath())).getName(), task.getFileId());
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			handleResult(result);
		}
    }
    
    
//====================================================================================
//====================================================================================
    public class ShareAndUploadTask extends DriveTask<Void, Void, Boolean> {
    	
        /**
         * Same shape as ShareTask, but for tasks with a preview: it shares two items and uploads
         * two files.
         */
        private com.google.api.services.drive.Drive driveService = null;

        private Permission permission = null;
		
		private UploadTask task = null;
        
        public ShareAndUploadTask(Context context, UploadTask task) {            
            super(context);
            
            //cache task information
            this.task = task;
            
    		//build the drive service
    		HttpTransport transport = AndroidHttp.newCompatibleTransport();
    		JacksonFactory jsonFactory = JacksonFactory.getDefaultInstance();
    		driveService = new com.google.api.services.drive.Drive.Builder(transport, jsonFactory, task.credential)
                .setApplicationName(FileUploaderService.this.getResources().getString(R.string.app_name)).build();

            //create the permission object
            permission = new Permission();             
            permission.setType("anyone");             
            permission.setRole("reader");
        }
        
        /**
         * Order matters. Sharing and the quota check come first, so nothing is written when either
         * fails. The preview goes to the target file as stage 2, and the media goes to the newly
         * created Drive file as stage 3.
         */
        protected Boolean shareAndUpload(Void... params) {  
        	
        	Boolean result = true;

            try {
                //give everyone read access to the file and the resource
            	driveService.permissions().insert(task.getFileId(), permission).execute(); 
            	// The resource id only exists after onResourceIdResolved has set it from the stage
            	// 1 event, so this task must not start earlier.
            	driveService.permissions().insert(task.getResourceId(), permission).execute(); 
                
            } catch (GooglePlayServicesAvailabilityIOException e) { 
            	return false;
            
            } catch (UserRecoverableAuthIOException e) { 
            	return false;
            	
            } catch (Exception e) { 
            	return false; 
            }             

            //check quota
            if (!hasEnoughSpace(task, driveService)) { 
            	return false;
            }

            //log upload information 
            logUploadInfo(task.getPreviewPath(), task.getMediaPath(), task.getResourceId());
            
            result = uploadContents(task.getTaskId() + ":" + 2, 
            			task.getTargetId(), task.getPreviewPath());
            
            // The media is uploaded only if the preview commit succeeded, so a stage 3 event is
            // never expected after a stage 2 failure.
            if (result) result = uploadContents(task.getTaskId() + ":" + 3, 
                    			task.getDriveId(), task.getMediaPath());
        	
        	return result;
        }
        
		@Override
		protected Boolean runInBackground(Void... params) {

			return shareAndUpload(params);
		}
        
		/**
		 * On success the record is keyed by the preview file name, the name finishTask removes on
		 * failure.
		 */
		protected void handleResult(Boolean result) {  
			
			super.onPostExecute(result);	
            
	    	if (result == null || !result) {
	        	//update UI is handled by task's finish
	    		finishTask(task, false);
	    		
			} else {
				//add the file to saved preference
		        saveFileRecord((new File(task.getPreviewPath())).getName(), task.getFileId());
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			
			handleResult(result);
		}
    }
    
  
//----------------------------------------------------------------------    
    private class UploadTask {
    	
    	//file information
    	private int taskId;
    	/**
    	 * These flags let the media and preview completion events arrive in either order. The task
    	 * finishes once when both are done, or at the first failure.
    	 */
    	private boolean mediaDone = false;
        private boolean previewDone = false;
        private String mediaPath = null;
        private String previewPath = null;
        private String fileId = null; 
        private DriveId targetId = null;
        private String resourceId = null;
        // set on the worker thread, read where the completion events are handled
        private volatile DriveId driveId = null;
        // the token manager of this request's account, as handleIntent set it up
        private final GoogleAccountCredential credential = accountCredential;
        
        public UploadTask(int taskId) {
        	
        	this.taskId = taskId;
        }
        
    	public void setTargetId(DriveId driveId) {
    		
    		targetId = driveId;
    	}
    
    	public void setMediaPath(String path) {
    		
    		mediaPath = path;
    	}
    	
		/**
		 * Without a preview, the media result alone ends the task. With one, it ends on failure or
		 * when the preview has already reported.
		 */
		public void onMediaResult(boolean allDone) {

			mediaDone = true;
			if (!hasPreview())
				finishTask(this, allDone);
			else if (!allDone || previewDone)
				finishTask(this, allDone);
		}
    	
		public boolean hasPreview() {
			
			return (previewPath != null);
		}
	
		public int getTaskId() {
			return taskId;
		}
		
		public void setDriveId(DriveId driveId) {
			
			this.driveId = driveId;
		}
    	
		public void setPreviewPath(String path) {
			
			previewPath = path;
		}
		
		/**
		 * Mirrors onMediaResult: the task finishes when media is already done, or immediately on
		 * failure.
		 */
		public void onPreviewResult(boolean allDone) {

			previewDone = true;
			if (mediaDone || !allDone)
				finishTask(this, allDone);
		}
		
		public String getMediaPath() {
			
			return mediaPath;
		}
		
		public void setFileId(String identifier) {
			
			fileId = identifier;
		}
		
		/**
		 * Called for the stage 1 event of the Drive file created in handleIntent. driveId must
		 * already be set, otherwise getResourceId throws.
		 */
		public void onResourceIdResolved(boolean allDone) {
			
    		setResourceId(driveId.getResourceId());
			
    		if (allDone)
    			new ShareAndUploadTask(getApplicationContext(), this).execute();
    		else
    			FileUploaderService.this.finishTask(this, false);
		}
		
		public String getPreviewPath() {
			
			return previewPath;
		}
		
		public void setResourceId(String identifier) {
			
			resourceId = identifier;
		}
		
		public String getFileId() {
			
			return fileId;
		}
		
		public String getResourceId() {
			
			return resourceId;
		}
		
		public DriveId getTargetId() {
			
			return targetId;
		}
		
		public DriveId getDriveId() {
			
			return driveId;
		}
    }
    
//----------------------------------------------------------------------
    //TODO: when the computation time is long, adjust phone setting (power vs. performance)
	private volatile MessageHandler handler;
    /**
     * Both fields are written in onCreate on the main thread and read from other threads, hence
     * volatile.
     */
    private volatile Looper looper;  
	
    /*
     * Handles one start request on the worker thread at background priority.
     */
    protected void handleIntent(int startId, Intent intent) {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        
        if (intent == null)
        	return;
        
        Bundle extras = intent.getExtras();
        if (extras == null)
        	return;
        
        if (accountCredential == null)
        	return;

        //first extract account name and properly set the credential
        String curAccountName = extras.getString("b1");
        if (curAccountName == null)
        	return;
        else if (!curAccountName.equals(this.accountName)) {
            //switch the credential to the new account
            this.accountName = curAccountName;
            // A new credential is made only when the account changes, so consecutive requests
            // for the same account reuse it, and the tasks of earlier requests keep theirs.
            accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays
                    .asList(scopes)).setBackOff(new ExponentialBackOff());
            accountCredential.setSelectedAccountName(accountName);
        }
        
		//here we have configured accountCredential properly
        
        if (apiClient == null || !apiClient.isConnected()) {
        	// Blocks this worker thread until the connection succeeds or fails. A failed
        	// connection is tried again by the next request; this one ends as failed.
        	if (!connectDriveClient()) {
        		UploadTask task = new UploadTask(startId);
        		task.setMediaPath(extras.getString("e0"));
        		task.setPreviewPath(extras.getString("z7"));
        		finishTask(task, false);
        		return;
        	}
        }
        
        //extract the upload information
    	String mediaPath = extras.getString("e0");
    	String driveFileId = extras.getString("z2");
    	String driveFolderId = extras.getString("z3");
    	
    	//here it's about time to construct the destination directory
    	DriveId directoryId = DriveId.decodeFromString(driveFolderId);	
    	// The destination folder is kept service-wide, and createDriveFile reads it, so it must be
    	// set before that call.
    	appFolder = directoryId.asDriveFolder();
    	
    	//create the task instance, cache upload information, track it and kick off the engine
    	UploadTask task = new UploadTask(startId);
    	task.setMediaPath(mediaPath);
    	task.setPreviewPath(extras.getString("z7"));
    	task.setTargetId(DriveId.decodeFromString(driveFileId));
    	task.setFileId(extras.getString("z1"));
    	// The task is tracked before any asynchronous work starts, so findTask can match early
    	// completion events.
    	pendingTasks.add(task);
    	
		if (!task.hasPreview())
    		new ShareTask(FileUploaderService.this, task).execute();
		else {
	    	// Stage 1 tag. The id is set only after the blocking create and metadata fetch return;
	    	// processCompletionEvent compares against it, or takes an event that comes before it.
	    	DriveId driveId = createDriveFile(task.getTaskId() + ":" + 1, task.getMediaPath());
	    	if (driveId != null)
	    		task.setDriveId(driveId);
	    	else //file creation in remote drive may fail
	    		finishTask(task, false);
		}
    }
    
    private final class MessageHandler extends Handler {
        public MessageHandler(Looper looper) {
            super(looper);
        }
        @Override
        public void handleMessage(Message msg) {
            handleIntent(msg.arg1, (Intent) msg.obj);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        
        //initiate the looper and handler for message processing
		HandlerThread thread = new HandlerThread("U");
		thread.start();
		looper = thread.getLooper();
		// Handler work runs on the HandlerThread's looper, off the main thread.
		handler = new MessageHandler(looper);
		
        // initiate the drive client without forcing a user input
		if (accountCredential == null)
			accountCredential = GoogleAccountCredential.usingOAuth2(getApplicationContext(), Arrays
					.asList(scopes)).setBackOff(new ExponentialBackOff());
		
        //register to receive broadcasting commands
        LocalBroadcastManager.getInstance(this).registerReceiver(commandReceiver, 
                new IntentFilter("e"));	
    }

    @Override
	public void onDestroy() {
        looper.quit();
        if (apiClient != null)
            apiClient.disconnect();
        
        LocalBroadcastManager.getInstance(this).unregisterReceiver(commandReceiver); 
	}

    @Override
    public void onStart(Intent intent, int startId) {
    	
		if (intent == null) 
			FirebaseCrash.report(new Exception("onStart: intent is null - shouldn't happen"));
		else {
	    	Message msg = handler.obtainMessage();
	    	msg.arg1 = startId;
	    	msg.obj = intent;
	    	handler.sendMessage(msg);
		}
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onStart(intent, startId);
        // Undelivered intents are redelivered after a process kill until finishTask calls
        // stopSelf(startId).
        return START_REDELIVER_INTENT; //will deliver intents until the handler calls stopSelf(startId)
    }
//------------------------------------------------------------------------

    // list of task requests from the UI. once a task request is served, it is removed from the list
    // (added to on the worker thread, searched and removed from on the main thread too)
    private List<UploadTask> pendingTasks = new CopyOnWriteArrayList<UploadTask>();
       
   
    private UploadTask findTask(int taskId) {
    	
    	Iterator<UploadTask> iterator = pendingTasks.iterator();
        while (iterator.hasNext()) {
            UploadTask task = iterator.next();
            if (task.getTaskId() == taskId) {
                return task;
            }
        }
        
        return null;
    }
    
    /**
     * Create a new drive file.
     */
    private DriveId createDriveFile(String trackingTag, String path) {
    	
		// Blocking calls (await) are acceptable only because this runs on the worker thread.
		DriveFolder.DriveFileResult fileResult = appFolder.createFile(apiClient,
				(new MetadataChangeSet.Builder())
					.setTitle((new File(path)).getName())
					.setMimeType(getString(R.string.app_mime))
					.build(),
				null,
				(new ExecutionOptions.Builder())
					.setNotifyOnCompletion(true)
					.setTrackingTag(trackingTag)
					.build()
		).await();
		
		if (!fileResult.getStatus().isSuccess()) {
			return null;
		}
		
		DriveFile driveFile = fileResult.getDriveFile();
		
		// resource id is not available until after creation
		DriveResource.MetadataResult result = driveFile.getMetadata(apiClient).await();
        
		if (result.getStatus().isSuccess()) {
		    return driveFile.getDriveId();
		}
		
        return null;
    }
    
    /**
          * Task is finished after media or preview is uploaded. It broadcasts 
          * the result, and if the upload failed, removes the saved file record.
          */
		 private void finishTask(UploadTask task, boolean success) {

		        // Listeners receive the media path and the success flag. On failure the saved
		        // record (under the preview name if there is one, else the media name) is dropped.
		        Intent intent = new Intent("f");
		        intent.putExtra("e0", task.getMediaPath());
		        intent.putExtra("m", success);
		        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		        
		        if (!success) 
		        	removeFileRecord((new File(task.hasPreview() ? task.getPreviewPath() : task.getMediaPath())).getName());
		        
				pendingTasks.remove(task);
		        
		        // stopSelf(startId) stops the service only if this is the most recent start id, so
		        // earlier tasks finishing do not kill later ones.
		        this.stopSelf(task.getTaskId());
		}

    /**
     * Remove the entry from preference manager.
     */
    private void removeFileRecord(String key) {
    	
        // update the database
        SharedPreferences mediaData = this.getSharedPreferences(this.getString(R.string.drive_file_record), Context.MODE_PRIVATE);
        if (mediaData != null) {
        	
            SharedPreferences.Editor editor = mediaData.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    /**
     * Handles a drive completion event, routed to its task by the tracking tag 
     * ("taskId:stage").
     */
    private void processCompletionEvent(String resId, int completionEvent, String trackingTag) {
    	
        // The command doubles as the completion status; 0 means success and any other value means
        // failure.
        boolean allDone = true;
        if (completionEvent != 0)
        	allDone = false;
        
        if (trackingTag != null) {
        	String[] params = trackingTag.split(":");
        	// Tags must be exactly "taskId:stage". Anything else is reported and ignored.
        	if (params.length != 2) {
        		
        		FirebaseCrash.report(new Exception("processCompletionEvent: tracking tag format wrong"));
        		return;
        	}
        	
        	int taskId, stage;
        	try {
        		taskId = Integer.parseInt(params[0]);
        		stage = Integer.parseInt(params[1]);
        	}
        	catch (Exception e) {
        		FirebaseCrash.report(e);
        		return;
        	}
        	
        	UploadTask task = findTask(taskId);
        	if (task != null) {
			    switch (stage) {
				case 1:
					
		    		DriveId driveId = DriveId.decodeFromString(resId);
		    		// Matches the event to the file this task created; events for other files with
		    		// the same tag are ignored. One that comes before the create has returned (no id
		    		// yet) is taken as this task's file.
		    		if (task.getDriveId() == null || task.getDriveId().equals(driveId)) {
		    			
		    			task.setDriveId(driveId);
		    			task.onResourceIdResolved(allDone);
		    		}
		    		
					break;
				case 2:
					
					task.onMediaResult(allDone);
					break;
				case 3:
	
					task.onPreviewResult(allDone);
					break;
			    }
        	}
        }
    }
    
    
//--------------------- broadcast commands --------------------------------------------
    /**
     * This receiver listens to commands from broadcaster.
     */
    private BroadcastReceiver commandReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			int command = intent.getIntExtra("u", -1);

			String resId = intent.getStringExtra("z");
        	String trackingTag = null;
	    	// The tracking tag is read only when "z5" is 1; otherwise it stays null and the event
	    	// is dropped.
	    	if (intent.getIntExtra("z5", -1) == 1) {
	    		
	    		//check if there is tracking tag
	            trackingTag = intent.getStringExtra("z60");
	        }

		    switch (command) {
			default: //communicate with drive client
				processCompletionEvent(resId, command, trackingTag);
				break;
		    }
		}
    };
    
    private void logUploadInfo(String imagePath, String videoPath, String videoId) {
        
        GalleryFiles.writeUserComment(imagePath, "resId=" + videoId + 
                				 "size=" + (new File(videoPath)).length());
    }
    
//----------------- connect google play service --------------------------------
//----------------- connect google play service --------------------------------
    
    private boolean connectDriveClient() {
    	
		// connect google api client with google play service 
		apiClient = new GoogleApiClient.Builder(this)
			.addApi(Drive.API)
			.addScope(Drive.SCOPE_FILE)
			.build();
		
		//TODO: timeout and set connection state flags in the callback
		final CountDownLatch latch = new CountDownLatch(1);
		apiClient.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
			public void onConnectionSuspended(int cause) {
			}
			
			public void onConnected(Bundle connectionHint) {
				
				latch.countDown();
			}
		});
		apiClient.registerConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
			public void onConnectionFailed(ConnectionResult result) {
				
				latch.countDown();
			}
		});
		apiClient.connect();
		
		try {
			latch.await();
		} catch (InterruptedException e) {
		
			return false;
		}
		
		if (!apiClient.isConnected())
			return false;
		
		return true;
    }
    
    /**
     * Free space must strictly exceed the preview plus media sizes. Example: limit 1000, used 400,
     * files 600 gives false. An I/O error also counts as not enough, and that case is broadcast
     * with command 1.
     */
    private boolean hasEnoughSpace(UploadTask task, com.google.api.services.drive.Drive driveService) {
    	
		boolean result = false;
    	String previewPath = task.getPreviewPath();
    	String mediaPath = task.getMediaPath();
    	
    	long chunkSize = 0;
    	
    	if (previewPath != null)
    		chunkSize += (new File(previewPath)).length();
    		
    	if (mediaPath != null)
    		chunkSize += (new File(mediaPath)).length();
    	
		try {			
			//check quota
			About quota = driveService.about().get().execute();
			if ((quota.getQuotaBytesTotal() - quota.getQuotaBytesUsed()) > chunkSize)
				result = true;

		} catch (IOException e) {
			e.printStackTrace();
		}

		//broadcast if quota limit reached
		if (!result) {
			Intent intent = new Intent("e");
	        intent.putExtra("u", 1);
	        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		}
		
		return result;
    }
    
    private boolean uploadContents(String trackingTag, DriveId mediaDriveId, String path) {
    	
    	boolean result = false;
    	
		DriveFile driveFile = mediaDriveId.asDriveFile();
    	try {
			DriveApi.DriveContentsResult contentsResult = driveFile.open(
						apiClient, DriveFile.MODE_WRITE_ONLY, null).await();
			
			if (!contentsResult.getStatus().isSuccess()) 
				return result;
			
			DriveContents contents = contentsResult.getDriveContents();
			
		    InputStream is = null;
		    OutputStream os = null;
		    os = contents.getOutputStream();
		    is = new FileInputStream(path);
		    
		    // Copies in 1 KB chunks into the write-only Drive contents. The output stream is left
		    // for commit.
		    byte[] buf = new byte[1024];
		    
		    int bytesRead;
		    while ((bytesRead = is.read(buf)) != -1) 
		    	os.write(buf, 0, bytesRead);
		    
		    is.close();		    
	
			// The commit carries the tracking tag, so its later completion event drives the stage
			// logic.
			com.google.android.gms.common.api.Status status = 
					contents.commit(apiClient, null,//null if we don't need to update metadata
							(new ExecutionOptions.Builder())
							.setNotifyOnCompletion(true)
							.setTrackingTag(trackingTag)
							.build()
					).await();

			if (status.getStatus().isSuccess())
				result = true;
			else
				result = false;		
		} catch (Exception e) {
			
			FirebaseCrash.report(e);
			result = false;
		}
		
		return result;
	}
    /**
     * Save the file information into the preference manager.
     */
    private void saveFileRecord(String key, String value) {
    	
        // update the database
        SharedPreferences mediaData = this.getSharedPreferences(this.getString(R.string.drive_file_record), Context.MODE_PRIVATE);
        if (mediaData != null) {
        	
            SharedPreferences.Editor editor = mediaData.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }
}
