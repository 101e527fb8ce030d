package com.peltetia.qtest.migrate.hpqc.parser.service;

import static org.assertj.core.api.Assertions.assertThat;

import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumn;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumnType;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcRow;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcTable;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DataParserTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final HpqcTable table = new HpqcTable().setName("BUG").setColumns(Arrays.asList(
            new HpqcColumn().setColumnName("BG_BUG_ID").setColumnType(HpqcColumnType.Int),
            new HpqcColumn().setColumnName("BG_SUMMARY").setColumnType(HpqcColumnType.Varchar).setColumnSize(255),
            new HpqcColumn().setColumnName("BG_DETECTION_DATE").setColumnType(HpqcColumnType.Timestamp)));

    @Test
    public void readsValuesNullsAndTimestampsRowByRow() throws Exception {
        File file = folder.newFile("BUG.dat");
        long detected = 1500000000000L;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeByte(0);
            out.writeInt(7);
            byte[] summary = "Crash in résumé".getBytes(StandardCharsets.UTF_8);
            out.writeByte(0);
            out.writeInt(summary.length);
            out.write(summary);
            out.writeLong(detected);
            // second row: id only, summary and date are null
            out.writeByte(0);
            out.writeInt(8);
            out.writeByte(1);
            out.writeByte(1);
        }

        List<HpqcRow> rows = new DataParser().parse(file, table);

        assertThat(rows).hasSize(2);
        assertThat(rows.get(0)).containsEntry("BG_BUG_ID", 7).containsEntry("BG_SUMMARY", "Crash in résumé")
                .containsEntry("BG_DETECTION_DATE", new Date(detected));
        assertThat(rows.get(1)).containsEntry("BG_BUG_ID", 8).containsEntry("BG_SUMMARY", null)
                .containsEntry("BG_DETECTION_DATE", null);
    }
}
