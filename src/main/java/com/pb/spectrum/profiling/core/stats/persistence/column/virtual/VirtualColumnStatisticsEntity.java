/*
 * Statistics entity for virtual columns; it adds no fields and gives queries and registration
 * their own type.
 */
package com.pb.spectrum.profiling.core.stats.persistence.column.virtual;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;

@NodeEntity
public class VirtualColumnStatisticsEntity extends StatisticsEntity {
}
