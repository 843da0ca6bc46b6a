/*
 * Finds the profile run, or failing that the saved profile configuration, that covers a given
 * table, by loading stored runs from the runtime persistence manager and narrowing them with one
 * of several filters. Each filter keeps runs whose status is COMPLETED, IN_PROGRESS, SUBMITTED or
 * QUEUED (only COMPLETED for the three-string lookup) and whose stored source and table list match
 * the request. ProfilerCommonUtil then picks one run from what is left. The private converter
 * turns that run into a ProfileRunMetadata with run id, configuration id, status, data source and
 * profile name. Both persistence managers are injected through setters and must be set before any
 * lookup.
 */
package com.pb.spectrum.profiling.runtime;

import com.pb.spectrum.profiling.api.ConnectionSourceConfig;
import com.pb.spectrum.profiling.api.FileSourceConfig;
import com.pb.spectrum.profiling.api.ProfileRunMetadata;
import com.pb.spectrum.profiling.api.ProfileRunMetadataProvider;
import com.pb.spectrum.profiling.api.ProfileRunStatus;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.config.persistence.ProfilerConfigurationPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.persistence.ProfilerRuntimePersistenceManager;
import com.pb.spectrum.profiling.util.ProfilerCommonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class ProfileRunMetadataManagerImpl implements ProfileRunMetadataProvider {
	/**
	 * Every public lookup reads runs from this manager, so it must be set before the first call.
	 */
	private ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager;
	/**
	 * Read only by the connection-and-table lookup, to find a saved configuration when no matching
	 * run exists.
	 */
	private ProfilerConfigurationPersistenceManager profilerConfigurationPersistenceManager;

	public void setProfilerRuntimePersistenceManager(
			ProfilerRuntimePersistenceManager profilerRuntimePersistenceManager) {
		this.profilerRuntimePersistenceManager = profilerRuntimePersistenceManager;
	}

	public void setProfilerConfigurationPersistenceManager(
			ProfilerConfigurationPersistenceManager profilerConfigurationPersistenceManager) {
		this.profilerConfigurationPersistenceManager = profilerConfigurationPersistenceManager;
	}

	/**
	 * Restricted to connection sources. If a run matches, the result carries its run id,
	 * configuration id and status but no data source or profile name. Otherwise it carries only
	 * the configuration id of the first saved profile on that connection that lists the table.
	 * With neither, it is null.
	 */
	public ProfileRunMetadata getProfileRunMetadata(String connectionName, String tableName) {
		List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager
				.getProfileRuntimeEntities(new ArrayList<>());
		List<ProfileRuntimeEntity> filteredEntities = filterProfileRuntimeEntities(profileRuntimeEntities,
				connectionName, tableName);

		ProfileRuntimeEntity profileRuntimeEntity = ProfilerCommonUtil.getLatestProfileRuntimeEntity(filteredEntities);
		if (null != profileRuntimeEntity) {
			ProfileRunMetadata profileRunMetadata = new ProfileRunMetadata();
			profileRunMetadata.setProfileRunId(profileRuntimeEntity.getProfileRunId());
			profileRunMetadata
					.setProfileConfigurationId(new ProfileInfo(profileRuntimeEntity).getProfileConfiguration().getProfileId());
			profileRunMetadata.setProfileRunStatus(ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()));
			return profileRunMetadata;
		} else {
			// if profile run is not started then maybe profile configuration
			// can be available
			List<ProfileEntity> profileEntities = profilerConfigurationPersistenceManager.fetchAllProfiles();
			ProfileEntity profileEntity = filterAndGetLatestProfileEntity(profileEntities, connectionName, tableName);
			if (null != profileEntity) {
				ProfileRunMetadata profileRunMetadata = new ProfileRunMetadata();
				// Run id and status stay unset because no matching run exists.
				profileRunMetadata.setProfileConfigurationId(profileEntity.getProfileId());
				return profileRunMetadata;
			}
		}
		return null;
	}

	/**
	 * Loads one run by id, then passes it through the same status, type, data source and table
	 * filter as the list lookups, so a run whose stored source disagrees with the arguments is not
	 * returned as a match.
	 */
	public ProfileRunMetadata getProfileRunMetadata(String dataSourceType, String dataSource, String tableName,
			long profileRunId) {
		ProfileRuntimeEntity profileRuntimeEntity = profilerRuntimePersistenceManager
				.getProfileRuntimeEntity(profileRunId);
		if (null != profileRuntimeEntity) {
			List<ProfileRuntimeEntity> profileRuntimeEntities = new ArrayList<ProfileRuntimeEntity>();
			profileRuntimeEntities.add(profileRuntimeEntity);
			List<ProfileRuntimeEntity> filteredEntities = filterProfileRuntimeEntities(profileRuntimeEntities, dataSourceType,
					dataSource, tableName);
			profileRuntimeEntity = ProfilerCommonUtil.getLatestProfileRuntimeEntity(filteredEntities);
		}
		// A null from getProfileRuntimeEntity goes straight to the converter, which returns null
		// for it.
		return getProfileRunMetadata(profileRuntimeEntity);
	}

	/**
	 * Shared tail of the list lookups: picks one entity from the filtered list and converts it.
	 */
	private ProfileRunMetadata getProfileRunMetadata(List<ProfileRuntimeEntity> filteredEntities) {
		ProfileRuntimeEntity profileRuntimeEntity = ProfilerCommonUtil.getLatestProfileRuntimeEntity(filteredEntities);
		return getProfileRunMetadata(profileRuntimeEntity);
	}

	/**
	 * A null entity gives a null result.
	 */
	private ProfileRunMetadata getProfileRunMetadata(ProfileRuntimeEntity profileRuntimeEntity) {
		if (null != profileRuntimeEntity) {
			ProfileRunMetadata profileRunMetadata = new ProfileRunMetadata();
			profileRunMetadata.setProfileRunId(profileRuntimeEntity.getProfileRunId());

			// Configuration id and name are read through ProfileInfo, while the data source is
			// read from the entity's own getProfileConfiguration.
			ProfileEntity profileConfiguration = new ProfileInfo(profileRuntimeEntity).getProfileConfiguration();

			profileRunMetadata.setProfileConfigurationId(profileConfiguration.getProfileId());
			profileRunMetadata.setProfileRunStatus(ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus()));
			profileRunMetadata
					.setDataSource(profileRuntimeEntity.getProfileConfiguration().getSourceConfig().getDataSource());
			profileRunMetadata.setProfileName(profileConfiguration.getName());
			return profileRunMetadata;
		}
		return null;
	}

	/**
	 * How file and non-file sources are compared is described on the SourceConfig filter below.
	 */
	public ProfileRunMetadata getProfileRunMetadata(SourceConfig sourceConfig) {
		List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager
				.getProfileRuntimeEntities(new ArrayList<>());
		List<ProfileRuntimeEntity> filteredEntities = filterProfileRuntimeEntities(profileRuntimeEntities,
				sourceConfig);
		return getProfileRunMetadata(filteredEntities);
	}

	/**
	 * Unlike the other lookups, only COMPLETED runs qualify here, so a queued or in-progress run
	 * for the same table is ignored.
	 */
	@Override
	public ProfileRunMetadata getProfileRunMetadata(String dataSourceType, String dataSource, String tableName) {
		List<ProfileRuntimeEntity> profileRuntimeEntities = profilerRuntimePersistenceManager
				.getProfileRuntimeEntities(new ArrayList<>());
		List<ProfileRuntimeEntity> filteredEntities = filterCompletedProfileRuntimeEntities(profileRuntimeEntities, dataSourceType,
				dataSource, tableName);
		return getProfileRunMetadata(filteredEntities);
	}

	/**
	 * Returns the first profile in list order whose connection source has the given data source
	 * name and lists a table with the given name. Non-connection sources are skipped, and no ages
	 * are compared here.
	 */
	private ProfileEntity filterAndGetLatestProfileEntity(List<ProfileEntity> profileEntities, String connectionName,
			String tableName) {
		for (ProfileEntity profileEntity : profileEntities) {
			if (profileEntity.getSourceConfig() instanceof ConnectionSourceConfig) {
				ConnectionSourceConfig connectionSourceConfig = (ConnectionSourceConfig) profileEntity.getSourceConfig();
				if (connectionName.equals(connectionSourceConfig.getDataSourceInfo().getDataSourceName())) {
					List<Table> tables = connectionSourceConfig.getTables();
					for (Table table : tables) {
						if (tableName.equals(table.getName())) {
							return profileEntity;
						}
					}
				}
			}
		}
		return null;
	}

	private List<ProfileRuntimeEntity> filterProfileRuntimeEntities(List<ProfileRuntimeEntity> profileRuntimeEntities,
			String connectionName, String tableName) {
		List<ProfileRuntimeEntity> filteredProfileRuntimeEntities = new ArrayList<ProfileRuntimeEntity>();
		for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
			ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
			// Enum.valueOf throws IllegalArgumentException for a stored status that names no
			// constant, which ends the whole lookup instead of skipping that run.
			ProfileRunStatus profileRunStatus = ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus());
			if (profileEntity.getSourceConfig() instanceof ConnectionSourceConfig
					&& ((ProfileRunStatus.COMPLETED == profileRunStatus)
							|| (ProfileRunStatus.IN_PROGRESS == profileRunStatus)
							|| (ProfileRunStatus.SUBMITTED == profileRunStatus)
							|| (ProfileRunStatus.QUEUED == profileRunStatus))) {
				ConnectionSourceConfig connectionSourceConfig = (ConnectionSourceConfig) profileEntity.getSourceConfig();
				if (connectionName.equals(connectionSourceConfig.getDataSourceInfo().getDataSourceName())) {
					List<Table> tables = connectionSourceConfig.getTables();
					for (Table table : tables) {
						if (tableName.equals(table.getName())) {
							filteredProfileRuntimeEntities.add(profileRuntimeEntity);
						}
					}
				}
			}
		}
		return filteredProfileRuntimeEntities;
	}

	/**
	 * The data source type must be equal and the table must be listed. The data source matches
	 * either directly or, for file sources, when the stored data source equals the profile's name.
	 * Example: a file profile named P with stored data source P matches a request for data source
	 * X, provided type and table agree.
	 */
	private List<ProfileRuntimeEntity> filterProfileRuntimeEntities(List<ProfileRuntimeEntity> profileRuntimeEntities,
			String dataSourceType, String dataSource, String tableName) {
		List<ProfileRuntimeEntity> filteredProfileRuntimeEntities = new ArrayList<ProfileRuntimeEntity>();
		for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
			ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
			ProfileRunStatus profileRunStatus = ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus());
			if ((ProfileRunStatus.COMPLETED == profileRunStatus) || (ProfileRunStatus.IN_PROGRESS == profileRunStatus)
					|| (ProfileRunStatus.SUBMITTED == profileRunStatus)
					|| (ProfileRunStatus.QUEUED == profileRunStatus)) {
				SourceConfig sourceConfig = profileEntity.getSourceConfig();
				if ((sourceConfig.getDataSource().equals(dataSource)
						|| ((sourceConfig instanceof FileSourceConfig)
								&& (sourceConfig.getDataSource().equals(profileEntity.getName()))))
						&& sourceConfig.getDataSourceType().equals(dataSourceType)) {
					List<Table> tables = sourceConfig.getTables();
					for (Table table : tables) {
						if (tableName.equals(table.getName())) {
							filteredProfileRuntimeEntities.add(profileRuntimeEntity);
						}
					}
				}
			}
		}
		return filteredProfileRuntimeEntities;
	}

	/**
	 * Same matching rules as the four-argument filter, but admits COMPLETED runs only.
	 */
	private List<ProfileRuntimeEntity> filterCompletedProfileRuntimeEntities(
			List<ProfileRuntimeEntity> profileRuntimeEntities, String dataSourceType, String dataSource,
			String tableName) {
		List<ProfileRuntimeEntity> filteredProfileRuntimeEntities = new ArrayList<ProfileRuntimeEntity>();
		for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
			ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
			ProfileRunStatus profileRunStatus = ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus());
			if ((ProfileRunStatus.COMPLETED == profileRunStatus)) {
				SourceConfig sourceConfig = profileEntity.getSourceConfig();
				if ((sourceConfig.getDataSource().equals(dataSource)
						|| ((sourceConfig instanceof FileSourceConfig)
								&& (sourceConfig.getDataSource().equals(profileEntity.getName()))))
						&& sourceConfig.getDataSourceType().equals(dataSourceType)) {
					List<Table> tables = sourceConfig.getTables();
					for (Table table : tables) {
						if (tableName.equals(table.getName())) {
							filteredProfileRuntimeEntities.add(profileRuntimeEntity);
						}
					}
				}
			}
		}
		return filteredProfileRuntimeEntities;
	}

	/**
	 * Data source types must be equal first. When both sides are file sources, a shared table name
	 * counts only if both fileURL options are equal. Otherwise the data source names must match,
	 * and any shared table name is enough.
	 */
	private List<ProfileRuntimeEntity> filterProfileRuntimeEntities(List<ProfileRuntimeEntity> profileRuntimeEntities,
			SourceConfig sourceConfig) {
		List<ProfileRuntimeEntity> filteredProfileRuntimeEntities = new ArrayList<ProfileRuntimeEntity>();
		for (ProfileRuntimeEntity profileRuntimeEntity : profileRuntimeEntities) {
			ProfileEntity profileEntity = profileRuntimeEntity.getProfileConfiguration();
			ProfileRunStatus profileRunStatus = ProfileRunStatus.valueOf(profileRuntimeEntity.getStatus());
			if ((ProfileRunStatus.COMPLETED == profileRunStatus) || (ProfileRunStatus.IN_PROGRESS == profileRunStatus)
					|| (ProfileRunStatus.SUBMITTED == profileRunStatus)
					|| (ProfileRunStatus.QUEUED == profileRunStatus)) {
				SourceConfig savedSourceConfig = profileEntity.getSourceConfig();
				if (savedSourceConfig.getDataSourceType().equals(sourceConfig.getDataSourceType())) {
					// If only one side is a file source, control falls to the data source name
					// comparison below.
					if ((sourceConfig instanceof FileSourceConfig) && (savedSourceConfig instanceof FileSourceConfig)) {
						boolean found = false;
						List<Table> savedTables = savedSourceConfig.getTables();
						List<Table> tables = sourceConfig.getTables();
						for (Table table : tables) {
							for(Table savedTable : savedTables){
								if(table.getName().equals(savedTable.getName())){
									// Options are looked up by table name, so each matched table
									// needs an entry in both sides' option maps.
									Map<String, String> savedFileOptions = ((FileSourceConfig) savedSourceConfig)
											.getFileNameToOptions().get(savedTable.getName());
									String savedFileUrl = String.valueOf(savedFileOptions.get("fileURL"));
									Map<String, String> fileOptions = ((FileSourceConfig) sourceConfig)
											.getFileNameToOptions().get(table.getName());
									// A requested table without a fileURL option yields null here
									// and can never match.
									String fileUrl = Objects.toString(fileOptions.get("fileURL"), null);
									if (null != fileUrl && fileUrl.equals(savedFileUrl)) {
										filteredProfileRuntimeEntities.add(profileRuntimeEntity);
										// The found flag and the two breaks stop at the first
										// matching pair, so each run is added at most once.
										// Example: requested tables [a, b] against saved [b] skip
										// a, match b, add the run once and leave both loops.
										found = true;
										break;
									}
								}
							}
							if (found) {
								break;
							}
						}
					} else if (savedSourceConfig.getDataSource().equals(sourceConfig.getDataSource())) {
						boolean found = false;
						List<Table> savedTables = savedSourceConfig.getTables();
						List<Table> tables = sourceConfig.getTables();
						for (Table table : tables) {
							for(Table savedTable : savedTables){
								if(table.getName().equals(savedTable.getName())){
									// Same stop-at-first-match rule as the file branch, without
									// any URL comparison.
									filteredProfileRuntimeEntities.add(profileRuntimeEntity);
									found = true;
									break;
								}
							}
							if (found) {
								break;
							}
						}
					}
				}
			}
		}
		return filteredProfileRuntimeEntities;
	}
}
