/*
 * Worker thread that runs Runnables from two keyed queues. enqueue adds a job to queue 0 or 1,
 * skipping keys already queued or running and dropping the front entry once the queue exceeds
 * queueSize. run empties queue 0 newest-first, then runs at most one job from queue 1, then waits
 * up to a second on the semaphore when both are empty. setStop sets the flag and clears both
 * queues; a job already running still finishes.
 */
package app.ui;

import android.util.Log;

import com.selrovio.chizroid.MainAct;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class LoaderThread extends Thread {

	/**
	 * Checked after each add, so a queue holds at most queueSize entries when enqueue returns.
	 */
	public final int queueSize;
	public boolean debug;
	public final LinkedList[] queues = new LinkedList[2];/*0がアクティブ*/
	/**
	 * Keys of jobs waiting in the queue at the same index, guarded by that queue's lock and kept
	 * in step with it.
	 */
	public final HashSet[] queuedKeys = new HashSet[2];
	/**
	 * Front-added jobs run last, since run takes from the end, and are the first dropped on
	 * overflow.
	 */
	public boolean addToFront = false;//キューの先頭に追加する
	/**
	 * Starts with one permit and gains one per enqueue, so the idle wait can return at once on
	 * permits left from jobs already run.
	 */
	public final Semaphore signal = new Semaphore(1);
	public volatile boolean stopped;
	/**
	 * Key of the job now running, null when idle; volatile so enqueue on other threads sees it.
	 */
	public volatile String currentKey;//現在実行中の重複チェックの値
	
	public 
	LoaderThread(int sz){
		log("new LoaderThread. queueSize=" + sz);
		queueSize = sz;
		debug = MainAct.debugMode;
		for (int ii = 0 ; ii < queues.length ; ii++){
			queues[ii] = new LinkedList<>();
		}
		for (int ii = 0 ; ii < queuedKeys.length ; ii++){
			queuedKeys[ii] = new HashSet<>();
		}
	}

	public final void clearQueue(int i){
		synchronized (queues[i]){
			queues[i].clear();
			queuedKeys[i].clear();
		}
	}

	public final void log(String msg){
		if (debug) Log.d("**chiz CyberJpI/QueueR", msg);
	}

	/**
	 * index must be 0 or 1; a null key or a stopped thread makes the call do nothing.
	 */
	public final void enqueue(int index, String checkDup, Runnable r){
		try{
		if (!stopped && queues != null && queuedKeys != null && queues[index] != null && queuedKeys[index] != null && checkDup != null){
			synchronized (queues[index]){
				if (queuedKeys[index].contains(checkDup)){
					if (debug) log("DUPLICATE[" + index + "]");
					return;
				}
				try{
					// A job whose key is running is skipped too, so that key can be queued again
					// only once its run ends.
					if (currentKey!=null && currentKey.equals(checkDup)){
						if (debug) log("DOING[" + index + "]");
						return;
					}
				} catch (NullPointerException ex){
				}
				if (addToFront){
					queues[index].addFirst(new Pair(checkDup, r));
				} else {
					queues[index].addLast(new Pair(checkDup, r));
				}
				queuedKeys[index].add(checkDup);
				if (signal != null){
					signal.release();
				}
				// With queueSize 3, a fourth add drops the front entry: the oldest when appending,
				// or the new job itself when addToFront is set.
				if (queues[index].size() > queueSize){
					//queueが溜まりすぎた場合、先頭を削除
					if (debug) log("queueSize over[" + index + "]");
					Pair er = (Pair) queues[index].removeFirst();
					if (er != null){
						if (debug) log("  removed:" + er.first);
						if (er.first != null){
							queuedKeys[index].remove(er.first);
						}
					}
				}
				if (debug){
					log("reg[" + index + "](" + queues[index].size() + "):" + checkDup);
				}
			}
		}
		}catch(NullPointerException ex){
			if (MainAct.debugMode) ex.printStackTrace();
		}
	}

	final public void setStop(){
		log("LoaderThread.setStop");
		stopped = true;
		synchronized(queues[0]){
			queues[0].clear();
			queuedKeys[0].clear();
		}
		synchronized(queues[1]){
			queues[1].clear();
			queuedKeys[1].clear();
		}
	}

	@Override
	public final void run(){
		log("LoaderThread started.");

		while (!stopped){
			Pair act = null;
			while (!stopped){
				synchronized (queues[0]){
					if (queues[0].isEmpty()) break;
					// The key leaves queuedKeys before the job runs; from then on only currentKey
					// blocks a duplicate.
					act = (Pair) queues[0].removeLast(); //キューの最後(最新)を取る
					queuedKeys[0].remove(act.first);
				}
				if (stopped) break;
				currentKey = (String) act.first;
				if (debug) log("run[0]:" + currentKey);
				((Runnable)act.second).run();
				currentKey = null;
				if (debug) log("-->end[0]");
			}
			if (stopped) break;

			// One job from queue 1 per pass, so queue 0 is drained completely between them.
			synchronized (queues[1]){
				if (!queues[1].isEmpty()){
					act = (Pair) queues[1].removeLast(); /* キューの最後（最新）を取る */
					queuedKeys[1].remove(act.first);
				} else {
					act = null;
				}
			}
			if (act != null){
				currentKey = (String) act.first;
				if (debug) log("run[1]:" + currentKey);
				((Runnable)act.second).run();
				currentKey = null;
				if (debug) log("-->end[1]");
			}

			if (stopped) break;

			// Sizes are read without the locks; a job arriving during the wait releases a permit
			// and ends it early.
			if (queues[0].size() == 0 && queues[1].size() == 0) {
				//両方のキューが空なら最大1秒待つ
				try{
					this.signal.tryAcquire(1000L, TimeUnit.MILLISECONDS);
				}catch(InterruptedException ex){
				}
			}

		}

		log("LoaderThread stopped.");
	}

}
