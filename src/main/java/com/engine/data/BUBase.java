/*
 * Base class for business data objects. It hands their network jobs to the shared TransportQueue,
 * and it drops a closing screen's pending work from both the queue and the transport layer.
 */
package com.engine.data;

import android.app.Activity;

import com.engine.pub.TransportQueue;
import com.engine.trans.TransportNetwork;

/**
 * Base of the business data classes: their jobs go to the transport queue.
 */
public class BUBase {

	public BUBase() {
	}

	protected void addTransList(TransportNetwork inJob) {
		TransportQueue.getTransprotQueue().addJobs(inJob);
	}

	public static void removeObserver(Activity inActivity) {
		TransportQueue.getTransprotQueue().removeObsever(inActivity);
		TransportNetwork.removeObsever(inActivity);
	}
}
