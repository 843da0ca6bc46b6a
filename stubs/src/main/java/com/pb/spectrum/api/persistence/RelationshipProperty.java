// Stand-in for the entity store's relationship property (the in-memory store keeps none).
package com.pb.spectrum.api.persistence;

public class RelationshipProperty {
}
