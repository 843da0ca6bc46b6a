package com.pb.spectrum.profiling.options;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.profiling.common.ProfilingException;

import java.util.Map;

/**
 * Remote manager interface for overall Profiler Option management.  Includes methods
 * to update and get Profiler Options from the persisted database.
 */
@RemoteManager(beanName = "PROF.ProfilerOptionManager", nodeType=NodeFilter.Configuration, destinationType=MessageType.PointToPoint, async = false)
public interface ProfilerOptionManager {
	
	/**
	 * 
	 * @return - Map of all profile options
	 * @throws ProfilingException
	 */
	public Map<String, Object> getProfilingOptions() throws ProfilingException;

	
	
	/**
	 * 
	 * @param key - name of the option
	 * @return - value of the option
	 * @throws ProfilingException
	 */
	public Object getProfilingOption(String key)  throws ProfilingException;
	
	/**
	 *
	 * @param profilerOption - Map of all profile options
	 * @throws ProfilingException
	 */
	public void updateOption(Map<String, Object> profilerOption) throws ProfilingException ;

	
}
