/*
 * Cancels product jobs when a ProfileCancelEvent arrives: initialize registers this listener with
 * the event manager, destroy removes it, and each event delivered in between has its job ids
 * cancelled one by one through the job executor. Both setters must run before initialize, since it
 * dereferences the event manager.
 */
package com.pb.spectrum.profiling.runtime.job;

import com.pb.spectrum.api.event.ProductEventListener;
import com.pb.spectrum.api.event.ProductEventManager;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

import java.io.Serializable;

public class ProfilerCancelEventListener implements ProductEventListener {

	private ProductEventManager productEventManager;
	private ProductJobExecutor productJobExecutor;

	public void setProductEventManager(ProductEventManager productEventManager) {
		this.productEventManager = productEventManager;
	}

	public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
		this.productJobExecutor = productJobExecutor;
	}

	public void initialize() {
		productEventManager.registerListener(ProfileCancelEvent.class, this);
	}

	public void destroy() {
		productEventManager.unregisterListener(ProfileCancelEvent.class, this);
	}

	@Override
	public void handleEvent(Serializable event) throws Exception {
		// The cast relies on only ProfileCancelEvent being delivered, matching the class
		// registered in initialize; any other event type raises ClassCastException.
		ProfileCancelEvent profileCancelEvent = (ProfileCancelEvent) event;
		try {
			// A ProductJobExecutorException on one job ends the loop, so later job ids in the same
			// event are not cancelled.
			for (String jobId : profileCancelEvent.getJobIds()) {
				productJobExecutor.cancelJob(jobId, profileCancelEvent.getComment());
			}
		} catch (ProductJobExecutorException e) {
			throw new ProfilerRuntimeException(e);
		}

	}
}
