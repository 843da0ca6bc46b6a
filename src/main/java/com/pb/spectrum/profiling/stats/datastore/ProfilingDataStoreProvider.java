package com.pb.spectrum.profiling.stats.datastore;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;

/**
 * 
 * <p>
 * ProfilingDataStoreProvider provides access to the data store used by the profiling component to persist records that are
 * not part of the customer dataset being analyzed by the profiling component. Data set specific records are
 * stored in the dataset specific data store, for example profiling records and incorrect data values.
 * It is used to delete the data structures that are created as part of a profiling run. This
 * needs to be executed once a profiling run is completed and it is no longer needed.
 * </p>
 */
@RemoteManager(beanName = "PROF.ProfilingDataStoreProvider", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface ProfilingDataStoreProvider
{  
    /**
     * This is invoked once processing is done with a specific profiling run. If deleteMalformedRecordsStore is true as well,
     * the malformed records data store is also deleted.
     * @param profileRuntimeToTableId Runtime profile Id for the table whose data store needs to be deleted
     * @param deleteMalformedRecordsStore Indicates whether malformed records should also be deleted
     * @return Indicates whether deletion was successful or not
     */
    public boolean deleteProfileRunDataStore(String profileRuntimeToTableId, boolean deleteMalformedRecordsStore);
}
