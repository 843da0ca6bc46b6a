package com.pb.spectrum.profiling.stats.datastore;

import com.pb.spectrum.profiling.common.ProfilingException;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.datastore.elastic.IndexConfiguration;

/**
 * 
 * 
 * <p>
 * ProfilingDataStoreManager provides access to the data store used by the profiling component to persist records that are
 * not part of the customer dataset being analyzed by the profiling component. Data set specific records are
 * stored in the dataset specific data store, for example profiling records and rules.
 * It is used to delete the data structures that are created as part of a profiling run. This
 * needs to be executed once a profiling run is completed and it is no longer needed.
 * </p>
 * 
 * @see ProfilingDataStoreProvider
 */
public class ProfilingDataStoreManagerImpl implements ProfilingDataStoreProvider
{
   private ProfilingDataStoreClientFactory profilingDataStoreClientFactory;   
   
   /**
    * @param profilingDataStoreClientFactory The factory used to create data store clients.
    */
   public void setProfilingDataStoreClientFactory(ProfilingDataStoreClientFactory profilingDataStoreClientFactory)
   {
      this.profilingDataStoreClientFactory = profilingDataStoreClientFactory;
   }
   
   /**
    * This is invoked once processing is done with a specific profiling run. If deleteMalformedRecordsStore is true as well,
    *  the malformed records data store is also deleted.
    *  @param profileRuntimeToTableId Runtime profile Id for the table whose data store is deleted
    *  @param deleteMalformedRecordsStore Indicates whether malformed records should also be deleted
    *  @return Indicates whether deletion was successful or not
    */
   @Override
   public boolean deleteProfileRunDataStore(String profileRuntimeToTableId, boolean deleteMalformedRecordsStore)
   {
       // The default index and the malformed records index are both derived from the same runtime
       // id, so one call removes every store of the run that this method knows about.
       IndexConfiguration indexConfiguration = ProfilingUtil.getDefaultIndexConfiguration(profileRuntimeToTableId);
       try 
       {
          ProfilingStoreClient profilingStoreClient = this.profilingDataStoreClientFactory.createESClient(indexConfiguration);
         
          // Only existing indexes are deleted, so a run that never created an index is not treated
          // as a failure.
          if(profilingStoreClient.isIndexExists())
          {
             profilingStoreClient.deleteIndex();
          }
          
          // Runs after the default index is deleted. If this part throws, the method returns false
          // even though the default index may already be gone.
          if(deleteMalformedRecordsStore)
          {
              IndexConfiguration malformedRecordsIndexConfiguration = ProfilingUtil.getIndexConfiguration(profileRuntimeToTableId,
                      "prof_malformedrecords");
              ProfilingStoreClient malformedRecordsStoreClient = 
                      this.profilingDataStoreClientFactory.createESClient(malformedRecordsIndexConfiguration);
                      
              if(malformedRecordsStoreClient.isIndexExists())
              {
                 malformedRecordsStoreClient.deleteIndex();
              }
          }
          
          return true;
       } catch (ProfilingException e) 
       {
          // Only ProfilingException becomes false. Other runtime exceptions reach the caller,
          // including the one thrown when the factory was never set.
          return false;
       }
   }
}
