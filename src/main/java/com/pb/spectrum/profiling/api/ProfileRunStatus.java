/*
 * Lists the six states a profile run can report.
 */
package com.pb.spectrum.profiling.api;

public enum ProfileRunStatus {
    SUBMITTED, QUEUED, IN_PROGRESS, COMPLETED, ERROR, CANCELLED
}
