// Stand-in for one Spectrum dataflow run: reads a file or a query's rows, stores them in the profiling store and profiles them.
package com.pb.spectrum.api.product.job;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.iosdk.datasource.stream.override.OverrideFileSchema;
import com.pb.spectrum.iosdk.datasource.stream.override.OverrideFileSchemaField;
import com.pb.spectrum.iosdk.datasource.util.SeparatorUtil;
import com.pb.spectrum.metadata.integration.api.model.ModelIntegrator;
import com.pb.spectrum.profiling.common.ProfilingConstants;
import com.pb.spectrum.profiling.common.ProfilingUtil;
import com.pb.spectrum.profiling.common.RuleTree;
import com.pb.spectrum.profiling.common.datastore.ProfilingDataStoreClientFactory;
import com.pb.spectrum.profiling.common.deployable.RulesDeploymentProvider;
import com.pb.spectrum.profiling.common.results.AggregationResults;
import com.pb.spectrum.profiling.common.results.AggregationResultsImpl;
import com.pb.spectrum.profiling.common.results.ExtendedAggregatorType;
import com.pb.spectrum.profiling.common.stats.Statistics;
import com.pb.spectrum.profiling.core.stats.persistence.column.ColumnStatisticsEntity;
import com.pb.spectrum.profiling.core.stats.persistence.table.TableStatisticsEntity;
import com.pb.spectrum.profiling.stats.StatisticsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PushbackReader;
import java.math.BigDecimal;
import java.math.MathContext;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class DataflowJob implements Runnable {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final String STATS = "pb.metadata.profiling.server.stats.";
    private static final String INTERNAL_RULE = "Internal Rule";
    // the field of a table run's records that holds the row's row-level completeness result key
    private static final String ROW_COMPLETENESS_FIELD = "_profile_row_completeness";

    private final Log log = LogFactory.getLog(getClass());
    private final String jobName;
    private final List<String[]> stages;
    private final Map<String, String> options;
    private final Map<String, String> locations;
    private final Map<String, String> schemaLocations;
    private final ModelIntegrator modelIntegrator;
    private final ProfilingDataStoreClientFactory storeFactory;
    private final StatisticsManager statisticsManager;
    private final RulesDeploymentProvider rulesDeploymentProvider;

    private String status = "running";
    private String comments;
    private volatile long recordsProcessed;
    private volatile boolean cancelled;
    private Future<?> future;

    DataflowJob(String jobName, List<String[]> stages, Map<String, String> options, Map<String, String> locations, Map<String, String> schemaLocations,
                ModelIntegrator modelIntegrator, ProfilingDataStoreClientFactory storeFactory, StatisticsManager statisticsManager,
                RulesDeploymentProvider rulesDeploymentProvider) {
        this.jobName = jobName;
        this.stages = stages;
        this.options = options;
        this.locations = locations;
        this.schemaLocations = schemaLocations;
        this.modelIntegrator = modelIntegrator;
        this.storeFactory = storeFactory;
        this.statisticsManager = statisticsManager;
        this.rulesDeploymentProvider = rulesDeploymentProvider;
    }

    // each stage as {name, type}, in dataflow order
    static List<String[]> parseStages(String jobName, String jobContent) throws ProductJobExecutorException {
        JsonNode stageNodes;
        try {
            stageNodes = MAPPER.readTree(null == jobContent ? "" : jobContent).path("stages");
        } catch (IOException e) {
            throw new ProductJobExecutorException("Job " + jobName + ": the dataflow template is not valid JSON: " + e.getMessage(), e);
        }
        if (!stageNodes.isArray() || stageNodes.isEmpty()) {
            throw new ProductJobExecutorException("Job " + jobName + ": the dataflow template has no stages");
        }
        List<String[]> stages = new ArrayList<>();
        for (JsonNode stage : stageNodes) {
            String type = stage.path("type").asText();
            // Only these three stage types run in this stub, so a template that names any other
            // stage type is rejected here, although a real dataflow can hold other stage types.
            if (!type.equals("FileReader") && !type.equals("DatabaseReader") && !type.equals("Profiler")) {
                throw new ProductJobExecutorException("Job " + jobName + ": unknown stage type '" + type + "'");
            }
            stages.add(new String[] {stage.path("name").asText(), type});
        }
        return stages;
    }

    synchronized void start(ExecutorService executorService) {
        future = executorService.submit(this);
    }

    synchronized ProductJobExecutionStatus state() {
        ProductJobExecutionStatus state = new ProductJobExecutionStatus();
        state.setStatus(status);
        state.setRecordsProcessed(recordsProcessed);
        state.setComments(comments);
        return state;
    }

    synchronized void cancel(String comment) {
        if ("running".equals(status)) {
            cancelled = true;
            status = "cancelled";
            comments = comment;
            if (null != future) {
                future.cancel(true);
            }
        }
    }

    private synchronized void finish(String finalStatus, String finalComments) {
        if ("running".equals(status)) {
            status = finalStatus;
            comments = finalComments;
        }
    }

    @Override
    public void run() {
        try {
            Rows rows = null;
            for (String[] stage : stages) {
                checkCancelled();
                if ("FileReader".equals(stage[1])) {
                    rows = readFile(stage[0]);
                } else if ("DatabaseReader".equals(stage[1])) {
                    rows = readDatabase(stage[0]);
                } else if (null == rows) {
                    throw new JobFailure("Stage '" + stage[0] + "' has no reader stage before it");
                } else {
                    profile(stage[0], rows);
                }
            }
            finish("succeeded", null);
        } catch (CancellationException e) {
            log.info("Job " + jobName + " cancelled");
        } catch (Exception e) {
            if (!cancelled) {
                String reason = e instanceof JobFailure ? e.getMessage() : e.getClass().getSimpleName() + ": " + e.getMessage();
                log.error("Job " + jobName + " failed: " + reason, e instanceof JobFailure ? null : e);
                finish("failed", reason);
            }
        }
    }

    private void checkCancelled() {
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    private Rows readFile(String stageName) throws JobFailure, IOException {
        String location = locations.get(stageName);
        if (null == location || location.isBlank()) {
            throw new JobFailure("Stage '" + stageName + "': no file location given");
        }
        File file = toFile(location);
        if (!file.isFile()) {
            throw new JobFailure("Stage '" + stageName + "': file " + file.getPath() + " does not exist");
        }
        String schemaLocation = schemaLocations.get(stageName);
        if (null == schemaLocation || schemaLocation.isBlank()) {
            throw new JobFailure("Stage '" + stageName + "': no file schema given");
        }
        OverrideFileSchema schema;
        try {
            schema = (OverrideFileSchema) JAXBContext.newInstance(OverrideFileSchema.class).createUnmarshaller().unmarshal(toFile(schemaLocation));
        } catch (JAXBException e) {
            throw new JobFailure("Stage '" + stageName + "': cannot read the file schema " + schemaLocation + ": " + e);
        }
        List<OverrideFileSchemaField> fields = new ArrayList<>(schema.getFields());
        fields.sort(Comparator.comparingInt(OverrideFileSchemaField::getPosition));
        if (fields.isEmpty()) {
            throw new JobFailure("Stage '" + stageName + "': the file schema defines no fields");
        }
        Character delimiter = separator(stageName, schema.getFieldSeparator(), schema.getCustomFieldSeparator());
        Character qualifier = separator(stageName, schema.getTextQualifier(), schema.getCustomTextQualifier());
        Character recordSeparator = null;
        try {
            recordSeparator = separator(stageName, schema.getLineSeparator(), schema.getCustomLineSeparator());
        } catch (JobFailure e) {
            // a line separator of several characters (CRLF): records end at any line break
        }
        if (null != recordSeparator && (recordSeparator == '\n' || recordSeparator == '\r')) {
            recordSeparator = null;
        }
        Charset charset;
        try {
            charset = null == schema.getEncoding() || schema.getEncoding().isBlank() ? StandardCharsets.UTF_8 : Charset.forName(schema.getEncoding());
        } catch (IllegalArgumentException e) {
            throw new JobFailure("Stage '" + stageName + "': unknown encoding " + schema.getEncoding());
        }
        Rows rows = new Rows();
        fields.forEach(field -> rows.columns.add(field.getName()));
        long maxRecords = longOption("MaxRecords");
        boolean skipHeader = schema.isHasHeader();
        long recordNumber = 0;
        try (PushbackReader in = new PushbackReader(new BufferedReader(new InputStreamReader(new FileInputStream(file), charset)), 2)) {
            int first = in.read();
            if (first != -1 && first != '\uFEFF') {
                in.unread(first);
            }
            Record record;
            while (recordNumber < maxRecords && null != (record = nextRecord(in, null == delimiter ? ',' : delimiter, qualifier, recordSeparator))) {
                checkCancelled();
                if (record.raw.isEmpty()) {
                    continue;
                }
                if (skipHeader) {
                    skipHeader = false;
                    continue;
                }
                recordNumber++;
                if (record.open) {
                    rows.malformed.add(new String[] {record.raw, "Record " + recordNumber + ": text qualifier not closed"});
                } else if (record.cells.size() > fields.size() && schema.isMoreColumnsThanDefinedAsMalformed()) {
                    rows.malformed.add(new String[] {record.raw, "Record " + recordNumber + " has " + record.cells.size()
                            + " columns; the schema defines " + fields.size()});
                } else {
                    String[] row = new String[fields.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = i < record.cells.size() ? record.cells.get(i) : "";
                    }
                    rows.good.add(row);
                }
            }
        }
        return rows;
    }

    private static Record nextRecord(PushbackReader in, char delimiter, Character qualifier, Character recordSeparator) throws IOException {
        Record record = new Record();
        StringBuilder raw = new StringBuilder();
        StringBuilder cell = new StringBuilder();
        boolean quotedCell = false;
        int c = in.read();
        if (c == -1) {
            return null;
        }
        for (; c != -1; c = in.read()) {
            char ch = (char) c;
            if (record.open) {
                raw.append(ch);
                if (ch == qualifier) {
                    int next = in.read();
                    if (next == qualifier) {
                        raw.append(ch);
                        cell.append(ch);
                    } else {
                        record.open = false;
                        if (next != -1) {
                            in.unread(next);
                        }
                    }
                } else {
                    cell.append(ch);
                }
            } else if (null != qualifier && ch == qualifier && cell.length() == 0 && !quotedCell) {
                raw.append(ch);
                record.open = true;
                quotedCell = true;
            } else if (ch == delimiter) {
                raw.append(ch);
                record.cells.add(cell.toString());
                cell.setLength(0);
                quotedCell = false;
            } else if (null == recordSeparator ? ch == '\n' || ch == '\r' : ch == recordSeparator) {
                if (ch == '\r' && null == recordSeparator) {
                    int next = in.read();
                    if (next != '\n' && next != -1) {
                        in.unread(next);
                    }
                }
                break;
            } else {
                raw.append(ch);
                cell.append(ch);
            }
        }
        record.cells.add(cell.toString());
        record.raw = raw.toString();
        return record;
    }

    private Rows readDatabase(String stageName) throws JobFailure {
        String store = options.get("modelstore");
        if (null == store || store.isBlank()) {
            throw new JobFailure("Stage '" + stageName + "': no model store given");
        }
        String dataSource = null == modelIntegrator ? null : modelIntegrator.getDataSourceName(store);
        if (null == dataSource) {
            throw new JobFailure("Stage '" + stageName + "': model store " + store + " is not deployed");
        }
        String url = ModelIntegrator.jdbcUrl(dataSource);
        if (null == url) {
            throw new JobFailure("Stage '" + stageName + "': data source " + dataSource + " of model store " + store + " is not known");
        }
        String sql = options.get("sqlStatement");
        if (null == sql || sql.isBlank()) {
            throw new JobFailure("Stage '" + stageName + "': no SQL statement given");
        }
        long maxRows = longOption("maxRows");
        Rows rows = new Rows();
        try (Connection connection = DriverManager.getConnection(url); Statement statement = connection.createStatement()) {
            if (maxRows > 0 && maxRows < Integer.MAX_VALUE) {
                statement.setMaxRows((int) maxRows);
            }
            try (ResultSet resultSet = statement.executeQuery(sql)) {
                ResultSetMetaData metaData = resultSet.getMetaData();
                for (int i = 1; i <= metaData.getColumnCount(); i++) {
                    rows.columns.add(metaData.getColumnLabel(i));
                }
                while (rows.good.size() < maxRows && resultSet.next()) {
                    checkCancelled();
                    String[] row = new String[rows.columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        String value = resultSet.getString(i + 1);
                        row[i] = null == value ? "" : value;
                    }
                    rows.good.add(row);
                }
            }
        } catch (SQLException e) {
            throw new JobFailure("Stage '" + stageName + "': reading data source " + dataSource + " failed: " + e.getMessage());
        }
        return rows;
    }

    private void profile(String stageName, Rows rows) throws Exception {
        String tableRunId = options.get("profile_table_run_id");
        if (null == tableRunId || tableRunId.isBlank()) {
            throw new JobFailure("Stage '" + stageName + "': no profile table run id given");
        }
        if (null == storeFactory || null == statisticsManager || null == rulesDeploymentProvider) {
            throw new JobFailure("Stage '" + stageName + "': the profiling store, statistics manager or rules are not available");
        }
        List<String> fields = new ArrayList<>();
        String internalFields = options.get("internal_fields");
        if (null == internalFields || internalFields.isBlank()) {
            fields.addAll(rows.columns);
        } else {
            for (JsonNode field : MAPPER.readTree(internalFields)) {
                if (field.hasNonNull("name")) {
                    fields.add(field.get("name").asText());
                }
            }
        }
        int[] columnIndex = new int[fields.size()];
        List<List<String>> values = new ArrayList<>();
        for (int f = 0; f < fields.size(); f++) {
            columnIndex[f] = columnIndex(rows.columns, fields.get(f));
            values.add(new ArrayList<>());
        }
        List<Map<String, Object>> records = new ArrayList<>();
        long completeRows = 0;
        for (String[] row : rows.good) {
            checkCancelled();
            Map<String, Object> record = new LinkedHashMap<>();
            boolean complete = true;
            for (int f = 0; f < fields.size(); f++) {
                String value = columnIndex[f] < 0 ? "" : row[columnIndex[f]];
                record.put(fields.get(f), value);
                values.get(f).add(value);
                complete &= !value.isEmpty();
            }
            record.put(ProfilingConstants.PROFILE_ROW_ID, String.valueOf(records.size() + 1));
            record.put(ROW_COMPLETENESS_FIELD, complete ? "Complete Rows" : "Incomplete Rows");
            records.add(record);
            completeRows += complete ? 1 : 0;
        }
        List<Map<String, Object>> malformedRecords = new ArrayList<>();
        for (String[] malformed : rows.malformed) {
            Map<String, Object> record = new LinkedHashMap<>();
            record.put(ProfilingConstants.PROFILE_ROW_ID, String.valueOf(malformedRecords.size() + 1));
            record.put("record", malformed[0]);
            record.put("reason", malformed[1]);
            malformedRecords.add(record);
        }
        storeFactory.createESClient(ProfilingUtil.getDefaultIndexConfiguration(tableRunId)).addRecords(records);
        if (!malformedRecords.isEmpty()) {
            storeFactory.createESClient(ProfilingUtil.getIndexConfiguration(tableRunId, "prof_malformedrecords")).addRecords(malformedRecords);
        }

        List<Statistics> statistics = new ArrayList<>();
        Set<String> requestedRules = new HashSet<>();
        String rulesJson = options.get("profile_rules");
        if (null != rulesJson && !rulesJson.isBlank()) {
            MAPPER.readTree(rulesJson).fieldNames().forEachRemaining(requestedRules::add);
        }
        Map<String, List<Map<String, String>>> ruleLeaves = new LinkedHashMap<>();
        collectRules(rulesDeploymentProvider.getRulesTree(), ruleLeaves);
        for (Map.Entry<String, List<Map<String, String>>> rule : ruleLeaves.entrySet()) {
            if (!requestedRules.contains(rule.getKey())) {
                continue;
            }
            for (Map<String, String> statistic : rule.getValue()) {
                for (int f = 0; f < fields.size(); f++) {
                    checkCancelled();
                    AggregationResults results = aggregate(statistic.get("aggregatorType"), values.get(f));
                    if (null == results) {
                        continue;
                    }
                    ColumnStatisticsEntity entity = new ColumnStatisticsEntity();
                    entity.setProfileTableRunId(tableRunId);
                    entity.setStatisticsID(ProfilingUtil.getStatsID(rule.getKey(), statistic.get("statisticsName")));
                    entity.setStatisticsName(statistic.get("statisticsName"));
                    entity.setRuleName(rule.getKey());
                    entity.setAggregatorType(statistic.get("aggregatorType"));
                    entity.setChartType(statistic.get("chartType"));
                    entity.setProfilingStoreFieldName(fields.get(f));
                    entity.setColumnName(fields.get(f));
                    entity.setAggregationResults(results);
                    statistics.add(entity);
                }
            }
        }
        AggregationResults rowCompleteness = results(rows.good.size());
        rowCompleteness.addResult("Complete Rows", completeRows);
        rowCompleteness.addResult("Incomplete Rows", rows.good.size() - completeRows);
        TableStatisticsEntity rowLevelCompleteness = tableStatistics(tableRunId, STATS + "rowlevelcompleteness",
                ExtendedAggregatorType.RowLevelCompleteness.getValue(), "Donut", rowCompleteness);
        rowLevelCompleteness.setProfilingStoreFieldName(ROW_COMPLETENESS_FIELD);
        statistics.add(rowLevelCompleteness);
        AggregationResults malformed = results(rows.good.size() + rows.malformed.size());
        malformed.addResult("Malformed Records", (long) rows.malformed.size());
        statistics.add(tableStatistics(tableRunId, ExtendedAggregatorType.Malformed.getValue(), ExtendedAggregatorType.Malformed.getValue(), "Pattern", malformed));

        checkCancelled();
        statisticsManager.storeStats(statistics);
        recordsProcessed = rows.good.size();
    }

    private static void collectRules(List<RuleTree> nodes, Map<String, List<Map<String, String>>> ruleLeaves) {
        if (null == nodes) {
            return;
        }
        for (RuleTree node : nodes) {
            if (null != node.getStatistics() && (null == node.getChildren() || node.getChildren().isEmpty())) {
                ruleLeaves.putIfAbsent(node.getName(), node.getStatistics());
            }
            collectRules(node.getChildren(), ruleLeaves);
        }
    }

    // the results of one column statistic, or null when the aggregator is not known or has nothing to report
    private static AggregationResults aggregate(String aggregatorType, List<String> values) {
        AggregationResults results = results(values.size());
        Map<String, Long> counts = new LinkedHashMap<>();
        values.forEach(value -> counts.merge(value, 1L, Long::sum));
        switch (String.valueOf(aggregatorType)) {
            case "Completeness":
                long complete = values.stream().filter(value -> !value.isEmpty()).count();
                results.addResult(STATS + "complete", complete);
                results.addResult(STATS + "incomplete", values.size() - complete);
                return results;
            case "Unique":
                results.addResult(STATS + "unique", counts.values().stream().filter(count -> count == 1).count());
                results.addResult(STATS + "duplicate", counts.values().stream().filter(count -> count > 1).mapToLong(Long::longValue).sum());
                return results;
            case "SingleKey":
                results.addResult("isCandidateKey", !counts.containsKey("") && counts.size() == values.size());
                return results;
            case "Frequency":
                counts.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                        .forEach(entry -> results.addResult(entry.getKey(), entry.getValue()));
                return results;
            case "Min":
            case "Max":
            case "Avg":
                List<BigDecimal> numbers = new ArrayList<>();
                for (String value : values) {
                    try {
                        numbers.add(new BigDecimal(value.trim()));
                    } catch (NumberFormatException e) {
                        // not a number: left out of the numeric statistics
                    }
                }
                if (numbers.isEmpty()) {
                    return null;
                }
                if ("Min".equals(aggregatorType)) {
                    results.addResult(STATS + "min", toNumber(numbers.stream().min(BigDecimal::compareTo).get()));
                } else if ("Max".equals(aggregatorType)) {
                    results.addResult(STATS + "max", toNumber(numbers.stream().max(BigDecimal::compareTo).get()));
                } else {
                    BigDecimal sum = numbers.stream().reduce(BigDecimal.ZERO, BigDecimal::add);
                    results.addResult(STATS + "avg", sum.divide(BigDecimal.valueOf(numbers.size()), MathContext.DECIMAL64).doubleValue());
                }
                return results;
            default:
                return null;
        }
    }

    private static Number toNumber(BigDecimal number) {
        try {
            if (number.stripTrailingZeros().scale() <= 0) {
                return number.longValueExact();
            }
        } catch (ArithmeticException e) {
            // too large for a long
        }
        return number.doubleValue();
    }

    private static AggregationResults results(long totalRecordCount) {
        AggregationResults results = new AggregationResultsImpl();
        results.setTotalRecordCount(totalRecordCount);
        return results;
    }

    private static TableStatisticsEntity tableStatistics(String tableRunId, String statisticsName, String aggregatorType, String chartType,
                                                         AggregationResults results) {
        TableStatisticsEntity entity = new TableStatisticsEntity();
        entity.setProfileTableRunId(tableRunId);
        entity.setStatisticsID(ProfilingUtil.getStatsID(INTERNAL_RULE, statisticsName));
        entity.setStatisticsName(statisticsName);
        entity.setRuleName(INTERNAL_RULE);
        entity.setAggregatorType(aggregatorType);
        entity.setChartType(chartType);
        entity.setAggregationResults(results);
        return entity;
    }

    private static int columnIndex(List<String> columns, String field) {
        int index = columns.indexOf(field);
        for (int i = 0; index < 0 && i < columns.size(); i++) {
            index = columns.get(i).equalsIgnoreCase(field) ? i : -1;
        }
        return index;
    }

    private long longOption(String name) throws JobFailure {
        String value = options.get(name);
        if (null == value || value.isBlank()) {
            return Long.MAX_VALUE;
        }
        try {
            long limit = Long.parseLong(value.trim());
            return limit < 0 ? Long.MAX_VALUE : limit;
        } catch (NumberFormatException e) {
            throw new JobFailure("Option " + name + " is not a number: " + value);
        }
    }

    // the separator a file schema names: "custom" takes the hex code of the custom value; null when none is set
    private static Character separator(String stageName, String kind, String custom) throws JobFailure {
        String value = "custom".equalsIgnoreCase(kind) ? custom : kind;
        if (null == value || value.isEmpty() || "none".equalsIgnoreCase(value)) {
            return null;
        }
        if (value.length() == 1) {
            return value.charAt(0);
        }
        try {
            return SeparatorUtil.hexToChar(value);
        } catch (RuntimeException e) {
            throw new JobFailure("Stage '" + stageName + "': unknown separator " + value);
        }
    }

    private static File toFile(String location) {
        if (!location.startsWith("file:")) {
            return new File(location);
        }
        File plain = new File(location.substring("file:".length()));
        if (plain.exists()) {
            return plain;
        }
        try {
            return new File(new URI(location));
        } catch (Exception e) {
            return plain;
        }
    }

    private static class Rows {
        final List<String> columns = new ArrayList<>();
        final List<String[]> good = new ArrayList<>();
        final List<String[]> malformed = new ArrayList<>();
    }

    private static class Record {
        final List<String> cells = new ArrayList<>();
        String raw;
        boolean open;
    }

    private static class JobFailure extends Exception {
        JobFailure(String message) {
            super(message);
        }
    }
}
