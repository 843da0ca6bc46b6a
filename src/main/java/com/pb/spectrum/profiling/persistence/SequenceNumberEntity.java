/*
 * Holds the persisted counter that the profiling persistence manager creates at zero, then
 * increments and reads back to hand out sequence numbers.
 */
package com.pb.spectrum.profiling.persistence;

import com.pb.spectrum.api.persistence.Id;
import com.pb.spectrum.api.persistence.NodeEntity;
import com.pb.spectrum.api.persistence.Property;

@NodeEntity
public class SequenceNumberEntity {
	@Id
	@Property(name = "SequenceNumber")
	private long sequenceNumber;

	public long getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(long sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
