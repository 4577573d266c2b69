/*
 * Keeps a queue of DownloadTask records to upload for the current user and runs at most five
 * uploads at once. A worker thread started in onCreate polls uploadQueue every half second, wraps
 * each entry's UploadTask in an UploadThread and starts it. Each UploadTask fetches an upload key,
 * checks the file, uploads it, then registers the result with insertBoxFile. Progress and outcome
 * go out as broadcasts carrying the task under "boxFileUpload", and toasts are posted to the main
 * thread. Queue, maps, running-thread list and totalBytes are shared between callers, the worker
 * thread and the network callbacks, and all are keyed by makeKey.
 */
package com.bravizo.lib.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.bravizo.doc88lib.util.JsonHelper;
import com.bravizo.doc88lib.util.StringUtils;
import com.bravizo.doc88lib.util.ToastUtils;
import com.bravizo.lib.R;
import com.bravizo.lib.api.client.ApiCallback;
import com.bravizo.lib.api.client.ApiManager;
import com.bravizo.lib.application.Doc88Application;
import com.bravizo.lib.fragment.CloudDocsFragment;
import com.bravizo.lib.model.db.DownloadTask;
import com.bravizo.lib.model.db.DownloadTaskDao;
import com.bravizo.lib.model.db.DocumentRecord;
import com.bravizo.lib.model.db.DocumentRecordDao;
import com.bravizo.reader.util.db.DbSessionHelper;
import com.bravizo.reader.util.http.OkHttpManager;
import com.bravizo.reader.util.http.ResultCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadService extends Service {

	/**
	 * MESSAGE_TOAST is the only message kind uiHandler acts on; arg1 then selects the fixed
	 * upload-failure text (10), the network_error string (11) or, for any other value, the String
	 * in obj.
	 */
	private static final int MESSAGE_TOAST = 1;
	private static final int TOAST_NETWORK_ERROR = 11;
	private static final int TOAST_UPLOAD_ERROR = 10;
	
	/**
	 * Static, so every instance of the service adds to and clears the same container; onDestroy
	 * disposes every pending database job.
	 */
	private static CompositeDisposable disposables = new CompositeDisposable();
	/**
	 * Bound to the main looper, so sendToast may be called from the worker, upload or callback
	 * threads and the toast still shows on the UI thread.
	 */
	private static final Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == MESSAGE_TOAST) {
				String text = null;
				// sendToast(String) leaves arg1 at its default of 0, which matches neither code
				// and so falls through to the obj text.
				if (msg.arg1 == TOAST_UPLOAD_ERROR)
					text = "上传失败";
				else if(msg.arg1 == TOAST_NETWORK_ERROR)
					text = Doc88Application.getAppctx().getString(R.string.network_error);
				else
					text = (String) msg.obj;
				
				if (text != null)
					ToastUtils.showToast(Doc88Application.getAppctx(), text, Toast.LENGTH_SHORT);
					
			}
		}
	};
	
	/**
	 * The worker loop runs only while this is true; onDestroy sets it false so the loop ends after
	 * its current half-second sleep.
	 */
	public boolean serviceRunning;

	public boolean isM_service_running() {
		return serviceRunning;
	}

	public void setServiceRunning(boolean m_service_running) {
		this.serviceRunning = m_service_running;
	}

	/**
	 * Sum of the sizes of files queued or uploading, added in enqueueFile and reduced in
	 * cleanupFile, removeFile and deleteFile; getOverflowResult adds it to the used space.
	 */
	private double totalBytes = 0l;

	public double getTotalBytes() {
		return totalBytes;
	}

	Thread workerThread;
	/**
	 * Maps makeKey of each queued task to the UploadTask that will run it; the worker starts only
	 * entries present here, and cleanupFile removes them.
	 */
	Map<String, UploadTask> taskMap = Collections.synchronizedMap(new HashMap<String, UploadTask>());
	public Map<String, UploadTask> getTaskMap() {
		if (taskMap == null)
			taskMap = new HashMap<String, UploadTask>();
		return taskMap;
	}

	/**
	 * Return codes of uploadFile and addFileOnly; OVERFLOW_NOT is only the internal result of
	 * getOverflowResult when the quota is not exceeded.
	 */
	public static final int DO_UPLOAD_RESULT_OK = 0;
	public static final int DO_UPLOAD_RESULT_ALREADY_IN = 1;
	public static final int DO_UPLOAD_RESULT_OVERFLOW = 2;
	public static final int DO_UPLOAD_RESULT_OVERFLOW_NOT = 3;

	@Override

	public void onCreate() {

		httpManager = OkHttpManager.getInstance();
		serviceRunning = true;
		// The load runs on an io thread, so until it finishes sessionFileMap is empty and
		// enqueueFile treats every file as new.
		loadBoxFiles();
		if (workerThread != null) {
			workerThread = null;
		}
		// Polls the queue and starts at most five uploads at a time
		workerThread = new Thread(() -> {
			while (serviceRunning) {
				try {
					Thread.sleep(500);
					if (uploadQueue.size() > 0) {
						// Only five UploadThreads may sit in runningThreads; a thread leaves the
						// list through cleanupFile, removeFile or deleteFile, which frees a slot.
						if (runningThreads == null || runningThreads.size() < 5) {
							DownloadTask task = uploadQueue.remove(0);
							// A head entry with no UploadTask (for example, removed meanwhile) is
							// put back at the head, so it is looked at again on the next poll.
							if (task != null && taskMap.get(makeKey(task)) != null) {
								UploadThread thread = newUploadThread(taskMap.get(makeKey(task)));
								runningThreads.add(thread);
								// Retry count doubles as a state: 0 failed, 1 uploading, 2
								// finished, 4 accepted by onStartCommand.
								task.setRetryCount(1); // uploading
								thread.start();
							} else {
								uploadQueue.add(0, task);
							}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		});

		workerThread.start();

		super.onCreate();
	}

	/**
	 * Links thread and task both ways so cleanupFile and removeFile can find the thread to drop
	 * from runningThreads.
	 */
	public UploadThread newUploadThread(UploadTask task) {
		UploadThread uploadThread = new UploadThread(task);
		task.setThread(uploadThread);
		return uploadThread;
	}

	OkHttpManager httpManager;

	/**
	 * A plain Thread whose run is the task's run; it keeps the task only as a reference.
	 */
	class UploadThread extends Thread {

		public UploadThread(UploadTask task) {
			super(task);
			this.task = task;
		}

		public UploadTask task;

	}

	/**
	 * Runs one upload as a chain of callbacks: upload key, file check, upload call, then
	 * insertBoxFile; each failure step calls cleanupFile, sets retry count 0 and sends the failure
	 * broadcast.
	 */
	class UploadTask implements Runnable {

		public UploadTask(DownloadTask boxFile) {
			this.boxFile = boxFile;
		}

		public void setThread(UploadThread thread) {
			this.thread = thread;
		}

		UploadThread thread;
		DownloadTask boxFile;

		/**
		 * Only set for non-synchronous tasks; removeFile and deleteFile cancel through it.
		 */
		public Call call;
		/**
		 * Set by removeFile and deleteFile; a later upload failure then deletes the database row
		 * instead of reporting.
		 */
		public boolean cancelled;
		public boolean ignoreError;
		/**
		 * True for tasks from addFileOnly; changes which record is updated after a successful
		 * insert.
		 */
		public boolean synchronous;

		@Override
		public void run() {
			final DownloadTask boxFile = this.boxFile;
			// Step one: the key call must answer with result 1 and an uploadkey, else the task
			// fails.
			ApiManager.getInstance().getUploadKey(new ApiCallback<String>() {
				@Override
				public void onSuccess(String key) {
					try {
						JSONObject jsonObject = new JSONObject(key);
						if(JsonHelper.getIntOrNegative(jsonObject,"result") == 1){
							final String uploadkey = JsonHelper.getStringOrEmpty(jsonObject, "uploadkey");
							File file = new File(boxFile.getRemoteUrl());
							ApiManager.getInstance().uploadDocCheck(file, uploadkey, new ApiCallback<String>() {

								@Override
								public void onSuccess(String t) {
									
									
									// Defaults to true and stays so if the check reply cannot be
									// parsed, so the upload still goes ahead.
									boolean type = true;
									try {
										JSONObject jsonObject = new JSONObject(t);
										if(JsonHelper.getIntOrNegative(jsonObject,"result") == 0){
											
											// A check reply of result 0 with type 1 switches the
											// upload mode to false; type 0 stores the server's
											// filesize in the task's start time.
											if(JsonHelper.getIntOrNegative(jsonObject,"type") == 1){
												type =false;
												
											}
											else if(JsonHelper.getIntOrNegative(jsonObject,"type") == 0){
												boxFile.setStartTime(JsonHelper.getLongOrZero(jsonObject, "filesize"));
											}
											
										}
									} catch (JSONException e1) {
										e1.printStackTrace();
									}
								
									
									final boolean uploadType = type;
									// Handles the upload response; result 0 with a non-empty p_id
									// counts as success and moves on to insertBoxFile.
									ResultCallback<String> uploadCallback = new ResultCallback<String>() {

										@Override
										public void onSuccess(String t) {
											try {
												JSONObject jsonObject =new JSONObject(t);
												if(JsonHelper.getIntOrNegative(jsonObject,"result") == 0){
													String post_id = JsonHelper.getStringOrEmpty(jsonObject, "p_id");
													String code = JsonHelper.getStringOrEmpty(jsonObject, "p_code");
													File file1 = new File(boxFile.getRemoteUrl());
													if(StringUtils.isNotEmpty(post_id)){
														// p_code becomes the file url and p_id the remark,
														// and state 100 marks the upload step complete.
														boxFile.setFileUrl(code);
														boxFile.setRemark(post_id);
														boxFile.setState(100);
														Long pendingResTime = 0l;
														if(Doc88Application.pendingTimes != null && boxFile.getTitle() != null)
															pendingResTime =Doc88Application.pendingTimes.get(boxFile.getTitle());
														// Registers the uploaded file; title, file url,
														// category, thumbnail url and size are sent as
														// stored on the task.
														ApiManager.getInstance().insertBoxFile(boxFile.getTitle(), boxFile.getFileUrl(), boxFile.getCategory(), boxFile.getThumbnailUrl(), boxFile.getFileSize()+"", new ApiCallback<String>() {
															
															@Override
															public void onSuccess(String t) {
																try {
																	JSONObject jsonObject = new JSONObject(t);
																	if(JsonHelper.getIntOrNegative(jsonObject,"result") == 0){
																		Long pendingResTime1 =0l;
																		if(Doc88Application.pendingTimes != null && boxFile.getTitle() != null)
																			pendingResTime1 =Doc88Application.pendingTimes.get(boxFile.getTitle());
																		
																		String file_url = boxFile.getFileUrl();
																		String tmp_name = JsonHelper.getStringOrEmpty(jsonObject, "name");
																		// last_id from the reply becomes the task's name;
																		// the reply's name becomes the title for
																		// non-synchronous tasks.
																		boxFile.setName(JsonHelper.getStringOrEmpty(jsonObject, "last_id"));
																		
																		// Synchronous tasks come from addFileOnly. For them
																		// the newest DocumentRecord for this path is updated
																		// and older duplicates are deleted. Other tasks mark
																		// the DownloadTask finished and send the finish
																		// broadcast.
																		if(synchronous){
																			 DocumentRecordDao dao = DbSessionHelper.getSessionInstance()
																						.getDocumentRecordDao();
																			 DocumentRecord dr = null;
																			 // Sorted newest OpenTime first, so the first row is
																			 // kept and updated and every other row for the same
																			 // path is deleted.
																			 List<DocumentRecord> frs =dao.queryBuilder()
																						.orderDesc(DocumentRecordDao.Properties.OpenTime)
																						.where(DocumentRecordDao.Properties.FilePath.eq(boxFile.getRemoteUrl())).build().list();
																			 if(frs.size()>0){
																				 dr = frs.get(0);
																				 if(frs.size()>1){
																					 frs.remove(0);
																					 dao.deleteInTx(frs);
																				 }
																			 }
																			 if(dr !=null){
																				 dr.setUserIdValue(file_url);
																				 dr.setItemTypeValue(post_id);
																				 dao.update(dr);
																			 }
																		}
																		else{
																			if(boxFile != null){
																				boxFile.setTitle(tmp_name);
																				boxFile.setState(100);
																				// Retry count 2 is what isPending treats as
																				// finished, so enqueueFile will refuse this file
																				// afterwards.
																				boxFile.setRetryCount(2);
																				removeFromMap(boxFile, queuedFileMap);
																				sendUploadBroadcast(boxFile,"com.bravizo.lib.LOCAL_DOC_UPLOADING_FINISH");
																			}
																		}
																		
																		
																	}else{
																		sendToast(TOAST_UPLOAD_ERROR);
																		boxFile.setRetryCount(0); // failed
																		sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
																	}
																} catch (JSONException e) {
																	e.printStackTrace();
																	sendToast(TOAST_UPLOAD_ERROR);
																	boxFile.setRetryCount(0); // failed
																	sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
																}
																 // Runs after success and after every failure above,
																 // so the stored row always gets the latest retry
																 // count, name and title.
																 try{
																	 DbSessionHelper.getSessionInstance()
																	.getDownloadTaskDao().update(boxFile);
																 }catch(Exception ex){
																	 ex.printStackTrace();
																 }
					
																// Refreshes the cloud folder list after each
																// insertBoxFile reply, success or not.
																CloudDocsFragment.getInstance().reloadCurrentFolder();
																
															}
															
															@Override
															public void onFailure(Throwable t) {
																//insertBox 接口失败
																cleanupFile(boxFile);
																// insertBoxFile did not answer, so the task is
																// reported failed even though the file was uploaded.
																sendToast(TOAST_UPLOAD_ERROR);
																boxFile.setRetryCount(0); // failed
																sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
															}
														});
														
														
													}
													else {
														
														Intent intent = new Intent();
														// With no p_id, a task whose retry count is 3 is
														// reported as finished (with count reset to 0); any
														// other is reported as failed.
														if(boxFile != null && boxFile.getRetryCount()==3){
															cleanupFile(boxFile);
															boxFile.setRetryCount(0);
															sendUploadBroadcast(boxFile,"com.bravizo.lib.LOCAL_DOC_UPLOADING_FINISH");
														}
														else if(boxFile != null){
															cleanupFile(boxFile);
															boxFile.setRetryCount(0); // failed
															sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
														}
													}
												}
												else{
													// The server's message is shown when present,
													// otherwise the fixed failure text.
													String message = JsonHelper.getStringOrEmpty(jsonObject, "message");
													if(StringUtils.isNotEmpty(message))
														sendToast(message);
													else
														sendToast(TOAST_UPLOAD_ERROR);
													boxFile.setRetryCount(0); // failed
													sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
												}
													
												
											} catch (JSONException e) {
												e.printStackTrace();
											} catch (Exception e) {
												e.printStackTrace();
											}
											finally{
												// Runs once the upload reply is handled, before
												// insertBoxFile answers, so the worker slot and the
												// map entries are freed at that point.
												cleanupFile(boxFile);
											}
										}

										@Override
										public void onFailure(Exception e, Request request) {
											// A failed upload always leaves the task at retry
											// count 0 and out of the maps, whatever the flags
											// below decide.
											cleanupFile(boxFile);
											boxFile.setRetryCount(0); // failed
											// With ignoreError set, the failure is not reported or
											// deleted at all.
											if(ignoreError == true){
												return;
											}
											{
												// A cancelled task was removed on purpose, so its
												// row is deleted and no toast or broadcast is sent.
												if (cancelled) {
													try{
														DbSessionHelper.getSessionInstance()
														.getDownloadTaskDao().delete(boxFile);
													}catch(Exception ex){
														ex.printStackTrace();
													}
												} else {
													sendToast(TOAST_UPLOAD_ERROR);
													sendUploadBroadcast(boxFile,
															"com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
												}
											}
										}
										
										@Override
										public void onLoading(long totalBytes, long loadedBytes,
												boolean finished) {
											super.onLoading(totalBytes, loadedBytes, finished);
											
											Intent intent = new Intent();
											// Example: 512 of 2048 bytes gives 25; a total of 0
											// gives a division by zero on floats and no meaningful
											// percentage.
											int percentage = (int) (loadedBytes * 100.0f / totalBytes);
											// A progress broadcast goes out only when the new
											// percentage exceeds the task's summary length by at
											// least one.
											if (percentage - boxFile.getSummaryLength() >= 1) {
												boxFile.setState(percentage);
												intent.setAction("com.bravizo.lib.LOCAL_DOC_UPLOADING_PROGRESS");
												intent.putExtra("boxFileUpload", boxFile);
												sendBroadcast(intent);
											}
										}						
									};
									// The upload call is built on a fresh thread; only the
									// non-synchronous branch keeps the returned call, so
									// synchronous uploads cannot be cancelled through call.
									if (synchronous) {
										new Thread(() -> {
											ApiManager.createUploadCall(boxFile, uploadkey, uploadType, uploadCallback);
										}).start();
									} else {
										new Thread(() -> {
											call = ApiManager.createUploadCall(boxFile, uploadkey, uploadType, uploadCallback);
										}).start();
									}								
								}

								@Override
								public void onFailure(Throwable t) {
									// The check request did not answer; reported as a network
									// error rather than an upload error.
									t.printStackTrace();
									cleanupFile(boxFile);
									sendToast(TOAST_NETWORK_ERROR);
									boxFile.setRetryCount(0); // failed
									sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");

								}
								
							});
						}
						else{
							// The key reply came back with a result other than 1.
							cleanupFile(boxFile);
							sendToast(TOAST_UPLOAD_ERROR);
							boxFile.setRetryCount(0); // failed
							sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
						}
					
					} catch (JSONException e) {
						e.printStackTrace();
						cleanupFile(boxFile);
						sendToast(TOAST_UPLOAD_ERROR);
						boxFile.setRetryCount(0); // failed
						sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
					}
					
				}

				@Override
				public void onFailure(Throwable t) {
					cleanupFile(boxFile);
					sendToast(TOAST_NETWORK_ERROR);
					t.printStackTrace();
					boxFile.setRetryCount(0); // failed
					sendUploadBroadcast(boxFile, "com.bravizo.lib.LOCAL_DOC_UPLOADING_Failure");
				}
			});
			
		}
		
		/**
		 * Releases everything the task holds in the service: queued entry, task map entry, its
		 * share of totalBytes and its running-thread slot. Nulling thread keeps a second call from
		 * removing the slot again.
		 */
		private void cleanupFile(DownloadTask boxFile) {
			removeFromMap(boxFile, queuedFileMap);
			taskMap.remove(makeKey(boxFile));
			// Subtracts the length of the file on disk at this moment, not the size added in
			// enqueueFile.
			totalBytes -= new File(boxFile.getRemoteUrl()).length();
			if (thread != null) {
				runningThreads.remove(thread);
				thread = null;
			}
		}
	}

	/**
	 * All tasks of the current user loaded from the database plus those added since;
	 * sessionFileMap indexes them by makeKey.
	 */
	private List<DownloadTask> sessionFiles = new ArrayList<DownloadTask>();
	private Map<String, DownloadTask> sessionFileMap = new HashMap<String, DownloadTask>();
	/**
	 * Tasks waiting for the worker; an entry leaves when a thread is started or the task is
	 * removed.
	 */
	private List<DownloadTask> uploadQueue = Collections.synchronizedList(new ArrayList<DownloadTask>());
	/**
	 * Tasks queued or uploading; an entry leaves in cleanupFile or removal, and getQueuedCount
	 * reports its size.
	 */
	private Map<String, DownloadTask> queuedFileMap = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
	/**
	 * Started UploadThreads, checked against the limit of five by the worker.
	 */
	private List<UploadThread> runningThreads = Collections.synchronizedList(new ArrayList<UploadThread>());

	private DownloadTaskDao boxFileDao;

	private IBinder binder = new UploadBinder();

	public class UploadBinder extends Binder {

		public UploadService getService() {
			return UploadService.this;
		}
		

	}

	/**
	 * Reads the current user's tasks on an io thread and rebuilds sessionFiles and sessionFileMap
	 * on the main thread; both are cleared first, so entries added before the load ends are
	 * replaced.
	 */
	private void loadBoxFiles() {
		Disposable disposable = Observable.create(ob -> {
			this.boxFileDao = DbSessionHelper.getSessionInstance()
					.getDownloadTaskDao();
			List<DownloadTask> loadedFiles = boxFileDao.queryBuilder()
					.where(DownloadTaskDao.Properties.UserId.eq(Doc88Application.getCurrentUser()
							.getUserId())).build().forCurrentThread().list();
			ob.onNext(loadedFiles);
			ob.onComplete();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((obj) -> {
			if (sessionFiles == null) {
				sessionFiles = new ArrayList<DownloadTask>();
			}
			sessionFiles.clear();
			if (sessionFileMap == null) {
				sessionFileMap = new HashMap<String, DownloadTask>();
			}
			sessionFileMap.clear();
			@SuppressWarnings("unchecked")
			List<DownloadTask> loadedFiles = (List<DownloadTask>) obj;
			if (loadedFiles != null && loadedFiles.size() > 0) {
				sessionFiles.addAll(loadedFiles);
				for (DownloadTask file : loadedFiles) {
					putFileInMap(sessionFileMap, file);
				}
			}
		});
		disposables.add(disposable);
	}

	/**
	 * Tasks with equal remote url and thumbnail url share a key, so the later one replaces the
	 * earlier.
	 */
	private void putFileInMap(Map<String, DownloadTask> map, DownloadTask file) {
		map.put(makeKey(file), file);
	}

	public List<DownloadTask> getSessionFiles() {
		if (sessionFiles == null) {
			sessionFiles = new ArrayList<DownloadTask>();
		}
		return sessionFiles;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A start without an intent or without a "boxFileUpload" extra does nothing but call the
		// superclass.
		DownloadTask boxFile = intent != null ? (DownloadTask) intent.getSerializableExtra("boxFileUpload") : null;
		if (boxFile != null) {
			int result = uploadFile(boxFile);
			if (result == DO_UPLOAD_RESULT_OK) {
				// Sets retry count 4 on the task object taken from this intent.
				boxFile.setRetryCount(4);
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void sendUploadBroadcast(DownloadTask boxFile, String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.putExtra("boxFileUpload", boxFile);
		sendBroadcast(intent);
	}

	/**
	 * Posts a toast code for uiHandler; 10 and 11 are the only codes it maps to text.
	 */
	private void sendToast(int id) {
		Message message = new Message();
		message.what = MESSAGE_TOAST;
		message.arg1 = id;
		uiHandler.sendMessage(message);
	}
	
	private void sendToast(String msg) {
		Message message = new Message();
		message.what = MESSAGE_TOAST;
		message.obj = msg;
		uiHandler.sendMessage(message);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding marks the service running again without restarting the worker thread.
		serviceRunning = true;
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// Stops the worker loop, cancels all HTTP calls through the shared manager and disposes
		// pending database jobs.
		serviceRunning = false;
		if(httpManager != null){
			httpManager.cancelAll();
		}
		disposables.clear();
		super.onDestroy();
	}

	/**
	 * Returns false only for a file already known to the session and already finished (retry count
	 * 2). A new file is saved with insertOrReplace and queued; a known, unfinished file is queued
	 * again only if it is not already queued, and returns true either way.
	 */
	public boolean enqueueFile(DownloadTask boxFile,boolean synchronous) {
		if (boxFileDao == null)
			boxFileDao = DbSessionHelper.getSessionInstance()
					.getDownloadTaskDao();
		if (!isInSessionMap(boxFile)) {
			// A file missing from the session map but already stored keeps its row and is queued
			// without being added to sessionFiles.
			if (!boxFileDao.hasKey(boxFile)) {
				sessionFiles.add(boxFile);
				putFileInMap(sessionFileMap, boxFile);
			}
			boxFileDao.insertOrReplace(boxFile);
			uploadQueue.add(boxFile);
			putFileInMap(queuedFileMap, boxFile);
			UploadTask task = new UploadTask(boxFile);
			task.synchronous = synchronous;
			taskMap.put(makeKey(boxFile), task);
			totalBytes += boxFile.getFileSize();
		} else {

			// exists in session
			if (isPending(boxFile)) {

				// see if exists in queue for failed boxfiles
				if (!queuedFileMap.containsKey(makeKey(boxFile))) {
					// Re-queues a failed file with a new UploadTask; a file still queued or
					// uploading is left alone.
					uploadQueue.add(boxFile);
					putFileInMap(queuedFileMap, boxFile);
					UploadTask task = new UploadTask(boxFile);
					task.synchronous = synchronous;
					taskMap.put(makeKey(boxFile), task);
					totalBytes += boxFile.getFileSize();
				}
			} else {
				// 本地已经存在
				
				return false;
			}
		}
		return true;
	}

	/**
	 * Example: used 90, queued 5, new file 10, limit 100 gives 105 > 100, so OVERFLOW; exactly 100
	 * is still allowed.
	 */
	private int getOverflowResult(DownloadTask boxFile) {
		int result = DO_UPLOAD_RESULT_OVERFLOW_NOT;
		if(Doc88Application.getCurrentUser().getUsedSpace() + getTotalBytes() + boxFile.getFileSize() > Doc88Application.getCurrentUser().getSpaceLimit()) {
			result = DO_UPLOAD_RESULT_OVERFLOW;
		}
		return result;
	}

	/**
	 * Checks quota, fills a missing user id, then queues as non-synchronous; returns OVERFLOW,
	 * ALREADY_IN or OK.
	 */
	public int uploadFile(DownloadTask boxFile) {
		int result = getOverflowResult(boxFile);
		if (result == DO_UPLOAD_RESULT_OVERFLOW)
			return result;
		// A file without a user id is given the current user's, so loadBoxFiles finds it again.
		if(!StringUtils.isNotEmpty(boxFile.getUserId()))
			boxFile.setUserId(Doc88Application.getCurrentUser().getUserId());
		if (!enqueueFile(boxFile, false)) {
			return DO_UPLOAD_RESULT_ALREADY_IN;
		} else {
			return DO_UPLOAD_RESULT_OK;
		}
	}
	
	/**
	 * Same as uploadFile but queues a synchronous task and leaves the user id as given.
	 */
	public int addFileOnly(DownloadTask boxFile) {
		int result = getOverflowResult(boxFile);
		if (result == DO_UPLOAD_RESULT_OVERFLOW)
			return result;
		
		if (!enqueueFile(boxFile, true)) {
			return DO_UPLOAD_RESULT_ALREADY_IN;
		} else {
			return DO_UPLOAD_RESULT_OK;
		}
	}
	
	/**
	 * Cancels a queued or running upload but keeps its database row and session entry, so it can
	 * be queued again later; always returns true.
	 */
	public boolean removeFile(DownloadTask boxFile) {
		if (boxFileDao == null)
			boxFileDao = DbSessionHelper.getSessionInstance()
					.getDownloadTaskDao();
		if (uploadQueue.contains(boxFile))
			uploadQueue.remove(boxFile);
		removeFromMap(boxFile, queuedFileMap);

		UploadTask task = taskMap.get(makeKey(boxFile));
		if (task != null) {
			taskMap.remove(makeKey(boxFile));

			if (task.thread != null) {
				runningThreads.remove(task.thread);
			}

			// The callback sees cancelled, so a resulting upload failure deletes the row silently.
			task.cancelled = true;
			boxFile.setRetryCount(0);
		
			totalBytes -=new File(boxFile.getRemoteUrl()).length();

			if (task.call != null) {
				task.call.cancel();
			}
		}
		
		return true;
	}
	
	/**
	 * Sets the thumbnail url of the first stored task with each file id to name and deletes
	 * further rows with that id. The queries run in the subscriber, which is on the main thread.
	 */
	public void renameBoxFile(String name,String ids){
		 Disposable disposable =Observable.fromArray(StringUtils.split(ids)).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
				 (fileId) -> {
						// Ids come from splitting ids; empty parts are skipped.
						if(StringUtils.isNotEmpty(fileId)){
							List<DownloadTask> boxFiles=boxFileDao.queryBuilder()
									.where(DownloadTaskDao.Properties.UserId.eq(Doc88Application.getCurrentUser()
											.getUserId()),DownloadTaskDao.Properties.FileId.eq(fileId)).build().forCurrentThread().list();
							if(boxFiles !=null && boxFiles.size()>0){
								boxFiles.get(0).setThumbnailUrl(name);
								boxFileDao.update(boxFiles.get(0));
								if(boxFiles.size() >1){
									boxFiles.remove(0);
									boxFileDao.deleteInTx(boxFiles);
								}
							}
						}
				 });
		 disposables.add(disposable);
	}

	/**
	 * The string is split into file ids, each matched against FileId for the current user on an io
	 * thread; the matches are then deleted on the main thread.
	 */
	public void removeFilesByPaths(String paths){
		Disposable disposable = Observable.create((ob)->{
			if(boxFileDao == null)
				boxFileDao = DbSessionHelper.getSessionInstance().getDownloadTaskDao();
			String[] strings = StringUtils.split(paths);
			List<DownloadTask> removeBoxFiles = new ArrayList<DownloadTask>();
			for(String fileId:strings){
				if(!StringUtils.isEmpty(fileId)){
					List<DownloadTask> files= boxFileDao.queryBuilder()
							.where(DownloadTaskDao.Properties.UserId.eq(Doc88Application.getCurrentUser()
							.getUserId()),DownloadTaskDao.Properties.FileId.eq(fileId)).build().forCurrentThread().list();
					if(files !=null && files.size()>0){
						removeBoxFiles.addAll(files);
					}
					
				}
			}
			ob.onNext(removeBoxFiles);
			ob.onComplete();
		}).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe((removeBoxFiles)->{
			removeFiles((List<DownloadTask>)removeBoxFiles);
		});
		
		disposables.add(disposable);
	}
	
	public void removeFiles(List<DownloadTask> list){
		for(DownloadTask boxFile:list){
			deleteFile(boxFile);
		}
	}
	/**
	 * Unlike removeFile, also drops the task from the session list and map and deletes its
	 * database row, so it is forgotten entirely.
	 */
	public void deleteFile(DownloadTask boxFile){
		if(boxFileDao == null)
			boxFileDao = DbSessionHelper.getSessionInstance().getDownloadTaskDao();
		
		if (uploadQueue.contains(boxFile)) {
			uploadQueue.remove(boxFile);
		}
		removeFromMap(boxFile, queuedFileMap);
		if (sessionFiles.contains(boxFile)) {
			sessionFiles.remove(boxFile);
		}
		removeFromMap(boxFile, sessionFileMap);
		
		UploadTask task = taskMap.get(makeKey(boxFile));
		if (task != null) {
			// runningThreads.remove with a null thread leaves the list unchanged.
			runningThreads.remove(task.thread);

			
			task.cancelled = true;
			task.boxFile.setRetryCount(0);
		
			if (task.call != null) {
				task.call.cancel();
			}
			taskMap.remove(makeKey(boxFile));
			totalBytes -=new File(boxFile.getRemoteUrl()).length();
		}
		boxFileDao.delete(boxFile);
	}
	/**
	 * Both lookups go through makeKey, so a task whose remote or thumbnail url changed since it
	 * was put in is not found.
	 */
	private void removeFromMap(DownloadTask boxFile,Map<String, DownloadTask> map){
		if (map.containsKey(makeKey(boxFile))){
			map.remove(makeKey(boxFile));
		}
	}
	public Map<String, DownloadTask> getSessionFileMap() {
		if(sessionFileMap == null){
			sessionFileMap = new HashMap<String, DownloadTask>();
		}
		return sessionFileMap;
	}

	/**
	 * Membership is by makeKey only, so a different task object with the same urls counts as
	 * present.
	 */
	public boolean isInSessionMap(DownloadTask boxFile) {
		return sessionFileMap.containsKey(makeKey(boxFile));
	}

	/**
	 * True for a known file not yet finished; an unknown file is never pending.
	 */
	public boolean isPending(DownloadTask boxFile) {
		DownloadTask boxFile2 = sessionFileMap.get(makeKey(boxFile));
		return boxFile2 != null && boxFile2.getRetryCount() != 2; // success
	}

	/**
	 * Key is remote url and thumbnail url joined by a comma; a null in either becomes the text
	 * "null".
	 */
	private String makeKey(DownloadTask boxFile) {
		return boxFile.getRemoteUrl() + "," + boxFile.getThumbnailUrl();
	}

	/**
	 * Counts tasks queued or still uploading, since entries leave queuedFileMap only on cleanup or
	 * removal.
	 */
	public int getQueuedCount() {
		if (queuedFileMap != null) {
			return queuedFileMap.size();
		} else {
			return 0;
		}
	}

}
