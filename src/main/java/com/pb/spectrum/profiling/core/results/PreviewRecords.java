/*
 * Filters the full record list of a store client in memory, then pages it and trims each record to
 * the requested fields. matching filters by a field's value or values and pages by from and to;
 * withRowIds keeps the records whose row id is in the given list and skips paging. Both read every
 * record through getRecords on each call, and both compare field values by their string form.
 */
package com.pb.spectrum.profiling.core.results;

import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.datastore.ProfilingStoreClient;
import com.pb.spectrum.profiling.common.results.PreviewRequest;
import com.pb.spectrum.profiling.common.results.PreviewResults;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

// Reads the preview records of an index: the shared logic of the results generators.
final class PreviewRecords {

    private PreviewRecords() {
    }

    // Records whose request field matches the request value(s), paged from..to and reduced to the required fields.
    static PreviewResults matching(ProfilingStoreClient client, PreviewRequest request) {
        // The filter runs over all records before paging, so totalCount covers every match; for
        // example, 15 matches with from 1 and to 10 give totalCount 15 and 10 results.
        List<Map<String, Object>> matches = select(client, valueFilter(request));
        PreviewResults previewResults = new PreviewResults();
        previewResults.setTotalCount(matches.size());
        previewResults.setResults(reduce(page(matches, request.getFrom(), request.getTo()), request.getRequiredFields()));
        return previewResults;
    }

    // Records whose row id is one of rowIds (already one page of ids), reduced to the required fields.
    static PreviewResults withRowIds(ProfilingStoreClient client, PreviewRequest request, List<String> rowIds) {
        // A set makes each membership test constant time; duplicate ids collapse, and records keep
        // the store's order rather than the order of rowIds.
        Set<String> ids = new HashSet<>(rowIds);
        // Row ids compare as strings, so a numeric id 7 stored in a record matches "7"; a record
        // without the field reads as "" and matches only an empty id.
        List<Map<String, Object>> matches = select(client, record -> ids.contains(fieldValue(record, ProfilingConstants.PROFILE_ROW_ID)));
        PreviewResults previewResults = new PreviewResults();
        // Here the total is the number of records matched on this page of ids, not a count over
        // all records.
        previewResults.setTotalCount(matches.size());
        previewResults.setResults(reduce(matches, request.getRequiredFields()));
        return previewResults;
    }

    private static List<Map<String, Object>> select(ProfilingStoreClient client, Predicate<Map<String, Object>> filter) {
        List<Map<String, Object>> matches = new ArrayList<>();
        for (Map<String, Object> record : client.getRecords()) {
            if (filter.test(record)) {
                matches.add(record);
            }
        }
        return matches;
    }

    private static Predicate<Map<String, Object>> valueFilter(PreviewRequest request) {
        String fieldName = request.getFieldName();
        List<String> values = request.getValues();
        String value = request.getValue();
        // With no field name, or with neither value nor values given, there is no filtering and
        // every record passes.
        if (fieldName == null || ((values == null || values.isEmpty()) && value == null)) {
            return record -> true;
        }
        if (values != null && !values.isEmpty()) {
            // values wins over value when both are given.
            Set<String> accepted = new HashSet<>(values);
            return record -> accepted.contains(fieldValue(record, fieldName));
        }
        // value is non-null here because the first check already returned when both were missing;
        // a missing field reads as "", so it matches a value of "".
        return record -> value.equals(fieldValue(record, fieldName));
    }

    // A missing or null field reads as the empty string.
    private static String fieldValue(Map<String, Object> record, String fieldName) {
        Object fieldValue = record.get(fieldName);
        return fieldValue == null ? "" : String.valueOf(fieldValue);
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> records, int from, int to) {
        // from is 1-based, so from 0 and from 1 both start at index 0.
        int start = Math.max(from, 1) - 1;
        int end = Math.min(to, records.size());
        // Covers to below from, to equal to 0, and from beyond the end, all of which give an empty
        // page.
        if (start >= end) {
            return new ArrayList<>();
        }
        // subList returns a view of the matches, and reduce then copies the needed fields into new
        // maps.
        return records.subList(start, end);
    }

    private static List<Map<String, Object>> reduce(List<Map<String, Object>> records, List<String> requiredFields) {
        List<Map<String, Object>> reduced = new ArrayList<>();
        for (Map<String, Object> record : records) {
            Map<String, Object> fields = new LinkedHashMap<>();
            for (String requiredField : requiredFields) {
                // containsKey keeps fields that are present with null values, while absent fields
                // are left out rather than added as null.
                if (record.containsKey(requiredField)) {
                    fields.put(requiredField, record.get(requiredField));
                }
            }
            reduced.add(fields);
        }
        return reduced;
    }
}
