/*
 * Statistics entity for whole tables, with no fields beyond the shared statistics entity.
 */
package com.pb.spectrum.profiling.core.stats.persistence.table;

import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.profiling.core.stats.persistence.StatisticsEntity;

@NodeEntity
public class TableStatisticsEntity extends StatisticsEntity {
}
