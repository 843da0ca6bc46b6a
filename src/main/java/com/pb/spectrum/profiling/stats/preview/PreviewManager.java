package com.pb.spectrum.profiling.stats.preview;

/**
 * 
 * <p>
 * Provides methods to fetch incorrect records or details for a specific aggregator result.
 * </p>
 * 
 * @see PreviewProvider
 */
public interface PreviewManager extends PreviewProvider
{

}
