/*
 * Runs network jobs on three worker threads started in the constructor. Jobs wait in a priority
 * queue and each worker polls it, sleeping 500 ms while it looks empty. While a worker runs a job,
 * it records the job in mThreadJobList at its own index, which lets removeObsever and shutdown
 * reach running jobs as well as queued ones. shutdown and stop set state to DONE, empty the queue
 * and call shutdown on running jobs. Workers then exit after their current job, and addJobs
 * ignores any new jobs.
 */
package com.engine.pub;

import android.app.Activity;
import android.util.Log;

import com.engine.data.PUResourceList;
import com.engine.trans.TransportNetwork;
import com.engine.trans.TransportResponse;

import java.util.Comparator;
import java.util.Iterator;
import java.util.PriorityQueue;
import java.util.Queue;

public class TransportQueue {

	private static TransportQueue sTransportQueue = null;
	// Number of worker threads taking jobs from the queue
	private static int NUM_OF_THREAD = 3;

	private Queue<TransportNetwork> mJobsList;
	private TransNetThread mThreadList[];
	private TransportNetwork mThreadJobList[]; // 各工作线程当前执行的任务

	public final static byte INIT = 0;
	public final static byte RUNNING = 1;
	public final static byte WITING = 2;
	public final static byte DONE = 3;

	/**
	 * Volatile so that workers see DONE when it is set from another thread; in this class only
	 * INIT and DONE are ever assigned.
	 */
	public volatile byte state = INIT;

	private Comparator<TransportNetwork> comparator = new Comparator<TransportNetwork>() {
		@Override
		public int compare(TransportNetwork o1, TransportNetwork o2) {
			// Smaller priority values are polled first, e.g. a job with priority 1 runs before one
			// with priority 5.
			return o1.priority - o2.priority;
		}
	};

	public TransportQueue() {
		mJobsList = new PriorityQueue<TransportNetwork>(50, comparator);

		mThreadList = new TransNetThread[NUM_OF_THREAD];
		mThreadJobList = new TransportNetwork[NUM_OF_THREAD];

		for (int i = 0; i < NUM_OF_THREAD; ++i) {
			mThreadJobList[i] = null;
			mThreadList[i] = new TransNetThread();
			mThreadList[i].mCurIndex = i;
			// Workers start immediately, so creating the queue begins polling before any job is
			// added.
			mThreadList[i].start();
		}

	}

	public static TransportQueue getTransprotQueue() {
		if (sTransportQueue == null)
			sTransportQueue = new TransportQueue();
		return sTransportQueue;
	}

	public void addJobs(TransportNetwork inJob) {
		// After shutdown or stop, new jobs are dropped without notice.
		if (state == DONE)
			return;

		synchronized (mJobsList) {
			mJobsList.add(inJob);
		}
		Log.d("xmx", "addJobs begin");
		notifyThread();
		Log.d("xmx", "addJobs end");
	}

	public void removeJob(TransportNetwork inJob) {
		synchronized (mJobsList) {
			mJobsList.remove(inJob);
		}
	}

	public void removeObsever(Activity inActivity) {
		synchronized (mJobsList) {
			PUResourceList.clear(inActivity);
			// Queued jobs for the activity are removed and their callbacks cleared. Running jobs
			// keep running, but the loop below detaches their response and callbacks.
			Iterator<TransportNetwork> vIter = mJobsList.iterator();
			while (vIter.hasNext()) {
				TransportNetwork vJob = vIter.next();
				if (vJob.mTransportResponse != null) {
					TransportResponse vTrans = vJob.mTransportResponse;
					if (vTrans.mResponseActivity == inActivity) {
						vTrans.mOnBackDealData = null;
						vTrans.mListOnBackDealUi.clear();

						vIter.remove();
						Log.d("xmx", "remove job: job");
						vJob.mTransportResponse = null;
					}
				}
			}
			for (int i = 0; i < NUM_OF_THREAD; i++) {
				TransportNetwork vCurrentJob = mThreadJobList[i];
				if (vCurrentJob != null) {
					if (vCurrentJob.mTransportResponse != null) {

						TransportResponse vTrans = vCurrentJob.mTransportResponse;

						if (vTrans != null) {
							if (vTrans.mResponseActivity == inActivity) {
								vTrans.mOnBackDealData = null;
								vTrans.mListOnBackDealUi.clear();
								vTrans.mResponseActivity = null;
								vCurrentJob.mTransportResponse = null;
								Log.d("xmx", "remove curjob");
							}

						}

					}

				}
			}

		}

	}

	public void RemoveJobs(TransportNetwork inNetWork) {
		synchronized (mJobsList) {
			Iterator<TransportNetwork> vIter = mJobsList.iterator();
			while (vIter.hasNext()) {
				// Removes every queued entry that is this same object, including duplicates,
				// whereas removeJob removes a single matching entry.
				if (inNetWork == vIter.next()) {
					vIter.remove();
				}
			}
		}
	}

	public void shutdown() {
		state = DONE;

		synchronized (mJobsList) {
			if (mJobsList != null)
				mJobsList.clear();
		}

		notifyThread();

		for (int i = 0; i < NUM_OF_THREAD; i++) {
			TransportNetwork vCurrentJob = mThreadJobList[i];
			if (vCurrentJob != null)
				vCurrentJob.shutdown();
		}

	}

	public boolean isEmpty() {
		return mJobsList.isEmpty();
	}

	public void OutJobListInfo() {
		{
			Log.d("xmx", "jobSize:" + mJobsList.size());
		}

	}

	public void stop() {
		state = DONE;

		synchronized (mJobsList) {
			if (mJobsList != null)
				mJobsList.clear();
		}

		notifyThread();

		for (int i = 0; i < NUM_OF_THREAD; i++) {
			TransportNetwork vCurrentJob = mThreadJobList[i];
			if (vCurrentJob != null)
				vCurrentJob.shutdown();
		}

	}

	public void notifyThread() {
		// Worker threads poll the queue, so nothing needs to be notified.
	}

	/**
	 * Thread for managing a job
	 * 
	 */
	class TransNetThread extends Thread {

		public TransportNetwork mNetWork = null;
		public int mCurIndex = 0;

		@Override
		public void run() {

			// state is checked only between jobs, so a job already running is stopped through its
			// own shutdown call.
			while (state != DONE && mJobsList != null) {

				// isEmpty is read without the lock, so the locked poll can still return null when
				// another worker took the last job; the null check below covers that case.
				if (mJobsList.isEmpty()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
					continue;

				}

				synchronized (mJobsList) {
					mNetWork = mJobsList.poll();
				}
				
				if (mNetWork != null) {
					
					// Publishing the job lets removeObsever and shutdown reach it while DoTrans
					// runs, and the slot is cleared afterwards.
					mThreadJobList[mCurIndex] = mNetWork;
					
					mNetWork.DoTrans();
					mThreadJobList[mCurIndex] = null;
				}

			}

		}// end_of_run

	}// end_of_class

}
