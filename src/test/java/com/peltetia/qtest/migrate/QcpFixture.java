/*
 * Builds HPQC export archives in memory and writes them as zip files for tests. A fixture gathers
 * named tables, each with typed columns and rows whose values line up with those columns, plus
 * attachment files keyed by their path inside the zip. write then emits schema.json from the table
 * schemas, one binary data file per table and the attachments, each group in insertion order. The
 * static helpers list, field, reference and attach add rows of fixed shapes to the LISTS,
 * SYSTEM_FIELD and CROS_REF tables, and sampleProject uses them to build one complete project.
 * After a row is added, it can only be changed through set, which touches the last row.
 */
package com.peltetia.qtest.migrate;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumn;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcColumnType;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcSchema;
import com.peltetia.qtest.migrate.hpqc.parser.model.HpqcTable;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;

/**
 * Writes exported HPQC project files (.qcp) for tests: a zip of "schema.json", one
 * "data/&lt;TABLE&gt;.dat" a table in the layout DataParser reads, and the attachment files.
 * <p>
 * {@code sampleProject(name)} gives a small project with two objects of each kind;
 * {@code main(folder)} writes alpha.qcp, beta.qcp and users.csv for the README example.
 */
public class QcpFixture {

    /**
     * The HPQC users of the sample projects: user name, full name, email.
     */
    public static final String[][] USERS = {
            {"alice", "Alice Adams", "alice@example.com"},
            {"bob", "Bob Brown", "bob@example.com"}};

    /**
     * A user of the users file that has no email and is no user of the sample projects.
     */
    public static final String USER_WITHOUT_EMAIL = "carol";

    /**
     * Size given to each column made through varchars; the other helpers give size 0.
     */
    private static final int VARCHAR_SIZE = 255;

    /**
     * Written as the schema version, for example 12.0 for the sample projects.
     */
    private final String version;

    /**
     * LinkedHashMap keeps the order in which tables were first asked for, which fixes their order
     * in schema.json and in the zip.
     */
    private final Map<String, Table> tables = new LinkedHashMap<>();

    /**
     * Maps a path inside the zip to the file's bytes; a second attachment at the same path
     * replaces the first.
     */
    private final Map<String, byte[]> attachments = new LinkedHashMap<>();

    public QcpFixture(String version) {
        this.version = version;
    }

    /**
     * The table of this name, created without columns on first use.
     */
    public Table table(String name) {
        // Calling this twice with one name returns the same Table, so columns added later extend
        // it. Names compare exactly, so USERS and users are two tables.
        Table table = tables.get(name);
        if (null == table) {
            table = new Table(name);
            tables.put(name, table);
        }
        return table;
    }

    /**
     * A file at this path inside the zip.
     */
    public QcpFixture attachment(String path, String content) {
        attachments.put(path, content.getBytes(StandardCharsets.UTF_8));
        return this;
    }

    /**
     * Where the file of a CROS_REF row is inside the zip (and so under the extract folder), as
     * ImportAttachmentService reads it: SRPF_PATH, or CR_REFERENCE when SRPF_PATH is empty.
     */
    public static String attachmentPath(String srpfPath, String crReference) {
        // For example, a null or all-space SRPF_PATH with reference REQ_2_mockup.txt gives
        // REQ_2_mockup.txt, while SRPF_PATH attach/BUG_2_trace.txt gives that path.
        return null == srpfPath || srpfPath.trim().isEmpty() ? crReference : srpfPath;
    }

    public void write(File qcpFile) throws IOException {
        // The schema lists every table with its columns, even a table that has no rows.
        HpqcSchema schema = new HpqcSchema().setVersion(version);
        for (Table table : tables.values()) {
            schema.getTables().add(table.getSchema());
        }
        // Null properties are left out of schema.json instead of being written as null.
        ObjectMapper mapper = new ObjectMapper().setSerializationInclusion(JsonInclude.Include.NON_NULL);

        // Taking the absolute file gives a parent folder even for a bare file name, so the folder
        // exists before the stream opens.
        File folder = qcpFile.getAbsoluteFile().getParentFile();
        if (null != folder) {
            FileUtils.forceMkdir(folder);
        }
        // Closing the zip at the end of the block finishes the archive. A name used twice among
        // data files and attachments makes ZipOutputStream throw.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(qcpFile))) {
            putEntry(zip, "schema.json", mapper.writerWithDefaultPrettyPrinter().writeValueAsBytes(schema));
            for (Table table : tables.values()) {
                // Each table's data lives at data/ plus its exact name plus .dat, for example
                // data/RUN.dat.
                putEntry(zip, "data/" + table.getName() + ".dat", table.toBytes());
            }
            for (Map.Entry<String, byte[]> attachment : attachments.entrySet()) {
                putEntry(zip, attachment.getKey(), attachment.getValue());
            }
        }
    }

    private static void putEntry(ZipOutputStream zip, String name, byte[] content) throws IOException {
        // Each entry is opened, written whole and closed before the next one starts.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(content);
        zip.closeEntry();
    }

    /**
     * One table: its columns in declaration order and its rows, each value in column order.
     */
    public static class Table {

        /**
         * Holds the table name and its columns in the order they were added; row values are
         * matched to columns by that order alone.
         */
        private final HpqcTable schema;

        /**
         * Each array is the row exactly as passed to row, so later edits through set change it in
         * place.
         */
        private final List<Object[]> rows = new ArrayList<>();

        private Table(String name) {
            schema = new HpqcTable().setName(name);
        }

        public String getName() {
            return schema.getName();
        }

        public HpqcTable getSchema() {
            return schema;
        }

        public List<Object[]> getRows() {
            return rows;
        }

        /**
         * Columns are appended, so a column's index is its position across all calls on this
         * table.
         */
        public Table column(String name, HpqcColumnType type, int size) {
            schema.getColumns().add(new HpqcColumn().setColumnName(name).setColumnType(type).setColumnSize(size));
            return this;
        }

        public Table ints(String... names) {
            return columns(HpqcColumnType.Int, 0, names);
        }

        public Table varchars(String... names) {
            return columns(HpqcColumnType.Varchar, VARCHAR_SIZE, names);
        }

        public Table clobs(String... names) {
            return columns(HpqcColumnType.Clob, 0, names);
        }

        public Table timestamps(String... names) {
            return columns(HpqcColumnType.Timestamp, 0, names);
        }

        public Table blobs(String... names) {
            return columns(HpqcColumnType.Blob, 0, names);
        }

        /**
         * All names get the same type and size; for example, ints("A", "B") adds two Int columns
         * of size 0.
         */
        private Table columns(HpqcColumnType type, int size, String... names) {
            for (String name : names) {
                column(name, type, size);
            }
            return this;
        }

        /**
         * One value a column, in column order: Integer for Int and Short, String for Varchar and
         * Clob, byte[] for Blob, Date for Timestamp; null for none.
         */
        public Table row(Object... values) {
            // Values must line up with the columns declared so far. For example, LISTS has six
            // columns, so each of its rows carries six values.
            if (values.length != schema.getColumns().size()) {
                throw new IllegalArgumentException(getName() + " has " + schema.getColumns().size()
                        + " columns, the row has " + values.length + " values");
            }
            rows.add(values);
            return this;
        }

        /**
         * Sets one value of the last row.
         */
        public Table set(String columnName, Object value) {
            List<HpqcColumn> columns = schema.getColumns();
            for (int i = 0; i < columns.size(); i++) {
                // The first column whose name matches without case wins. A last row must exist,
                // since on an empty table rows.get(-1) throws.
                if (columns.get(i).getColumnName().equalsIgnoreCase(columnName)) {
                    rows.get(rows.size() - 1)[i] = value;
                    return this;
                }
            }
            // Reached only when no column matched; the row stays unchanged.
            throw new IllegalArgumentException(getName() + " has no column " + columnName);
        }

        /**
         * The data file: per value a header byte, 1 for null; otherwise 0 and a big-endian int, or
         * 0, the length and the UTF-8 (or a blob's) bytes. A timestamp is only its 8-byte epoch millis, whose
         * first byte stands in for the header.
         */
        private byte[] toBytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // Rows and values are written back to back with no row count or separator, so a reader
            // must know the columns to split them.
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    // Column i's type decides how value i is encoded, so a value must fit its
                    // column's type or the cast below fails.
                    HpqcColumn column = schema.getColumns().get(i);
                    Object value = row[i];
                    // A null of any type, a timestamp included, is the single byte 1.
                    if (null == value) {
                        out.writeByte(1);
                        continue;
                    }
                    switch (column.getColumnType()) {
                        case Int:
                        case Short:
                            out.writeByte(0);
                            // Any Number is cut to an int. For example, 95 is written as 0
                            // followed by four bytes holding 95: five bytes in all.
                            out.writeInt(((Number) value).intValue());
                            break;
                        case Varchar:
                        case Clob:
                        case Blob:
                            // A byte[] is written raw in any of these three types; anything else
                            // is written as the UTF-8 bytes of its toString. For example, ab
                            // becomes 0, the length 2, then two bytes.
                            byte[] text = value instanceof byte[] ? (byte[]) value
                                    : value.toString().getBytes(StandardCharsets.UTF_8);
                            out.writeByte(0);
                            out.writeInt(text.length);
                            out.write(text);
                            break;
                        case Timestamp:
                            // The value must be a Date; values made by day() are midnight UTC.
                            out.writeLong(((Date) value).getTime());
                            break;
                        default:
                            // Reached for any other column type, so such columns can only hold
                            // null, which is handled above.
                            throw new IllegalStateException("Cannot write " + column);
                    }
                }
            }
            out.flush();
            return bytes.toByteArray();
        }
    }

    /**
     * The users file of the sample projects: their users and one user without email.
     */
    public static void usersFile(File file) throws IOException {
        // Builds a header line, one line per sample user, then the user without email, whose line
        // ends in a comma so its email is empty.
        List<String> lines = new ArrayList<>();
        lines.add("USER_NAME,FULL_NAME,EMAIL");
        for (String[] user : USERS) {
            lines.add(user[0] + "," + user[1] + "," + user[2]);
        }
        lines.add(USER_WITHOUT_EMAIL + ",Carol Clark,");
        // Each line, the last one too, is followed by \n, and the file is written as UTF-8.
        FileUtils.writeLines(file, "UTF-8", lines, "\n");
    }

    /**
     * Writes alpha.qcp, beta.qcp and users.csv into the folder args[0].
     */
    public static void main(String[] args) throws IOException {
        // args[0] must name the folder; write creates it when it is missing.
        File folder = new File(args[0]);
        // The two projects differ only in the name prefix used by their releases and folders.
        sampleProject("alpha").write(new File(folder, "alpha.qcp"));
        sampleProject("beta").write(new File(folder, "beta.qcp"));
        usersFile(new File(folder, "users.csv"));
    }

    /**
     * A QC 12 project with two releases, release cycles, builds, requirements (under a folder,
     * under the root), tests (one calling the other), test-plan folders, test-lab folders, test
     * sets, test instances, runs with their steps, defects linked to a run and a run step, the
     * lists and system fields behind every field converter, and one attachment per entity that
     * the import uploads. The name prefixes the names of releases and folders.
     */
    public static QcpFixture sampleProject(String name) {
        // Version 12.0 goes into schema.json, and the order of the tables below is the order of
        // their zip entries.
        QcpFixture p = new QcpFixture("12.0");

        Table users = p.table("USERS").varchars("US_USERNAME", "US_NAME", "US_EMAIL");
        for (String[] user : USERS) {
            // The cast passes each user's three strings as the row's three values, not as one
            // value.
            users.row((Object[]) user);
        }
        // A third user with no email, which the users file does not list.
        users.row("_system_user_", "System", null);

        // Each list call below adds one root, with ids 100 to 700, and its items numbered on from
        // it; for example, 701 to 703 for the run statuses.
        Table lists = p.table("LISTS").ints("LS_ID", "LS_FATHER_ID", "LS_VIEW_ORDER")
                .varchars("LS_NAME", "LS_PATH", "LS_LOGICAL_NAME");
        list(lists, 100, "AAA", "Bug Status", "hp.qc.bug-status", "New", "Closed");
        list(lists, 200, "AAB", "Severity", "hp.qc.severity", "2-Medium", "3-High");
        list(lists, 300, "AAC", "Priority", "hp.qc.priority", "2-Medium", "3-High");
        list(lists, 400, "AAD", "Test Type", "hp.qc.test-type", "MANUAL", "QUICKTEST_TEST");
        list(lists, 500, "AAE", "Plan Status", "hp.qc.plan-status", "Design", "Ready");
        list(lists, 600, "AAF", "Req Status", "hp.qc.req-status", "Not Covered", "Passed");
        list(lists, 700, "AAG", "Run Status", "hp.qc.run-status", "Passed", "Failed", "No Run");

        // Subject tree: the root (0) stands for qTest's "TestCases" module, which the import maps
        // under "0"; its folders hang below it.
        p.table("ALL_LISTS").ints("AL_ITEM_ID", "AL_FATHER_ID", "AL_VIEW_ORDER")
                .varchars("AL_DESCRIPTION", "AL_ABSOLUTE_PATH").clobs("AL_MEMO")
                .row(0, -1, 0, "Subject", "AAA", null)
                .row(1, 0, 1, name + " Login", "AAAAAA", html("Tests of the login"))
                .row(2, 1, 1, "Checkout", "AAAAAAAAA", html("Tests of the checkout"));

        // The blob values cover raw bytes written as given, and a null blob.
        p.table("ENVIRONMENTS").ints("ENV_ID").varchars("ENV_NAME").blobs("ENV_DATA")
                .row(1, "Windows / Chrome", new byte[]{0, -1, 42})
                .row(2, "Linux / Firefox", null);

        // The dates are UTC midnights from day.
        p.table("RELEASES").ints("REL_ID").varchars("REL_NAME").clobs("REL_DESCRIPTION")
                .timestamps("REL_START_DATE", "REL_END_DATE")
                .row(1, name + " Release 1", html("First release"), day("2019-01-07"), day("2019-03-29"))
                .row(2, name + " Release 2", html("Second release"), day("2019-04-01"), day("2019-06-28"));

        // RCYC_PARENT_ID points at REL_ID, so cycle 1 belongs to release 1 and cycle 2 to release
        // 2.
        p.table("RELEASE_CYCLES").ints("RCYC_ID", "RCYC_PARENT_ID", "RCYC_VIEW_ORDER").varchars("RCYC_NAME")
                .clobs("RCYC_DESCRIPTION").timestamps("RCYC_START_DATE", "RCYC_END_DATE")
                .row(1, 1, 1, "Cycle 1", html("First cycle"), day("2019-01-07"), day("2019-02-15"))
                .row(2, 2, 1, "Cycle 2", html("Second cycle"), day("2019-04-01"), day("2019-05-31"));

        // MS_RELEASE_ID ties build 1.0.1 to release 1 and build 2.0.1 to release 2.
        p.table("QPM_MILESTONES").ints("MS_ID", "MS_RELEASE_ID").varchars("MS_NAME").clobs("MS_DESCRIPTION")
                .timestamps("MS_DUE_DATE")
                .row(1, 1, "Build 1.0.1", html("First build"), day("2019-02-01"))
                .row(2, 2, "Build 2.0.1", html("Second build"), day("2019-05-03"));

        // Id 1 is the folder type that REQ rows 0 and 1 use; ids 3 and 4 give the two leaf
        // requirements their types.
        p.table("REQ_TYPE").ints("TPR_TYPE_ID").varchars("TPR_NAME")
                .row(1, "Folder")
                .row(3, "Functional")
                .row(4, "Business");

        // The root (father -1, no path) and folder 1 (type 1) become requirement modules.
        p.table("REQ").ints("RQ_REQ_ID", "RQ_FATHER_ID", "RQ_TYPE_ID", "RQ_ORDER_ID")
                .varchars("RQ_REQ_NAME", "RQ_REQ_PATH", "RQ_REQ_AUTHOR", "RQ_REQ_PRIORITY", "RQ_REQ_STATUS",
                        "RQ_USER_01")
                .clobs("RQ_REQ_COMMENT", "RQ_DEV_COMMENTS")
                .row(0, -1, 1, 1, "Requirements", null, "alice", null, null, null, null, null)
                .row(1, 0, 1, 1, name + " Shop", "AAA", "alice", null, null, null, html("Shop requirements"), null)
                .row(2, 1, 3, 1, "User can log in", "AAAAAA", "alice", "3-High", "Passed", "Customer",
                        html("A user logs in with name and password"), html("Agreed with the customer"))
                .row(3, 1, 4, 2, "Cart shows the total", "AAAAAB", "bob", "2-Medium", "Not Covered", "Sales",
                        html("The cart shows the sum of its items"), null);

        // Links requirement 2 to release 1 and requirement 3 to release 2.
        p.table("REQ_RELEASES").ints("RQRL_ID", "RQRL_REQ_ID", "RQRL_RELEASE_ID")
                .row(1, 2, 1)
                .row(2, 3, 2);

        // TS_SUBJECT holds ALL_LISTS item ids, placing test 1 in the first subject folder and test
        // 2 in its child folder Checkout.
        p.table("TEST").ints("TS_TEST_ID", "TS_SUBJECT", "TS_ESTIMATE_DEVTIME")
                .varchars("TS_NAME", "TS_RESPONSIBLE", "TS_STATUS", "TS_TYPE", "TS_PRIORITY")
                .clobs("TS_DESCRIPTION", "TS_DEV_COMMENTS", "TS_USER_01")
                .row(1, 1, 2, "Log in", "alice", "Ready", "MANUAL", "3-High",
                        html("Log in with a valid user"), html("Reviewed"), html("Automate next sprint"))
                .row(2, 2, 3, "Check out", "bob", "Design", "MANUAL", "2-Medium",
                        html("Buy one item"), null, null);

        // Each test covers one requirement: test 1 covers requirement 2, and test 2 covers
        // requirement 3.
        p.table("REQ_COVER").ints("RC_ITEM_ID", "RC_REQ_ID", "RC_ENTITY_ID").varchars("RC_ENTITY_TYPE")
                .row(1, 2, 1, "TEST")
                .row(2, 3, 2, "TEST");

        // Step 4 of "Check out" calls "Log in".
        p.table("DESSTEPS").ints("DS_ID", "DS_TEST_ID", "DS_STEP_ORDER", "DS_LINK_TEST").varchars("DS_STEP_NAME")
                .clobs("DS_DESCRIPTION", "DS_EXPECTED")
                .row(1, 1, 1, null, "Step 1", html("Open the login page"), html("The login form shows"))
                .row(2, 1, 2, null, "Step 2", html("Enter name and password"), html("The home page shows"))
                .row(3, 2, 1, null, "Step 1", html("Add an item to the cart"), html("The cart holds one item"))
                .row(4, 2, 2, 1, "Call <Log in>", html("Call test Log in"), null)
                .row(5, 2, 3, null, "Step 3", html("Pay"), html("The order is confirmed"));

        // Folder 1 hangs below release cycle 1, folder 2 at the root.
        p.table("CYCL_FOLD").ints("CF_ITEM_ID", "CF_FATHER_ID", "CF_VIEW_ORDER", "CF_ASSIGN_RCYC")
                .varchars("CF_ITEM_NAME", "CF_ITEM_PATH").clobs("CF_DESCR")
                .row(1, 0, 1, 1, name + " Sprint 1", "AAA", html("Sprint 1 tests"))
                .row(2, 0, 2, null, name + " Regression", "AAB", html("Regression tests"));

        // Test set 1 lies in folder 1 and release cycle 1 and uses environment 1; test set 2 lies
        // in folder 2 with no cycle and uses environment 2.
        p.table("CYCLE").ints("CY_CYCLE_ID", "CY_FOLDER_ID", "CY_ASSIGN_RCYC", "CY_ENVIRONMENT").varchars("CY_CYCLE")
                .clobs("CY_DESCRIPTION", "CY_COMMENT").timestamps("CY_OPEN_DATE", "CY_CLOSE_DATE")
                .row(1, 1, 1, 1, "Smoke", html("Smoke tests"), html("Run daily"), day("2019-01-14"), day("2019-02-15"))
                .row(2, 2, null, 2, "Full regression", html("All tests"), null, day("2019-04-08"), day("2019-05-31"));

        // One test instance each: test 1 in test set 1, and test 2 in test set 2.
        p.table("TESTCYCL").ints("TC_TESTCYCL_ID", "TC_CYCLE_ID", "TC_TEST_ID")
                .varchars("TC_STATUS", "TC_TESTER_NAME", "TC_EXEC_TIME").timestamps("TC_EXEC_DATE")
                .row(1, 1, 1, "Passed", "alice", "10:15:00", day("2019-01-15"))
                .row(2, 2, 2, "Failed", "bob", "14:30:00", day("2019-04-10"));

        // Each run belongs to the instance, test and test set with the same number. Run 1 passed
        // and run 2 failed, matching their instances.
        p.table("RUN").ints("RN_RUN_ID", "RN_TESTCYCL_ID", "RN_TEST_ID", "RN_CYCLE_ID", "RN_DURATION")
                .varchars("RN_RUN_NAME", "RN_STATUS", "RN_TESTER_NAME", "RN_EXECUTION_TIME").clobs("RN_COMMENTS")
                .timestamps("RN_EXECUTION_DATE")
                .row(1, 1, 1, 1, 95, "Run_1-15_10-15-00", "Passed", "alice", "10:15:00", html("All good"),
                        day("2019-01-15"))
                .row(2, 2, 2, 2, 310, "Run_4-10_14-30-00", "Failed", "bob", "14:30:00", html("Payment failed"),
                        day("2019-04-10"));

        // Run 2 holds the steps of "Log in" (ST_TEST_ID 1) that "Check out" calls.
        p.table("STEP").ints("ST_ID", "ST_RUN_ID", "ST_TEST_ID", "ST_DESSTEP_ID", "ST_STEP_ORDER")
                .varchars("ST_STEP_NAME", "ST_STATUS").clobs("ST_DESCRIPTION", "ST_EXPECTED", "ST_ACTUAL")
                .row(1, 1, 1, 1, 1, "Step 1", "Passed", html("Open the login page"), html("The login form shows"),
                        html("As expected"))
                .row(2, 1, 1, 2, 2, "Step 2", "Passed", html("Enter name and password"), html("The home page shows"),
                        html("As expected"))
                .row(3, 2, 2, 3, 1, "Step 1", "Passed", html("Add an item to the cart"),
                        html("The cart holds one item"), html("As expected"))
                .row(4, 2, 1, 1, 2, "Step 1", "Passed", html("Open the login page"), html("The login form shows"),
                        html("As expected"))
                .row(5, 2, 1, 2, 3, "Step 2", "Passed", html("Enter name and password"), html("The home page shows"),
                        html("As expected"))
                .row(6, 2, 2, 5, 4, "Step 3", "Failed", html("Pay"), html("The order is confirmed"),
                        html("The payment page shows an error"));

        // BG_DETECTED_IN_REL and BG_TARGET_REL are RELEASES ids, and BG_SUBJECT is an ALL_LISTS
        // id. Bug 2 has no BG_USER_02 value and no closing date.
        p.table("BUG").ints("BG_BUG_ID", "BG_DETECTED_IN_REL", "BG_TARGET_REL", "BG_SUBJECT")
                .varchars("BG_SUMMARY", "BG_STATUS", "BG_SEVERITY", "BG_PRIORITY", "BG_RESPONSIBLE", "BG_DETECTED_BY",
                        "BG_USER_02")
                .clobs("BG_DESCRIPTION", "BG_DEV_COMMENTS").timestamps("BG_DETECTION_DATE", "BG_CLOSING_DATE")
                .row(1, 1, 1, 1, "Login fails for long passwords", "Closed", "3-High", "3-High", "bob", "alice",
                        "legacy", html("Passwords over 20 characters are refused"), html("Fixed in build 1.0.1"),
                        day("2019-01-16"), day("2019-02-01"))
                .row(2, 2, 2, 2, "Payment page shows an error", "New", "2-Medium", "2-Medium", "alice", "bob",
                        null, html("Paying fails with an error"), null, day("2019-04-10"), null);

        // Bug 1 links to run 1, and bug 2 to step 6, the failed step of run 2.
        p.table("LINK").ints("LN_LINK_ID", "LN_BUG_ID", "LN_ENTITY_ID").varchars("LN_ENTITY_TYPE", "LN_CREATED_BY")
                .row(1, 1, 1, "RUN", "alice")
                .row(2, 2, 6, "STEP", "bob");

        // Filled by attach below, one row and one zip file per call, with CR_REF_ID 1 to 8 in call
        // order.
        Table crosRef = p.table("CROS_REF").ints("CR_REF_ID").varchars("CR_ENTITY", "CR_KEY_1", "CR_REFERENCE",
                "SRPF_PATH");
        attach(p, crosRef, "attach", "RELEASES", 1, "plan.txt");
        attach(p, crosRef, "attach", "QPM_MILESTONES", 1, "notes.txt");
        // A file without SRPF_PATH lies at its CR_REFERENCE.
        attach(p, crosRef, null, "REQ", 2, "mockup.txt");
        attach(p, crosRef, "attach", "TEST", 1, "data.csv");
        attach(p, crosRef, "attach", "DESSTEPS", 1, "screen.txt");
        attach(p, crosRef, "attach", "RUN", 2, "log.txt");
        attach(p, crosRef, "attach", "STEP", 6, "error.txt");
        attach(p, crosRef, "attach", "BUG", 2, "trace.txt");

        // The columns are in the order field fills them; reference and set then change the row
        // just added.
        Table fields = p.table("SYSTEM_FIELD").ints("SF_ID", "SF_ROOT_ID")
                .varchars("SF_TABLE_NAME", "SF_COLUMN_NAME", "SF_USER_LABEL", "SF_EDIT_STYLE", "SF_USER_COLUMN_TYPE",
                        "SF_COLUMN_TYPE", "SF_IS_SYSTEM", "SF_IS_ACTIVE", "SF_IS_VERIFY", "SF_IS_BY_CODE",
                        "SF_IS_REQUIRED", "SF_IS_SEARCHABLE", "SF_IS_MULTIVALUE", "SF_REFERENCE_TABLE",
                        "SF_REFERENCE_ID_COLUMN", "SF_REFERENCE_NAME_COLUMN");
        // Each name field is also marked required, through set on the row just added.
        field(fields, "RELEASES", "REL_NAME", "Name", null, "char", null).set("SF_IS_REQUIRED", "Y");
        field(fields, "RELEASES", "REL_DESCRIPTION", "Description", null, "memo", null);
        field(fields, "RELEASES", "REL_START_DATE", "Start Date", "DateCombo", "date", null);
        field(fields, "RELEASES", "REL_END_DATE", "End Date", "DateCombo", "date", null);
        field(fields, "QPM_MILESTONES", "MS_NAME", "Name", null, "char", null).set("SF_IS_REQUIRED", "Y");
        field(fields, "QPM_MILESTONES", "MS_DESCRIPTION", "Description", null, "memo", null);
        field(fields, "QPM_MILESTONES", "MS_DUE_DATE", "Due Date", "DateCombo", "date", null);
        field(fields, "REQ", "RQ_REQ_NAME", "Name", null, "char", null).set("SF_IS_REQUIRED", "Y");
        field(fields, "REQ", "RQ_REQ_COMMENT", "Description", null, "memo", null);
        // The root id ties a list-backed field to its LISTS root, for example 600 for the
        // requirement status list.
        field(fields, "REQ", "RQ_REQ_STATUS", "Direct Cover Status", "ListCombo", "char", 600);
        field(fields, "REQ", "RQ_REQ_PRIORITY", "Priority", "ListCombo", "char", 300);
        // The type takes its values from REQ_TYPE, reading the id from TPR_TYPE_ID and the name
        // from TPR_NAME.
        reference(field(fields, "REQ", "RQ_TYPE_ID", "Type", "ReqTypeCombo", "number", null),
                "REQ_TYPE", "TPR_TYPE_ID", "TPR_NAME");
        field(fields, "REQ", "RQ_REQ_AUTHOR", "Author", "UserCombo", "char", null);
        // RQ_USER_01 contains _USER_, so field marks it as not a system field.
        field(fields, "REQ", "RQ_USER_01", "Source", null, "char", null);
        field(fields, "TEST", "TS_NAME", "Test Name", null, "char", null).set("SF_IS_REQUIRED", "Y");
        field(fields, "TEST", "TS_DESCRIPTION", "Description", null, "memo", null);
        field(fields, "TEST", "TS_STATUS", "Status", "ListCombo", "char", 500);
        field(fields, "TEST", "TS_TYPE", "Type", "ListCombo", "char", 400);
        field(fields, "TEST", "TS_RESPONSIBLE", "Designer", "UserCombo", "char", null);
        field(fields, "TEST", "TS_PRIORITY", "Priority", "ListCombo", "char", 300);
        field(fields, "TEST", "TS_ESTIMATE_DEVTIME", "Estimated DevTime", null, "number", null);
        field(fields, "TEST", "TS_USER_01", "Automation Notes", null, "memo", null);
        field(fields, "CYCLE", "CY_CYCLE", "Test Set", null, "char", null).set("SF_IS_REQUIRED", "Y");
        field(fields, "CYCLE", "CY_DESCRIPTION", "Description", null, "memo", null);
        field(fields, "CYCLE", "CY_OPEN_DATE", "Open Date", "DateCombo", "date", null);
        field(fields, "CYCLE", "CY_CLOSE_DATE", "Close Date", "DateCombo", "date", null);
        // Environment values point into ENVIRONMENTS by ENV_ID and show ENV_NAME.
        reference(field(fields, "CYCLE", "CY_ENVIRONMENT", "Environment", "ListCombo", "number", null),
                "ENVIRONMENTS", "ENV_ID", "ENV_NAME");
        field(fields, "RUN", "RN_RUN_NAME", "Run Name", null, "char", null).set("SF_IS_REQUIRED", "Y");
        // Run status uses the list rooted at 700, the only list here with three items.
        field(fields, "RUN", "RN_STATUS", "Status", "ListCombo", "char", 700);
        field(fields, "RUN", "RN_TESTER_NAME", "Tester", "UserCombo", "char", null);
        field(fields, "RUN", "RN_DURATION", "Duration", null, "number", null);
        field(fields, "BUG", "BG_SUMMARY", "Summary", null, "char", null).set("SF_IS_REQUIRED", "Y");
        field(fields, "BUG", "BG_DESCRIPTION", "Description", null, "memo", null);
        field(fields, "BUG", "BG_STATUS", "Status", "ListCombo", "char", 100);
        field(fields, "BUG", "BG_SEVERITY", "Severity", "ListCombo", "char", 200);
        field(fields, "BUG", "BG_PRIORITY", "Priority", "ListCombo", "char", 300);
        field(fields, "BUG", "BG_RESPONSIBLE", "Assigned To", "UserCombo", "char", null);
        field(fields, "BUG", "BG_DETECTED_BY", "Detected By", "UserCombo", "char", null);
        // The user column type is not "number", or the number converter would take these.
        reference(field(fields, "BUG", "BG_DETECTED_IN_REL", "Detected in Release", "ReleaseSingleTreeCombo",
                "char", null), "RELEASES", "REL_ID", "REL_NAME").set("SF_COLUMN_TYPE", "number");
        reference(field(fields, "BUG", "BG_TARGET_REL", "Target Release", "ReleaseSingleTreeCombo", "char", null),
                "RELEASES", "REL_ID", "REL_NAME").set("SF_COLUMN_TYPE", "number");
        // Defect module: the subject tree in ALL_LISTS below its root 0.
        field(fields, "BUG", "BG_SUBJECT", "Subject", "TreeCombo", "number", 0).set("SF_IS_BY_CODE", "Y");
        field(fields, "BUG", "BG_DETECTION_DATE", "Detected on Date", "DateCombo", "date", null);
        field(fields, "BUG", "BG_CLOSING_DATE", "Closing Date", "DateCombo", "date", null);
        // The one inactive field; bug 1 still holds a value for it.
        field(fields, "BUG", "BG_USER_02", "Legacy Category", null, "char", null).set("SF_IS_ACTIVE", "N");
        return p;
    }

    /**
     * A LISTS root and its items, whose ids follow the root id and whose paths extend the root's.
     */
    private static void list(Table lists, int id, String path, String name, String logicalName, String... items) {
        // The root's view order is id / 100, so root 300 sorts third; its father is 0.
        lists.row(id, 0, id / 100, name, path, logicalName);
        for (int i = 0; i < items.length; i++) {
            // Items get ids id + 1, id + 2 and so on, and paths made of the root path plus AA and
            // a letter from A. For example, root 200 at AAB gives 201 at AABAAA and 202 at AABAAB.
            lists.row(id + i + 1, id, i + 1, items[i], path + "AA" + (char) ('A' + i), null);
        }
    }

    /**
     * A SYSTEM_FIELD row; columns with "_USER_" in their name are user-defined.
     */
    private static Table field(Table fields, String table, String column, String label, String editStyle,
                               String type, Integer rootId) {
        // SF_ID counts up from 1 in call order, and the type fills both column-type columns.
        // IS_VERIFY is Y only when there is an edit style. field writes Y for active and
        // searchable and N for by-code, required and multivalue.
        return fields.row(fields.getRows().size() + 1, rootId, table, column, label, editStyle, type, type,
                column.contains("_USER_") ? "N" : "Y", "Y", null == editStyle ? "N" : "Y", "N", "N", "Y", "N",
                null, null, null);
    }

    private static Table reference(Table fields, String table, String idColumn, String nameColumn) {
        // Works on the last SYSTEM_FIELD row, so it must be called right after the field it
        // completes.
        return fields.set("SF_REFERENCE_TABLE", table).set("SF_REFERENCE_ID_COLUMN", idColumn)
                .set("SF_REFERENCE_NAME_COLUMN", nameColumn);
    }

    /**
     * A CROS_REF row named "&lt;entity&gt;_&lt;key&gt;_&lt;file&gt;" in the folder (none: no SRPF_PATH),
     * and its file.
     */
    private static void attach(QcpFixture p, Table crosRef, String folder, String entity, int key, String fileName) {
        // For example, entity BUG, key 2 and file trace.txt give BUG_2_trace.txt. With folder
        // attach, both SRPF_PATH and the zip path become attach/BUG_2_trace.txt.
        String reference = entity + "_" + key + "_" + fileName;
        String srpfPath = null == folder ? null : folder + "/" + reference;
        // CR_KEY_1 is a varchar column, so the key is stored as text.
        crosRef.row(crosRef.getRows().size() + 1, entity, String.valueOf(key), reference, srpfPath);
        // Going through attachmentPath puts the file where a reader of this row looks for it:
        // under SRPF_PATH, or else under CR_REFERENCE.
        p.attachment(attachmentPath(srpfPath, reference), "Attachment of " + entity + " " + key);
    }

    private static String html(String text) {
        // Wraps the text in the minimal HTML body used for every memo and description value here.
        return "<html><body><div align=\"left\">" + text + "</div></body></html>";
    }

    private static Date day(String isoDate) {
        // Midnight UTC of the given ISO date, so the millis do not depend on the machine's time
        // zone.
        return Date.from(LocalDate.parse(isoDate).atStartOfDay(ZoneOffset.UTC).toInstant());
    }
}
