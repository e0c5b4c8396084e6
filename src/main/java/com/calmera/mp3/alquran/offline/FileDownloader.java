package com.calmera.mp3.alquran.offline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * FileDownloader is a service that downloads a file from the web. The file is
 * stored at the path given by the {@link #PARAM_KEYS_TO_PATH} extra of the
 * intent; if that path is a folder, a file name is guessed from the URL.
 * Status of the download is reported through local broadcasts with the
 * DOWNLOADING, DOWNLOADED, CANCELLED, PROGRESS and ERROR actions below,
 * all in the default category.
 */

public class FileDownloader extends IntentService {

	/**
	 * Action sent to the local broadcaster for notifying when download has started.
	 */
	public static final String BROADCAST_DOWNLOADING = "com.calmera.mp3.alquran.offline.FileDownloader.broadcast.DOWNLOADING";
	
	/**
	 * Action sent to the local broadcaster for notifying when download has been completed. 
	 */
	public static final String BROADCAST_DOWNLOADED = "com.calmera.mp3.alquran.offline.FileDownloader.broadcast.DOWNLOADED"; 

	
	/**
	 * Action sent to local broadcaster for notifying when file download has been cancelled
	 * via the ACTION_CANCEL message.
	 */
	public static final String BROADCAST_CANCELLED = "com.calmera.mp3.alquran.offline.FileDownloader.broadcast.CANCELLED";  
	
	/**
	 * Action sent to local broadcaster for posting the progress of the
	 * file download.
	 */ 
	public static final String BROADCAST_PROGRESS = "com.calmera.mp3.alquran.offline.FileDownloader.broadcast.PROGRESS"; 
	
	/**
	 * Action sent to local broadcaster for notifying an error when
	 * handling the downloading of the file. 
	 */
	public static final String BROADCAST_ERROR = "com.calmera.mp3.alquran.offline.FileDownloader.broadcast.ERROR";
	/**
	 * Action to cancel the current download. The FROM_URI extra selects the
	 * download by its URL and the TIMESTAMP extra cancels it only if it was
	 * started at or before that time. Without a FROM_URI extra the current
	 * download is cancelled regardless of the timestamp.
	 */

	
	public static final String ACTION_CANCEL = "com.calmera.mp3.alquran.offline.FileDownloader.action.CANCEL";
	
	/**
	 * Extra to specify the file or folder into which the file from the URL
	 * given by the FROM_URI extra has to be stored
	 */
	public static final String PARAM_KEYS_TO_PATH = "com.calmera.mp3.alquran.offline.extra.TO_PATH";
	
	
	/**
	 * Optional boolean extra to indicate that existing file needs to 
	 * be overwritten. Defaults to true if not specified.
	 */
	public static final String PARAM_KEYS_OVERWRITE = "com.calmera.mp3.alquran.offline.extra.OVERWRITE";

	/**
	 * Volatile because onStartCommand runs on the main thread, while onHandleIntent and the
	 * download run on the service's worker thread.
	 */
	private volatile long timestamp;
	private volatile String fromUri;
	private volatile boolean cancelled;

	/**
	 * A new listener is made for each download; the cancel paths set its flag so the running
	 * download sees it.
	 */
	volatile ProgressListener progressListener;
    LocalBroadcastManager localBroadcastManager;

	
    public FileDownloader() {
		super( FileDownloader.class.getSimpleName() );
	}
    
    @Override
    public void onCreate(){
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance( this );
    }
    
    @Override
    public void onDestroy(){
    	// Stopping the service also flags the running download, so its next progress callback
    	// reports cancellation.
    	cancelled = true;
    	if( progressListener != null ) progressListener.cancelled = true;
    	super.onDestroy();
    }
    
	@Override
	protected void onHandleIntent( Intent intent ) {
		// A queued cancel was handled in onStartCommand and does nothing here.
		if( ACTION_CANCEL.equals(intent.getAction()) ) return;
		// A cancel ends only the download it was meant for, not the ones queued after it.
		cancelled = false;
		
		fromUri = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
		timestamp = intent.getLongExtra("com.calmera.mp3.alquran.offline.extra.TIMESTAMP", 0);
		String toPath = intent.getStringExtra(PARAM_KEYS_TO_PATH);
		String acceptHeader = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.calmera.mp3.alquran.offline.extra.UNACCEPTABLE_MIME_TYPES");
		boolean overwrite = intent.getBooleanExtra(PARAM_KEYS_OVERWRITE, true);
		
		File file = null;
		// A missing URL or path only produces an error broadcast; nothing is downloaded.
		if( fromUri == null || toPath == null ) {
			broadcastError( fromUri, getString(R.string.error_invalid_parameters), intent );
		}else if( (file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent)) != null ) {
			// A cancel may arrive while the download runs, so the flag is checked after it returns
			// rather than before.
			if( cancelled ){
				broadcastCancelled(fromUri, intent);
			}else{
				broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
			}
		}
		else{
			if( cancelled ){
				broadcastCancelled(fromUri, intent);
			}
		}	
	}

	/**
	 * Handles the cancel action as soon as it arrives, while a download
	 * may still be running.
	 */
	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if( intent != null && intent.getAction() != null && 
			intent.getAction().equals(ACTION_CANCEL)){
				
			//--- get parameters
			String url = intent.getStringExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI");
			// Zero on either side disables the timestamp check. Example: a download started at
			// 1000 is cancelled by 1000 or 1200, but not by 900.
			long timestamp = intent.getLongExtra("com.calmera.mp3.alquran.offline.extra.TIMESTAMP", 0);
			
			//--- check the cancellation match criteria
			boolean intentTimestampMatches = (timestamp==0 || this.timestamp==0 || 
											  timestamp >= this.timestamp); 
			// A null URL cancels whatever is running; an empty URL never matches.
			boolean matches = url == null ||	// url was not specified 
							  ( 
									url.length() > 0 && 
									url.equals(this.fromUri) && 
									intentTimestampMatches
							  ); 
			
			//--- downloading task must be cancelled to match the cancellation
			//--- intent task
			if( matches ) {
				cancelled = true;
				if( progressListener != null ) progressListener.cancelled = true;
				// This reports the URL of the running download, not the URL in the cancel intent,
				// along with the cancel intent's extras.
				broadcastCancelled( fromUri, intent );
				// The service keeps running, so the downloads queued behind this one still run.
			}
		}
		
	    // The cancel intent is still passed to the base class, which queues it like any other
	    // intent; onHandleIntent does nothing with it when it is handled later.
	    return super.onStartCommand( intent, flags, startId );
	}
	
	private File downloadFile( 
						String url, 
						String path, 
						String acceptHeader,
						Collection<String> unacceptableMimeTypes,
						boolean overwrite,
						Intent intent) {
		
		if( url == null || path == null ) return null;
		
		File file = new File(path);
		// A folder gets a file name guessed from the URL; a null guess throws, and nothing here
		// catches it.
		if( file.isDirectory() ) {
			String filename = URLUtil.guessFileName(url, null, null);
			if( filename == null ) 
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			file = new File(file, filename);
		}
		
		// With overwrite off, an existing file is returned untouched and the caller reports it as
		// downloaded.
		if( overwrite == false && file.exists() ) return file;
		
		WifiManager.WifiLock wifiLock;
        wifiLock = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
		try{
			//---  the WifiLock is released in the finally clause below. 
			if( wifiLock != null ) {
				// Not reference counted, so the single release in the finally clause frees the
				// lock however often it was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					// A lock that cannot be acquired is only logged; the download goes ahead
					// without it.
					wifiLock.acquire();
				}
				catch( UnsupportedOperationException e) {
	                e.printStackTrace();
	            }	
			}
			
			broadcastDownloading( url, file.getAbsolutePath(), intent );
			// Stored before the fetch starts so that a cancel or onDestroy can flag it
			// mid-download.
			FetchFile.download(url, file, acceptHeader, unacceptableMimeTypes, (progressListener=new ProgressListener(url, new Intent(intent))) );
			return file;
		}
		catch( IOException ioException ) {
			// Only IOException becomes an error broadcast; the method then returns null.
			ioException.printStackTrace();
			broadcastError( url, ioException.getMessage(), intent );
		}
		finally{
            if(wifiLock != null && wifiLock.isHeld()) wifiLock.release();	
		}
		
		return null;
	}

	/**
	 * The broadcast helpers copy the request's extras first, so the URL and path put afterwards
	 * replace any extras of the same name.
	 */
	private void broadcastDownloading(String url, String destination, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_DOWNLOADING );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( intent != null ) broadcastIntent.putExtras(intent.getExtras());
        
        broadcastIntent.putExtra( "com.calmera.mp3.alquran.offline.extra.FROM_URI", url );
        broadcastIntent.putExtra( PARAM_KEYS_TO_PATH, destination );
        localBroadcastManager.sendBroadcast( broadcastIntent );
	}

	private void broadcastDownloaded(String url, String destination, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_DOWNLOADED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( intent != null ) broadcastIntent.putExtras(intent.getExtras());
        
        broadcastIntent.putExtra( "com.calmera.mp3.alquran.offline.extra.FROM_URI", url );
        broadcastIntent.putExtra( PARAM_KEYS_TO_PATH, destination );
        localBroadcastManager.sendBroadcast( broadcastIntent );
	}

	private void broadcastError( String url, String errMsg, Intent intent ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_ERROR );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( intent != null ) broadcastIntent.putExtras(intent);
        
        broadcastIntent.putExtra( "com.calmera.mp3.alquran.offline.extra.FROM_URI", url );
        broadcastIntent.putExtra( "com.calmera.mp3.alquran.offline.extra.ERROR_MESSAGE", errMsg );
        localBroadcastManager.sendBroadcast( broadcastIntent );
	}
	
	private void broadcastCancelled( String url, Intent intent ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction( BROADCAST_CANCELLED );
        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
        if( intent != null ) broadcastIntent.putExtras(intent);
        broadcastIntent.putExtra( "com.calmera.mp3.alquran.offline.extra.FROM_URI", url );
        localBroadcastManager.sendBroadcast( broadcastIntent );
	}

    private final class ProgressListener implements FetchFile.FetchCallback
    {
    	volatile boolean cancelled;
    	private long totalBytes;
    	private String url;
    	private Intent intent;
    	
    	ProgressListener(String url, Intent intent) {
			this.url = url;
    		this.intent = intent;
    	}
    		
    	@Override
		public final boolean onProgress( long n ) 
        {
    		if( cancelled == false ) {
    			broadcastProgress( url, n, totalBytes, intent);
    		}
    		return cancelled;
        }

		private void broadcastProgress(
							String url, 
							long progressBytes, 
							long totalBytes,
				       		Intent intent) {
			
	        Intent broadcastIntent = new Intent();
	        broadcastIntent.setAction( BROADCAST_PROGRESS );
	        broadcastIntent.addCategory( Intent.CATEGORY_DEFAULT );
	        if( intent != null ) broadcastIntent.putExtras(intent.getExtras());
	        broadcastIntent.putExtra("com.calmera.mp3.alquran.offline.extra.FROM_URI", url);
	        broadcastIntent.putExtra("com.calmera.mp3.alquran.offline.extra.PROGRESS_BYTES", progressBytes);
	        broadcastIntent.putExtra("com.calmera.mp3.alquran.offline.extra.TOTAL_BYTES", totalBytes);
	        localBroadcastManager.sendBroadcast( broadcastIntent );        
		}

		@Override
		public final void setTotalBytes(long n) {
			// Stays 0 until set, so earlier progress broadcasts report a total of 0.
			totalBytes = n;
		}		
		
    	/**
    	 * Example: 100 MiB gives 5 MiB; 20 MiB gives 1 MiB, which is raised to the 2 MiB minimum;
    	 * an unknown size of 0 gives 2 MiB.
    	 */
    	@Override
    	public final int getBufferSize()
    	{
    		//--- buffer of 5% of the size of the file with a minimum
    		//--- of 2 MiB
    		int buffSize = Math.max((int)(this.totalBytes  * 0.05), 2*1024 * 1024);
    		
    		return buffSize;
    	}
    }
}
