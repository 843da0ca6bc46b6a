// Stand-in for the profiling SDK's rule option value: polymorphic JSON keyed by "type".
package com.pb.spectrum.productsdk.profiling.rule.iometadata;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes({
        @JsonSubTypes.Type(value = StringRuleOptionValue.class, name = "string"),
        @JsonSubTypes.Type(value = MapObjectRuleOptionValue.class, name = "mapobject")})
public abstract class RuleOptionValue implements Serializable {
}
