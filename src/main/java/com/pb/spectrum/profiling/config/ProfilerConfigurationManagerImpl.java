/*
 * Manages profile configurations by joining three collaborators: a persistence manager for stored
 * ProfileEntity records, a run-configuration provider for runs and record counts, and a product
 * security manager for permissions. Security identifies a profile by its name under
 * SECURITY_PREFIX, so every check and filter first loads an entity to learn its name. initialize
 * must run after setSecurityManager so the entity type exists before any profile is registered or
 * checked. Creation enforces a case-insensitive unique name, persists, then registers the name.
 * Single-profile reads throw when permission is denied, while the list methods filter down to
 * READ-permitted profiles.
 */
package com.pb.spectrum.profiling.config;

import static com.pb.spectrum.profiling.config.SecurityConstants.SECURITY_PREFIX;

import com.pb.spectrum.api.security.IdRetrievalStrategy;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.profiling.common.ProfileNotFoundException;
import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.config.entities.ProfileEntity;
import com.pb.spectrum.profiling.config.entities.ProfileInfo;
import com.pb.spectrum.profiling.config.persistence.ProfilerConfigurationPersistenceManager;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;
import com.pb.spectrum.profiling.runtime.ProfileRunConfigurationProvider;
import com.pb.spectrum.profiling.runtime.ProfilerRuntimeException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProfilerConfigurationManagerImpl implements ProfilerConfigurationManager {

    private ProfilerConfigurationPersistenceManager profilerPersistenceManager;
    private ProfileRunConfigurationProvider profileRunConfigurationProvider;
    /**
     * Permission checks are keyed by profile name, not ID, so a profile's name is the link between
     * its stored entity and its security entry.
     */
    private ProductSecurityManager securityManager;
    private Log log = LogFactory.getLog(this.getClass());

    public void setSecurityManager(ProductSecurityManager securityManager) {
        this.securityManager = securityManager;
    }

    /**
     * Registers the profile entity type with five permissions: READ, CREATE, WRITE, DELETE and
     * EXECUTE.
     */
    public void initialize() {
        securityManager.registerControlledEntityType(SECURITY_PREFIX,
                new ProductSecurityPermission[]{ProductSecurityPermission.READ, ProductSecurityPermission.CREATE,
                ProductSecurityPermission.WRITE, ProductSecurityPermission.DELETE, ProductSecurityPermission.EXECUTE});
    }

    public void setProfileRunConfigurationProvider(ProfileRunConfigurationProvider profileRunConfigurationProvider) {
        this.profileRunConfigurationProvider = profileRunConfigurationProvider;
    }

    public void setProfilerPersistenceManager(ProfilerConfigurationPersistenceManager profilerPersistenceManager) {
        this.profilerPersistenceManager = profilerPersistenceManager;
    }

    /**
     * Loads every stored profile and compares names ignoring case, so an existing "Sales" rejects
     * a new "SALES" with a ProfilerRuntimeException.
     */
    private void checkIfProfileWithNameExists(String profileName) throws ProfilingException {
        List<ProfileEntity> profileEntities = profilerPersistenceManager.fetchAllProfiles();
        for (ProfileEntity profileEntity : profileEntities) {
            if (profileName.equalsIgnoreCase(profileEntity.getName())) {
                throw new ProfilerRuntimeException("A profile configuration already exists with name " + profileEntity.getName());
            }
        }
    }

    /**
     * Creates a new profile configuration
     *
     * @param profileEntity The new profileEntity to be created
     * @return The profileId of newly created profileEntity
     * @throws ProfilingException
     */
    @Override
    public String createProfile(ProfileEntity profileEntity) throws ProfilingException {
        checkIfProfileWithNameExists(profileEntity.getName());
        // The entity returned by persistence, not the argument, supplies the name registered next
        // and the ID returned.
        profileEntity = profilerPersistenceManager.createProfile(profileEntity);
        // Registering the name after persisting lets later checkPermission and filterCollection
        // calls on this name resolve.
        securityManager.createControlledEntity(SECURITY_PREFIX, profileEntity.getName());
        return profileEntity.getProfileId();
    }

    @Override
    public ProfileEntity getProfileEntity(String profileId) throws ProfileNotFoundException {
        ProfileEntity profileEntity = profilerPersistenceManager.getProfile(profileId);
        // A missing profile raises ProfileNotFoundException before any permission check, since the
        // check needs the stored name.
        if (null == profileEntity) {
            throw new ProfileNotFoundException(profileId);
        }
        securityManager.checkPermission(profileEntity.getName(), SECURITY_PREFIX, ProductSecurityPermission.READ);
        return profileEntity;
    }

    @Override
    public ProfileEntity getProfileEntityByName(String profileName) {
        ProfileEntity profileEntity = profilerPersistenceManager.getProfileByName(profileName);
        // Unlike getProfileEntity, a missing name yields null with no exception and no permission
        // check.
        if (null != profileEntity) {
            securityManager.checkPermission(profileEntity.getName(), SECURITY_PREFIX, ProductSecurityPermission.READ);
        }
        return profileEntity;
    }

    @Override
    public List<ProfileEntity> listProfiles() {
        List<ProfileEntity> profileEntities = profilerPersistenceManager.fetchAllProfiles();
        // The same list passed here is returned, so any READ filtering must act on it in place;
        // the intersection cast makes the name-extracting lambda serializable.
        securityManager.filterCollection(profileEntities, SECURITY_PREFIX, ProductSecurityPermission.READ,
                (IdRetrievalStrategy & Serializable) obj -> ((ProfileEntity) obj).getName());
        return profileEntities;
    }

    /**
     * Deletes a profileEntity configuration
     *
     * @param profileId The profileId of the profileEntity configuration to delete
     */
    @Override
    public void deleteProfile(String profileId) throws ProfilingException {
        // Going through getProfileInfo means a missing profile throws and READ is checked before
        // DELETE.
        ProfileInfo profileInfo = getProfileInfo(profileId);
        ProfileEntity profileEntity = profileInfo.getProfileConfiguration();
        securityManager.checkPermission(profileEntity.getName(), SECURITY_PREFIX, ProductSecurityPermission.DELETE);
        // If the provider reports the profile not modifiable, the method returns normally and
        // nothing is deleted.
        if (profileRunConfigurationProvider.isInModifiableState(profileId)) {
            profilerPersistenceManager.deleteProfile(profileId);
        }
    }

    @Override
    public ProfileInfo getProfileInfo(String profileId) throws ProfilingException {
        // When a run exists, the configuration checked below comes from the ProfileInfo built from
        // that run; the fetched entity is used only when there is no run.
        ProfileRuntimeEntity profileRuntimeEntity = profileRunConfigurationProvider.getLatestProfileRuntimeEntity(profileId);
        ProfileEntity profileEntity = profilerPersistenceManager.getProfile(profileId);
        ProfileInfo profileInfo = createProfileInfo(profileRuntimeEntity, profileEntity);
        // A missing profile surfaces here as ProfilerRuntimeException, not
        // ProfileNotFoundException.
        if (null == profileInfo.getProfileConfiguration()) {
            throw new ProfilerRuntimeException("Profile not found: " + profileId);
        }
        securityManager.checkPermission(profileInfo.getProfileConfiguration().getName(), SECURITY_PREFIX, ProductSecurityPermission.READ);
        return profileInfo;
    }

    @Override
    public ProfileInfo getProfileInfo(String profileId, long profileRunId) throws ProfilingException {
        // The run is looked up by run ID alone; profileId serves only as the fallback entity when
        // no run is found and in the error message.
        ProfileRuntimeEntity profileRuntimeEntity = profileRunConfigurationProvider.getProfileRuntimeEntity(profileRunId);
        ProfileEntity profileEntity = profilerPersistenceManager.getProfile(profileId);
        ProfileInfo profileInfo = createProfileInfo(profileRuntimeEntity, profileEntity);
        if (null == profileInfo.getProfileConfiguration()) {
            throw new ProfilerRuntimeException("Profile not found: " + profileId);
        }
        securityManager.checkPermission(profileInfo.getProfileConfiguration().getName(), SECURITY_PREFIX, ProductSecurityPermission.READ);
        return profileInfo;
    }

    @Override
    public List<ProfileInfo> listProfileInfos() {
        List<ProfileEntity> profileEntities = this.profilerPersistenceManager.fetchAllProfiles();
        List<ProfileInfo> profileInfos = new ArrayList<>();
        // Runtime lookups and record counts are made for every stored profile before READ
        // filtering, so one unreadable profile's failure still aborts the whole list.
        profileEntities.forEach(profileConfiguration -> {
            try {
                ProfileRuntimeEntity profileRuntimeEntity = profileRunConfigurationProvider.getLatestProfileRuntimeEntity(profileConfiguration
                        .getProfileId());
                profileInfos.add(createProfileInfo(profileRuntimeEntity, profileConfiguration));
            } catch (ProfilingException e) {
                log.error("Error in getting latest profile runtime configuration.", e);
                // The lambda cannot throw the checked ProfilingException, so it is rethrown
                // unchecked, wrapping e's cause rather than e itself.
                throw new RuntimeException(e.getCause());
            }

        });
        securityManager.filterCollection(profileInfos, SECURITY_PREFIX, ProductSecurityPermission.READ,
                (IdRetrievalStrategy & Serializable) obj -> ((ProfileInfo) obj).getProfileConfiguration().getName());
       return profileInfos;
    }

    @Override
    public void updateProfile(ProfileEntity profileEntity) {
        // WRITE is checked against the stored name when the profile exists, so a rename is
        // authorised by the old name; otherwise the incoming name is used.
        ProfileEntity storedProfileEntity = profilerPersistenceManager.getProfile(profileEntity.getProfileId());
        String profileName = null == storedProfileEntity ? profileEntity.getName() : storedProfileEntity.getName();
        securityManager.checkPermission(profileName, SECURITY_PREFIX, ProductSecurityPermission.WRITE);
        profilerPersistenceManager.update(profileEntity);
    }

    /**
     * With a run, the info is built from the run and its count comes from getTotalRecordsProcessed
     * for that run ID; with none, an empty info just holds profileEntity and the record count is
     * never set.
     */
    private ProfileInfo createProfileInfo(ProfileRuntimeEntity profileRuntimeEntity, ProfileEntity profileEntity) {
        ProfileInfo profileInfo;
        if (null != profileRuntimeEntity) {
            profileInfo = new ProfileInfo(profileRuntimeEntity);
            long recordsProcessed = profileRunConfigurationProvider.getTotalRecordsProcessed(profileRuntimeEntity.getProfileRunId());
            profileInfo.setCntRecords(recordsProcessed);
        } else {
            profileInfo = new ProfileInfo();
            profileInfo.setProfileConfiguration(profileEntity);
        }

        return profileInfo;
    }
}
