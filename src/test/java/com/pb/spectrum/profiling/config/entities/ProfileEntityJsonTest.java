/*
 * Checks that a profile stored on a run record and read back keeps the concrete FileSourceConfig
 * type, its per-file options, the tables' columns in order and the rules. The source here has one
 * table, people, with two columns, plus the options for the people file. The checks compare what
 * comes back against those inputs.
 */
package com.pb.spectrum.profiling.config.entities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.profiling.api.FileSourceConfig;
import com.pb.spectrum.profiling.api.SourceConfig;
import com.pb.spectrum.profiling.api.Table;
import com.pb.spectrum.profiling.persistence.ProfileRuntimeEntity;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ProfileEntityJsonTest {

    @Test
    public void runConfigurationKeepsTheFileSourceConfigAndItsOptions() {
        Table table = new Table();
        table.setName("people");
        table.setColumns(List.of(new Field("id", "integer"), new Field("city", "string")));
        FileSourceConfig source = new FileSourceConfig();
        source.setDataSource("customers");
        source.setTables(List.of(table));
        source.setFileNameToOptions(Map.of("people", Map.of("fileURL", "/tmp/people.csv", "delimiter", ",")));
        ProfileEntity profile = new ProfileEntity();
        profile.setName("customers");
        profile.setRules(Map.of("Completeness", Map.of()));
        profile.setSourceConfig(source);

        ProfileRuntimeEntity run = new ProfileRuntimeEntity();
        run.setProfileConfiguration(profile);
        ProfileEntity read = run.getProfileConfiguration();

        SourceConfig readSource = read.getSourceConfig();
        // The source's string form is the assertion message, so a failure shows which type came
        // back instead of FileSourceConfig.
        assertTrue(String.valueOf(readSource), readSource instanceof FileSourceConfig);
        // Nested maps are compared with equals, so every option key and value has to survive.
        assertEquals(source.getFileNameToOptions(), ((FileSourceConfig) readSource).getFileNameToOptions());
        // Reading the second column checks that the columns keep their order.
        assertEquals("city", readSource.getTables().get(0).getColumns().get(1).getName());
        assertEquals(Map.of("Completeness", Map.of()), read.getRules());
    }
}
