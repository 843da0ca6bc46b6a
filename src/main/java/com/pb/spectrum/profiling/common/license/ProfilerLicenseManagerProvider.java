/*
 * Declares the one licence check that callers run, which may throw LicenseException.
 */
package com.pb.spectrum.profiling.common.license;

import com.g1.dcg.license.LicenseException;

public interface ProfilerLicenseManagerProvider {

    void checkLicense() throws LicenseException;
}
