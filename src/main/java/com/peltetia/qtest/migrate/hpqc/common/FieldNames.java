/*
 * Holds the lowercase column keys used to read HPQC export data, grouped by record kind in nested
 * interfaces whose fields are implicitly public static final constants. The outer class only
 * namespaces them, so callers write values such as FieldNames.Release.REL_ID. Several groups
 * repeat the same key string, so code that looks a key up by its value cannot tell which group it
 * came from.
 */
package com.peltetia.qtest.migrate.hpqc.common;

public final class FieldNames {

    /**
     * Private so the holder cannot be instantiated; only its constants are used.
     */
    private FieldNames() {
    }

    /**
     * Keys that are not tied to one record kind.
     */
    public interface Common {
        /**
         * Starts with #, unlike every other key here, so it never equals any other key in this
         * class.
         */
        String FIELD = "#field";
        String ROW_INDEX = "row_index";
    }

    public interface Release {
        String REL_ID = "rel_id";
        String REL_START_DATE = "rel_start_date";
        String REL_END_DATE = "rel_end_date";
        String REL_NAME = "rel_name";
        String REL_DESCRIPTION = "rel_description";
    }

    /**
     * Named Build, but its keys use the ms_ prefix rather than a build prefix.
     */
    public interface Build {
        String MS_ID = "ms_id";
        String MS_NAME = "ms_name";
        String MS_RELEASE_ID = "ms_release_id";
        String MS_DUE_DATE = "ms_due_date";
        String MS_DESCRIPTION = "ms_description";
    }

    public interface Requirement {
        String RQ_REQ_ID = "rq_req_id";
        String RQ_TYPE_ID = "rq_type_id";
        String RQ_FATHER_ID = "rq_father_id";
        String RQ_REQ_NAME = "rq_req_name";
        String RQ_ORDER_ID = "rq_order_id";
        String RQ_REQ_COMMENT = "rq_req_comment";
        String RQ_DEV_COMMENTS = "rq_dev_comments";
        String RQ_REQ_AUTHOR = "rq_req_author";
        String RQ_REQ_PRIORITY = "rq_req_priority";
        String RQ_REQ_STATUS = "rq_req_status";
    }

    public interface TestCase {
        String TS_TEST_ID = "ts_test_id";
        String TS_DEV_COMMENTS = "ts_dev_comments";
        String TS_NAME = "ts_name";
        String TS_SUBJECT = "ts_subject";
        String TS_RESPONSIBLE = "ts_responsible";
        /**
         * Has the tc_ prefix inside a group of ts_ keys and equals TESTCYCL.TC_TESTER_NAME, so
         * both constants resolve to the same key.
         */
        String TC_TESTER_NAME = "tc_tester_name";
        String TS_STATUS = "ts_status";
        String TS_TYPE = "ts_type";
        String TS_DESCRIPTION = "ts_description";
        String TS_PRIORITY = "ts_priority";
        /**
         * Mixed case, unlike the other keys here, so a case-sensitive lookup for priority will not
         * match it; TS_PRIORITY is the separate lowercase key.
         */
        String Priority = "Priority";
    }

    public interface TestStep {
        String DS_TEST_ID = "ds_test_id";
        String DS_LINK_TEST = "ds_link_test";
        // Not a field in system
        String KEY_CALLED_TEST_CASE = "called_test_case";
    }

    public interface TestCycle {
        String CF_ITEM_ID = "cf_item_id";
        String CF_FATHER_ID = "cf_father_id";
        String CF_ITEM_NAME = "cf_item_name";
        String CF_DESCR = "cf_descr";
        String CF_VIEW_ORDER = "cf_view_order";
        /**
         * Same string as ReleaseCycle.RCYC_PARENT_ID and TestSuite.RCYC_PARENT_ID, so all three
         * constants name one key.
         */
        String RCYC_PARENT_ID = "rcyc_parent_id";
        String CF_ASSIGN_RCYC = "cf_assign_rcyc";
    }

    public interface ReleaseCycle {
        String RCYC_ID = "rcyc_id";
        String RCYC_PARENT_ID = "rcyc_parent_id";
        String RCYC_NAME = "rcyc_name";
        String RCYC_DESCRIPTION = "rcyc_description";
        String RCYC_VIEW_ORDER = "rcyc_view_order";
        String RCYC_START_DATE = "rcyc_start_date";
        String RCYC_END_DATE = "rcyc_end_date";
    }

    public interface TestSuite {
        String CY_FOLDER_ID = "cy_folder_id";
        /**
         * Repeats the rcyc_parent_id key shared with TestCycle and ReleaseCycle.
         */
        String RCYC_PARENT_ID = "rcyc_parent_id";
        String CY_CYCLE = "cy_cycle";
        String CY_OPEN_DATE = "cy_open_date";
        String CY_CLOSE_DATE = "cy_close_date";
        String CY_COMMENT = "cy_comment";
        String CY_CYCLE_ID = "cy_cycle_id";
        String CY_ENVIRONMENT = "cy_environment";
        String CY_DESCRIPTION = "cy_description";
    }

    public interface TestRun {
        String RN_TESTCYCL_ID = "rn_testcycl_id";
        String RN_RUN_NAME = "rn_run_name";
        String RN_COMMENTS = "rn_comments";
        String RN_TEST_ID = "rn_test_id";
        String RN_CYCLE_ID = "rn_cycle_id";
        String RN_EXECUTION_DATE = "rn_execution_date";
        String RN_STATUS = "rn_status";
        String RN_TESTER_NAME = "rn_tester_name";
        String RN_DURATION = "rn_duration";
        String RN_RUN_ID = "rn_run_id";
        String RN_ENVIRONMENT = "rn_environment";
        String RN_EXECUTION_TIME = "rn_execution_time";
    }

    /**
     * An upper-case group name, as with TESTCYCL and USERS; its keys use the st_ prefix.
     */
    public interface STEP {
        String ST_RUN_ID = "st_run_id";
        String ST_STEP_NAME = "st_step_name";
        String ST_DESCRIPTION = "st_description";
        String ST_EXPECTED = "st_expected";
        String ST_TEST_ID = "st_test_id";
        String ST_ACTUAL = "st_actual";
        String ST_DESSTEP_ID = "st_desstep_id";
        String ST_STEP_ORDER = "st_step_order";
        String ST_ID = "st_id";
        String ST_STATUS = "st_status";
    }

    public interface Defect {
        String BG_DEV_COMMENTS = "bg_dev_comments";
        String BG_DETECTED_BY = "bg_detected_by";
        String BG_BUG_ID = "bg_bug_id";
        String BG_SUMMARY = "bg_summary";
        String BG_DESCRIPTION = "bg_description";
        String BG_DETECTED_IN_REL = "bg_detected_in_rel";
        String BG_TARGET_REL = "bg_target_rel";
        String BG_SEVERITY = "bg_severity";
        String BG_DETECTION_DATE = "bg_detection_date";
        String BG_PRIORITY = "bg_priority";
        String BG_SUBJECT = "bg_subject";
        String BG_RESPONSIBLE = "bg_responsible";
        String BG_STATUS = "bg_status";
        String BG_CLOSING_DATE = "bg_closing_date";
    }

    public interface Link {
        String LN_BUG_ID = "ln_bug_id";
        String LN_CREATED_BY = "ln_created_by";
    }

    /**
     * Keys with the tc_ prefix; TC_TESTER_NAME duplicates TestCase.TC_TESTER_NAME.
     */
    public interface TESTCYCL {
        String TC_TESTCYCL_ID = "tc_testcycl_id";
        String TC_CYCLE_ID = "tc_cycle_id";
        String TC_TEST_ID = "tc_test_id";
        String TC_STATUS = "tc_status";
        String TC_EXEC_DATE = "tc_exec_date";
        String TC_EXEC_TIME = "tc_exec_time";
        String TC_TESTER_NAME = "tc_tester_name";
    }

    /**
     * us_username differs from the USER_NAME header read by the user analysis, which compares
     * headers against its own names ignoring case, so this key is not what that analysis matches.
     */
    public interface USERS {
        String US_USERNAME = "us_username";
    }
}
