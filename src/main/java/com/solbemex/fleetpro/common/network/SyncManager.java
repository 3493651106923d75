/*
 * Keeps an on-disk queue of outgoing requests and delivers them one at a time on a background
 * thread. send() stores each url/data pair as a JSON array in a BaseRecorder and wakes the worker.
 * The worker, started by start(), walks the stored keys, sends each record through RequestManager
 * and blocks on sendingMutex until this object's listener callback sets requestDone.
 * requestSuccessed deletes the record and requestFailed leaves it stored. After each pass the
 * worker waits on newTaskMutex: with no time limit if the store is empty, otherwise for 20
 * seconds. stop() clears isRunning and wakes both waits.
 */
package com.solbemex.fleetpro.common.network;

import com.solbemex.fleetpro.common.database.BaseRecorder;

import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncManager implements RequestManager.RequestListener {
	static final String KEY = "NetworkManger";
	static final int INDEX_URL = 0;
	static final int INDEX_DATA = 1;

	/**
	 * Eager singleton; the constructor is package-private, so other code goes through
	 * getInstance().
	 */
	static SyncManager instance = new SyncManager();
	/**
	 * Key of the record now in flight, written by the worker thread and read by the callbacks to
	 * choose which record to delete.
	 */
	String sendingDataKey;

	Object sendingMutex = new Object();
	/**
	 * Guarded by sendingMutex; the callbacks set it true and the worker's wait loop checks it.
	 */
	boolean requestDone;
	Object newTaskMutex = new Object();
	boolean isRunning;
	BaseRecorder rm;

	SyncManager() {
		setRecordManager(new BaseRecorder("networkdata"));
	}

	public static SyncManager getInstance() {
		return instance;
	}

	public void start() {
		isRunning = true;
		new Thread(new Runnable() {

			@Override
			public void run() {
				while (isRunning) {

					try {

						Enumeration<String> keys = rm.getKeys().elements();
						while (isRunning && keys.hasMoreElements()) {
							sendingDataKey = keys.nextElement();
							String[] urlData = getRecordData(rm.get(sendingDataKey));
							synchronized (sendingMutex) {
								// Reset before sendRequest, not after it, so a callback that fires
								// before the wait block is reached still leaves requestDone true
								// and the worker does not wait.
								requestDone = false;
							}
							RequestManager.getInstance().sendRequest(urlData[SyncManager.INDEX_URL], urlData[SyncManager.INDEX_DATA], SyncManager.this, true);
							// block until the request listener reports success or failure
							synchronized (sendingMutex) {
								// Looping on the flag covers spurious wakeups, and the isRunning
								// check lets stop() release a worker stuck on a request that never
								// answers.
								while (!requestDone && isRunning) {
									sendingMutex.wait();
								}
							}
						}

					} catch (Throwable e) {
						// Any error, such as a failing store read, ends the current pass early and
						// drops through to the idle wait below.
						e.printStackTrace();
						System.out.println("##Throwable wait s e" + e.getMessage());
					}
					synchronized (newTaskMutex) {
						try{
							// With an empty store the worker sleeps until send() or stop()
							// notifies. Otherwise it waits 20000 ms and then retries whatever
							// records are still stored.
							if(rm.getKeys().size()==0){
								newTaskMutex.wait();
							}else{
								newTaskMutex.wait(1000*20);
							}
							System.out.println("##wait new data to send ");
						}catch(Throwable e){
							e.printStackTrace();
						}
					}
				}
			}

		}).start();

	}
	
	/**
	 * notify wakes one waiter per monitor; only the worker thread waits on either of them.
	 */
	public void stop() {
		isRunning = false;
		synchronized (sendingMutex) {
			sendingMutex.notify();
		}
		synchronized (newTaskMutex) {
			newTaskMutex.notify();
		}
	}

	/**
	 * Encodes a record as a two-element JSON array, url first, in the platform default charset.
	 * For example, url "u" and data "d" become ["u","d"].
	 */
	byte[] getRecordFormat(String url, String data) {
		JSONArray array = new JSONArray();
		array.put(url);
		array.put(data);
		return array.toString().getBytes();
	}

	/**
	 * Inverse of getRecordFormat. On malformed bytes the error is printed and the missing slots
	 * stay null.
	 */
	String[] getRecordData(byte[] data) {
		String[] ret = new String[2];
		try {
			JSONArray array = new JSONArray(new String(data));
			ret[INDEX_URL] = array.getString(0);
			ret[INDEX_DATA] = array.getString(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Stores the record before notifying, so a woken worker finds it in the store.
	 */
	public synchronized void send(String url, String data) {
		rm.add(getRecordFormat(url, data));
		synchronized (newTaskMutex) {
			newTaskMutex.notify();
		}
	}

	public void send(String url, JSONObject data) {
		send(url, data.toString());
	}

	void setRecordManager(BaseRecorder rm) {
		this.rm = rm;
	}

	/**
	 * Deletes the stored record before releasing the worker, so the next key is sent only after
	 * the delete. A failed delete is printed but still releases the wait.
	 */
	@Override
	public void requestSuccessed(String result) {
		try {
			System.out.println("##delete sendingDataKey" + sendingDataKey);
			rm.remove(sendingDataKey);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		synchronized (sendingMutex) {
			requestDone = true;
			sendingMutex.notify();
		}
		System.out.println("##unlock successed ");
	}

	/**
	 * Only releases the worker. The record stays stored and is sent again on a later pass.
	 */
	@Override
	public void requestFailed(String rowData) {
		synchronized (sendingMutex) {
			requestDone = true;
			sendingMutex.notify();
		}
		System.out.println("##unlock requestFailed sendingDataKey" + sendingDataKey);
	}
}
