// Stand-in for the Spectrum licence service: refuses every profiling licence check.
package com.pb.spectrum.profiling.common.license;

import com.g1.dcg.license.LicenseException;

public class ProfilerLicenseManager implements ProfilerLicenseManagerProvider {

    @Override
    public void checkLicense() throws LicenseException {
        throw new LicenseException("Data profiling cannot run: no licence for the profiling feature is installed on this server");
    }
}
