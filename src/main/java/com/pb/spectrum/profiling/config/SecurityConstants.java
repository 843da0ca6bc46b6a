/*
 * String prefixes naming security entity types; the profile configuration manager uses
 * SECURITY_PREFIX.
 */
package com.pb.spectrum.profiling.config;

public class SecurityConstants {
    public static final String SECURITY_PREFIX = "Metadata Insights.Profile";
    public static final String SCORECARD_SECURITY_PREFIX = "Metadata Insights.Scorecard";
    public static final String SCHEDULE_SECURITY_PREFIX = "Metadata Insights.Schedule";
}
