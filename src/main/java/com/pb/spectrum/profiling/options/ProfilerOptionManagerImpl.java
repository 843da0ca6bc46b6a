/*
 * Keeps all profiler options as one JSON map, persisted under the name "defaultOption", and serves
 * them through the ProfilerOptionManager interface. initialize must run after the setters have
 * been injected. It registers the profile security entity type and makes sure the stored record
 * exists and holds both purgeIndexLimit and maxRuns. Each read parses the stored JSON into a fresh
 * map. updateOption refuses to change anything while a run is submitted, queued or in progress,
 * writes only when the serialized map differs, and notifies the status publisher when maxRuns
 * changes.
 */
package com.pb.spectrum.profiling.options;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.options.entities.ProfilerOption;
import com.pb.spectrum.profiling.options.persistence.ProfilerOptionPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;
import com.pb.spectrum.profiling.runtime.executor.ProfilerStatusPublisher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ProfilerOptionManagerImpl implements ProfilerOptionManager {

	/**
	 * Defaults written when the record is first created, or when an existing record lacks the
	 * matching key.
	 */
	private static final int PURGE_DEFAULT_VALUE = 2;
	public static final int MAX_RUNS_DEFAULT_VALUE = 5;

	private ProfilerOptionPersistenceManager profilerOptionPersistenceManager;
	private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
	private ProfilerStatusPublisher profilerStatusPublisher;
	private ProductSecurityManager securityManager;
	
	/**
	 * A single Jackson mapper handles every conversion between the options map and its stored
	 * JSON.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();

	private static final String DEFAULT_PROFILER_OPTION = "defaultOption";
	public static final String PURGE_INDEX_OPTION = "purgeIndexLimit";
	public static final String MAX_RUNS = "maxRuns";

	public void setProfilerOptionPersistenceManager(
			ProfilerOptionPersistenceManager profilerOptionPersistenceManager) {
		this.profilerOptionPersistenceManager = profilerOptionPersistenceManager;
	}
	
	public void setProfilerRuntimePersistenceManager(
			ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
		this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
	}

	public void setProfilerStatusPublisher(ProfilerStatusPublisher profilerStatusPublisher) {
		this.profilerStatusPublisher = profilerStatusPublisher;
	}

	
	public void setSecurityManager(ProductSecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	
	/**
	 * Requires securityManager and profilerOptionPersistenceManager to be set; an IOException from
	 * parsing the stored JSON propagates to the caller.
	 */
	public void initialize() throws ProfilingException, IOException {
		securityManager.registerControlledEntityType(
				"Metadata Insights.Profile", new ProductSecurityPermission[] {
						ProductSecurityPermission.READ,
						ProductSecurityPermission.CREATE,
						ProductSecurityPermission.WRITE,
						ProductSecurityPermission.DELETE,
						ProductSecurityPermission.EXECUTE });
		
		ProfilerOption existingProfileOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
		// When no record exists yet, a new one is created holding both defaults.
		if(existingProfileOption == null){
			ProfilerOption profilerOption = createDefaultProfilerOption();
			profilerOptionPersistenceManager.createOption(profilerOption);
		}else{
        	Map<String, Object> optionsMap = objectMapper.readValue(existingProfileOption.getOptionsMapAsJson(), objectMapper.getTypeFactory().
					constructMapType(Map.class, String.class, Object.class));
        	
        	//Add default values for whichever of the two options is missing
        	if(optionsMap.get(PURGE_INDEX_OPTION) == null || optionsMap.get(MAX_RUNS) == null){
    			// Existing values are kept and only absent keys are filled. For example, stored
    			// {"maxRuns":8} becomes {"maxRuns":8,"purgeIndexLimit":2}.
    			optionsMap.put(PURGE_INDEX_OPTION, optionsMap.get(PURGE_INDEX_OPTION) == null ? 
    					PURGE_DEFAULT_VALUE: optionsMap.get(PURGE_INDEX_OPTION));
    			optionsMap.put(MAX_RUNS, optionsMap.get(MAX_RUNS) == null ? 
    					MAX_RUNS_DEFAULT_VALUE: optionsMap.get(MAX_RUNS));
    			existingProfileOption.setName(DEFAULT_PROFILER_OPTION);
    			String optionsMapAsJSON = objectMapper.writeValueAsString(optionsMap);
    			existingProfileOption.setOptionsMapAsJson(optionsMapAsJSON);
    			// The completed record is saved with createOption, the same call used above for a
    			// brand-new record.
    			profilerOptionPersistenceManager.createOption(existingProfileOption);
        	}
		}
	}

	/**
	 * If serialization fails, the returned option has its name set but no JSON.
	 */
	private ProfilerOption createDefaultProfilerOption() {
		ProfilerOption profilerOption = new ProfilerOption();

		try {
			Map<String, Object> optionsMap = new HashMap<>();
			optionsMap.put(PURGE_INDEX_OPTION, PURGE_DEFAULT_VALUE);
			optionsMap.put(MAX_RUNS, MAX_RUNS_DEFAULT_VALUE);
			profilerOption.setName(DEFAULT_PROFILER_OPTION);
			String optionsMapAsJSON = objectMapper
					.writeValueAsString(optionsMap);
			profilerOption.setOptionsMapAsJson(optionsMapAsJSON);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
		return profilerOption;
	}

	@Override
	public Map<String, Object> getProfilingOptions() throws ProfilingException {
		// This empty map is what gets returned if parsing the stored JSON fails.
		Map<String, Object> optionsMap = new HashMap<String, Object>();
		ProfilerOption profilerOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
		
		try {
			optionsMap = objectMapper.readValue(profilerOption.getOptionsMapAsJson(), objectMapper.getTypeFactory().
					constructMapType(Map.class, String.class, Object.class));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return optionsMap;
	}

	@Override
	public Object getProfilingOption(String key) throws ProfilingException{
		// The whole stored map is parsed again for each lookup; the result is null when the key is
		// absent or parsing fails.
		ProfilerOption profilerOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
		
		try {
			Map<String, Object> optionsMap = objectMapper.readValue(profilerOption.getOptionsMapAsJson(), objectMapper.getTypeFactory().
					constructMapType(Map.class, String.class, Object.class));
			return optionsMap.get(key);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	public void updateOption(Map<String, Object> profilerOption) throws ProfilingException {
        String optionMapAsJSON;
        try {
            // This check runs first, so nothing is written while a job is active; the exception it
            // throws is not caught here.
            checkIfProfileRunning();
            ProfilerOption existingProfileOption = profilerOptionPersistenceManager.getProfilerOption(DEFAULT_PROFILER_OPTION);
            // If no record exists, the update is skipped without any error.
            if(existingProfileOption != null){
                 optionMapAsJSON = objectMapper.writeValueAsString(profilerOption);

                 // The comparison is on serialized text, so the same entries in a different key
                 // order still count as a change.
                 if(!StringUtils.equals(optionMapAsJSON, existingProfileOption.getOptionsMapAsJson())){
                     // The old maxRuns is read before the write below, so it reflects the stored
                     // value. The incoming map must contain maxRuns: String.valueOf accepts 5 or
                     // "5", but a missing key yields "null" and parseInt throws.
                     int existingMaxRun = Integer.parseInt(String.valueOf(getProfilingOption(MAX_RUNS)));
                     int maxRunVal = Integer.parseInt(String.valueOf(profilerOption.get(MAX_RUNS)));
                     profilerOptionPersistenceManager.update(DEFAULT_PROFILER_OPTION, "optionsMapAsJson", optionMapAsJSON);
                     // The publisher is told only when maxRuns changes; for example, going from 5
                     // to 8 calls refresh(8), while changing only purgeIndexLimit does not.
                     if(maxRunVal != existingMaxRun) {
                         profilerStatusPublisher.refresh(maxRunVal);
                     }
                 }
            }
		} catch (JsonProcessingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * SUBMITTED, IN_PROGRESS and QUEUED count as running, and a single matching run is enough to
	 * reject the update.
	 */
	private void checkIfProfileRunning() throws ProfilingException {
		List<String> intermediateStatus = new ArrayList<>();
		intermediateStatus.add(ProfileRunStatus.SUBMITTED.name());
		intermediateStatus.add(ProfileRunStatus.IN_PROGRESS.name());
		intermediateStatus.add(ProfileRunStatus.QUEUED.name());
		List<ProfileRuntimeEntity> runtimeEntities = profilerRuntimePersistenceManager.getProfilesByStatus(intermediateStatus);
		if(runtimeEntities != null && runtimeEntities.size() > 0){
			throw new ProfilerRuntimeException("Some profiling jobs are in progress. Default options can only be updated when no profile run is in progress");
		}
	}

}
