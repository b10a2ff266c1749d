/*
 * Downloads one file over HTTP on a background thread, either into memory or into a temporary
 * file, and leaves the outcome in state for the caller to read through getStatus, getData,
 * getFile, getLastModified and getResponseCode. A static flag lets only one instance use the
 * network at a time; the others wait in 100 ms steps until it clears or they are cancelled. On
 * failure the thread asks the activity handler for a dialog and then polls waitingDialog, which
 * onClick or cancel() clears on the UI thread. cancel() and the game's exitRequested flag stop
 * every wait and read loop.
 */
package be.landavik.advm;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

public class DownloadThread extends Thread implements DialogInterface.OnClickListener
{
	// ステータス
    private int	state;
    /**
     * Values of state. FAILED holds only while a retry dialog is pending; CONTINUE means a local
     * copy of the file is used instead of the download.
     */
    static final int	IDLE				= 0;
    static final int	DOWNLOADING			= 1;	// ダウンロード中
    static final int	FAILED				= 2;	// 失敗（リトライ確認中）
    static final int	EXCEPTION_FAILED	= 3;	// 例外で失敗
    static final int	ERROR_FAILED		= 4;	// エラーで失敗
    static final int	COMPLETED			= 5;	// 完了
    static final int	CANCEL				= 6;	// キャンセル
    static final int	CONTINUE			= 7;	// オフラインで続行

    // 通信スレッドが動作中かどうか
    private static final AtomicBoolean	running = new AtomicBoolean(false);
    
	// 接続
	private HttpURLConnection	connection = null;
	// 接続先URL
	private	URL		url = null;
	// 親アクティビティ
	private advmActivity	activity = null;
	private GameState	gameState = null;
	// エラーのタイプ
	private int errorKind = 0;
    /**
     * Values of errorKind. CONNECTION_FAILED offers a retry; the other two only end the game.
     */
    private static final int	CONNECTION_FAILED = 1;
    private static final int	EXCEPTION_OCCURRED = 2;
    private static final int	ERROR_OCCURRED = 3;
    
    /**
     * Used only when keepData is false. It is named fileName plus ".tmp" in advmActivity.pkgDir
     * and replaced on each read attempt.
     */
    private File		tempFile = null;
    
    private InputStream	inputStream;
    
    // 受信データのバッファ
    private ByteArrayOutputStream	buffer;
    
    /**
     * Built by showErrorDialog; run() clears it after each wait ends.
     */
    private	AlertDialog	dialog;
    // 受信したデータ
    private byte[]	data;

    // 現在の接続が解除されるか？
    private boolean	cancelled;
    
    // ダウンロードに失敗したか？
    private boolean	failed;
    
    // ダイアログのクリックを待っているか？
    private boolean	waitingDialog;

	// 受信データをメモリに保持するか
    private boolean keepData;
    
    // 総計データサイズ
    private int contentLength;
    // レスポンスコード
    private int responseCode;
    // ResponseMessage
    private String responseMessage;
    // ファイル名
    private String fileName;
    // url
    private String fullUrl;
    // If-Modified-Since
    private long ifModifiedSince;
    // 最終更新日
    private long lastModified;
    // 通信に失敗してリトライが必要か？
    private boolean	needsRetry;
    /**
     * Only stores the arguments; nothing is fetched until the thread starts. An ifModifiedSince of
     * 0 sends no conditional header, and keepData chooses the memory buffer over the temporary
     * file.
     */
    public DownloadThread(advmActivity activity, GameState gameState, String baseUrl, String fileName, long ifModifiedSince, boolean keepData)
    {
    	super("advmComm :" +  baseUrl + "/" + fileName);
    	this.activity = activity;
    	this.gameState = gameState;
    	
    	this.inputStream	= null;
    	this.buffer 		= null;
    	this.dialog			= null;
    	this.data			= null;
    	this.cancelled 		= false;
    	this.failed	= false;
    	this.waitingDialog = false;
    	this.contentLength = 0;
    	this.responseCode	= 0;
    	this.responseMessage = "";
    	this.fileName = fileName;
    	this.fullUrl = baseUrl + "/" + fileName;
    	this.keepData	= keepData;
    	this.ifModifiedSince = ifModifiedSince;
    	this.lastModified	= 0;
    	this.state			= IDLE;
		DebugLog.log(">>--- advmComm new !!! url="+ fullUrl);
    }
    
    /*
	 * エラーダイアログの表示を要求する
    */
    private void postDialog(int kind)
    {
    	// Must be set before posting, because showErrorDialog and onClick read it on the other
    	// thread.
    	errorKind	= kind;
    	// Carries this instance to the activity handler under message code 15; the dialog itself
    	// is built later, in showErrorDialog.
    	sendMessage(new GameMessage(activity, gameState, 15, this));
    }

	private void sendMessage(GameMessage m)
	{
    	Message msg	= new Message();
    	msg.what		= m.what;
    	msg.obj		= m;
		activity.handler.sendMessage(msg);   
	}

	/**
	 * Null unless keepData was true and run() finished a download with a full body.
	 */
	public byte[] getData()
	{
		return data;
	}

	public File getFile()
	{
		return tempFile;
	}
	public int getStatus()
	{
		return state;
	}
	/**
	 * Last-Modified of the latest response in milliseconds; 0 if the header was absent or no
	 * response came.
	 */
	public long getLastModified()
    {
    	return lastModified;
    }
	/**
	 * 0 when no attempt obtained a status line.
	 */
	public int getResponseCode()
    {
    	return responseCode;
    }

	
    public void cancel()
    {
    	// Active states become CANCEL. An open retry dialog is dismissed and the game released
    	// here, since onClick will no longer run; one not yet built is left to its own onClick.
    	// IDLE and COMPLETED keep their state.
    	switch(state)
    	{
    	default:
    		this.cancelled	= true;
    		state	= CANCEL;
    		if(waitingDialog && dialog != null)
			{
				dialog.dismiss();
				dialog = null;
				AdvmRunner.endModal(gameState);
				this.needsRetry	= false;
				this.waitingDialog	= false;
			}
    		break;
    	case COMPLETED:
    	case IDLE:
			this.cancelled	= true;
			break;
    	}
    }
	// （UIThread）
	public void showErrorDialog()
	{
		// Each shown dialog is preceded by beginModal; endModal in onClick or cancel() balances
		// it.
		try{
			switch(errorKind)
			{
			case CONNECTION_FAILED:
			    AdvmRunner.beginModal(gameState);
				dialog = new AlertDialog.Builder(activity).create();
				dialog.setMessage("通信エラーが発生しました。\nリトライしますか？");
				dialog.setButton("リトライ",this);
				dialog.setButton2("終了",this);
				// Not cancelable, so the back key cannot close the dialog without onClick;
				// otherwise run() would keep polling waitingDialog.
				dialog.setCancelable(false);
				dialog.show();
				break;
			case ERROR_OCCURRED:
			case EXCEPTION_OCCURRED	:
		    	AdvmRunner.beginModal(gameState);
				dialog = new AlertDialog.Builder(activity).create();
				dialog.setMessage("通信エラーが発生しました。\nゲームを終了します。");
				dialog.setButton("OK",this);
				dialog.setCancelable(false);
				dialog.show();
				break;
			}
        }catch(Exception e)
        {
        	// No answer can come from a dialog that did not show; it counts as 終了.
        	onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
	}
	
	// (UIThread)
	public void deleteTempFile()
	{
		if(tempFile!= null)
		{
			tempFile.delete();
		}
		// Back to IDLE, so a later cancel() only sets cancelled.
		state = IDLE;
		System.gc();
	}
	
	// 処理をアボートさせる(UIThread)
	public void abort()
	{
		// Every loop in run() treats exitRequested like cancelled and stops at its next check.
		gameState.exitRequested = true;
	}
	
	// ダイアログがクリックされたときのリスナー（UIThreadで呼ばれる）
	@Override
	public void onClick(DialogInterface d, int which)
	{
		switch(errorKind)
		{
		case CONNECTION_FAILED:
			// BUTTON_POSITIVE (リトライ) does nothing here. needsRetry stays true as run() left it, so
			// the retry loop starts over.
			if(which == DialogInterface.BUTTON_NEGATIVE)
			{
				needsRetry	= false;
				// A .pkg file falls back to a local copy when one exists, and run() then ends in
				// CONTINUE instead of COMPLETED.
				if(this.fileName.endsWith(".pkg"))
				{
					if(advmActivity.hasLocalFile(fileName))
					{
						DebugLog.log("comm offline ON. Continue game.");
						state = CONTINUE;
					}
					else
					{
						DebugLog.log("comm offline OFF. Break game.");
						abort();
					}
				}
				else
				{
					abort();
				}
				
			}
			break;
		case EXCEPTION_OCCURRED	:
		case ERROR_OCCURRED:
			abort();
			break;
		}
		// Runs for every kind and button to balance beginModal. Clearing waitingDialog last
		// releases run()'s polling loop.
		AdvmRunner.endModal(gameState);
		this.waitingDialog = false;
	}

	@Override
	public void run()
    {
        byte[] buf = new byte[10240];
        int read	= 0;
        // A thread cancelled while waiting returns with CANCEL and never touches running.
        while(!running.compareAndSet(false, true))
        {
        	if(cancelled | gameState.exitRequested)
        	{
        		state	= CANCEL;
        		return;
        	}
        	try{
        		this.sleep(100L);
        	}
        	catch(Exception e)
        	{
        		
        	}
        }
        DebugLog.log(">>---comm start.--- " + fullUrl);
        try{
  	        if(keepData)
  	        {
  	      		// Made once and reset before each attempt, so a partial body from a failed attempt
  	      		// is dropped.
  	      		buffer 		= new ByteArrayOutputStream(0);
  	        }
			url = new URL(fullUrl);

			retry:
			while(true)
			{
		        /*-------------- 通信開始 -----------*/
				state	= DOWNLOADING;
				needsRetry = false;
				// 抜けた後に受信結果を判定する
				evaluate:
				{
					// With no active network, no HTTP is tried. A local file gives CONTINUE;
					// otherwise needsRetry leads to the retry dialog.
					ConnectivityManager connectivityManager = (ConnectivityManager)activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);

					if(connectivityManager.getActiveNetworkInfo() == null)
					{
						failed = false;
						if(advmActivity.hasLocalFile(fileName))
						{
							state	= CONTINUE;
						}
						else
						{
							needsRetry	= true;
						}
						break evaluate;
					}

					// Up to three connection attempts. A success breaks out before the 500 ms
					// sleep. After three failures, failed stays true and responseCode keeps the
					// last value seen.
					for(int retryCount = 0; retryCount < 3; ++retryCount)
					{
						// Cleared so that values from an earlier attempt do not reach the status
						// switch below.
						contentLength	= 0;
					    responseCode	= 0;
					    if(inputStream != null)
					    {
					    	inputStream.close();
					    	inputStream	= null;
					    }
					    if(keepData)
					    {
					    	buffer.reset();
					    }
					    System.gc();
					    failed = false;
					    try{
					    	// 接続
				        	DebugLog.log(">>ModifiedSince=" +ifModifiedSince+ " " +fullUrl);                    
					    	// The last package segment names the app in the User-Agent; for
					    	// example, package a.b.demo gives "demo".
					    	String[] array = activity.getPackageName().split("\\.");
					    	String appName	= array[array.length-1];
							String versionName = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
							String osVersion	= Build.VERSION.RELEASE;
							String modelName	= Build.MODEL;
							String buildCode	= Build.ID;
							// Disables persistent connections, so each attempt opens a fresh
							// socket.
							System.setProperty("http.keepAlive", "false");
							connection = (HttpURLConnection) this.url.openConnection();
					    	connection.setRequestMethod("GET");
					    	connection.setRequestProperty("User-Agent", appName + "/"+versionName+" (Android "+osVersion + "; "+ modelName + " Build/" + buildCode + ")");
					    	if(ifModifiedSince != 0)
					    	{
					    		this.connection.setIfModifiedSince(ifModifiedSince);
					    	}
					    	connection.connect();
					    	contentLength = connection.getContentLength();
					    	responseCode	= connection.getResponseCode();
					    	responseMessage = connection.getResponseMessage();
					    	lastModified	= connection.getLastModified();
					    	DebugLog.log(">>LastModified= " + lastModified);
					    	// HttpURLConnection throws here for error statuses. That attempt then
					    	// counts as failed, but responseCode already holds the status for the
					    	// switch below.
					    	inputStream	= connection.getInputStream();
					    	break;
					    }
						catch(Exception e)
						{
							e.printStackTrace();
							failed	= true;
							if(connection != null)
							{
								connection.disconnect();
							}
						}
					    try{
							sleep(500L);
						}
						catch(Exception e)
						{
						}
						if(advmActivity.hasLocalFile(fileName))
						{
							state	= CONTINUE;
							needsRetry	= false;
							failed		= false;
							break;
						}
					}
					
					if(state != CONTINUE)
					{
						switch(responseCode)
						{

						// 成功: 読み取り用
						case HttpURLConnection.HTTP_OK:
							break;
						case HttpURLConnection.HTTP_NOT_MODIFIED:
							DebugLog.log("Not Modified.");
							// 304 has no body to read. Setting cancelled makes the check below
							// leave the retry loop with COMPLETED and no data.
							state = COMPLETED;
							cancelled = true;
							break;
						case HttpURLConnection.HTTP_INTERNAL_ERROR:
						case HttpURLConnection.HTTP_UNAVAILABLE:
						case HttpURLConnection.HTTP_GATEWAY_TIMEOUT:
						// 0 means no attempt got a status; getResponseCode returns -1 when the
						// response is not valid HTTP.
						case		0:
						case		-1:
							needsRetry = true;
							if(advmActivity.hasLocalFile(fileName))
							{
								state	= CONTINUE;
								needsRetry	= false;
							}
							break;
						default:
							// Any other status, such as 404, reaches the outer catch, which gives
							// EXCEPTION_FAILED and the end-the-game dialog.
							throw new Exception("Error. Response code=" + responseCode);
						}
					}

			        /*-------------- 通信完了 -----------*/

					//コントロールフラグを処理
					
					if(state == CONTINUE || failed)
					{
						// With CONTINUE or three failed attempts nothing is read; failed leads to
						// the retry dialog below.
						break evaluate;
					}
					
					if(cancelled | gameState.exitRequested)
					{
						break retry;
					}
					try
					{
						// A 5xx status or lost connection set needsRetry, so the body is skipped.
						if(!needsRetry)
						{
							if(keepData)
							{
					            while(!(cancelled | gameState.exitRequested))
					            {
					            	read  	= inputStream.read(buf);
					                if(read  < 0)
					                {
					                    break;
					                }
					                buffer.write(buf, 0, read);
					            }
					            buffer.flush();
					            int size	= buffer.size();

					            if(cancelled | gameState.exitRequested)
					            {
					            	break retry;
					            }
					            // Content-Length is -1 when unknown, so the check runs only when
					            // the server sent one. For example, 1000 declared but 980 received
					            // sets needsRetry.
					            if(contentLength >= 0)
					            {
					            	if(contentLength != size)
					            	{
					            		needsRetry = true;
					            	}
					            }
							}
							else
							{
								if(tempFile != null)
								{
									tempFile.delete();
								}
								// One temporary file is used per attempt; an earlier one is
								// deleted first.
								tempFile	= new File(advmActivity.pkgDir,fileName+".tmp");
						        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile), 10 * 1024);  
						        BufferedInputStream bis = new BufferedInputStream(inputStream, 10 * 1024);
								int total = 0;
								try{
									while ((read = bis.read(buf)) != -1 && !(cancelled | gameState.exitRequested))
									{
										bos.write(buf, 0, read);
										total += read;
									}
									bos.flush();
						            if(cancelled | gameState.exitRequested)
						            {
						            	break retry;
						            }
						            if(contentLength >= 0)
						            {
						            	if(contentLength != total)
						            	{
						            		needsRetry = true;
						            	}
						            }
								}
								finally
								{
									bos.close();
								}
							}
						}
					}
					catch(Exception e)
					{
	            		// A read or write error during the body is treated like a lost connection.
	            		needsRetry = true;
	            		if(advmActivity.hasLocalFile(fileName))
	            		{
	            			state	= CONTINUE;
	            			needsRetry	= false;
	            		}
					}
				}
				
	            // On success data is filled only when not falling back to the local file.
	            if(!needsRetry && !failed)
	            {
	            	if(state != CONTINUE)
	            	{
	            		if(keepData)
	            		{
	            			data	= buffer.toByteArray();
	            		}
		            	state	= COMPLETED;
	            	}
	            	break;
	            }
	            else
	            {
	            		// Asks for the CONNECTION_FAILED dialog and polls every 100 ms until
	            		// onClick answers, or until cancel or exit.
	            		failed	= false;
        				needsRetry = true;
        				state = FAILED;
        				waitingDialog = true;
						postDialog(CONNECTION_FAILED);
						while(waitingDialog)
						{
							if(cancelled | gameState.exitRequested)
							{
								// A cancel or exit stops the wait without retrying.
								needsRetry = false;
								break;
							}
							try{
								sleep(100L);
							}
							catch(Exception e)
							{
								
							}
						}	
						dialog = null;
						if(!needsRetry)
						{
							// A declined retry ends the loop; any state but CONTINUE becomes
							// COMPLETED.
							if(state != CONTINUE)
	            			{
								state = COMPLETED;
	            			}
							break;
						}
				}
			}	// ループ終了
		}
		catch(Error e)
		{
			failed	= true;
			state	= ERROR_FAILED;
		}
		catch(Exception e)
		{
			failed	= true;
			state	= EXCEPTION_FAILED;
		}
		finally
		{
			try
			{
				// data was already copied out of buffer, so closing and nulling it does not affect
				// getData.
				if(buffer != null)
				{
					buffer.close();
					buffer = null;
				}
			}
			catch(Exception e)
			{
				
			}
			try
			{
				if(inputStream != null)
				{
					inputStream.close();
				}
			}
			catch(Exception e)
			{
				
			}
		}
        // A failure caught above shows the end-the-game dialog. Its onClick calls abort(), and the
        // state then becomes COMPLETED.
        if(failed)
        {
        	waitingDialog = true;
        	postDialog((state == EXCEPTION_FAILED ? EXCEPTION_OCCURRED : ERROR_OCCURRED));
			while(waitingDialog)
			{
				if(cancelled | gameState.exitRequested)
				{
					break;
				}
				try{
					sleep(100L);
				}
				catch(Exception e)
				{
				}
			}
			dialog = null;
			state = COMPLETED;
        }
        // Frees the slot so the next waiting instance can claim it.
        running.set(false);
	    this.cancelled	= false;
		DebugLog.log(">>---comm fin.--- " + fullUrl);
     }
}
