/*
 * Non-instantiable holder of table-name string constants, plus two helpers that join a type and a
 * suffix with a hyphen. Most constants equal their own field name. BUILDS, CYCLE_FOLDER, TEST_CYCL
 * and RELEASE_CYCLE hold a different table name than their field name suggests.
 */
package com.peltetia.qtest.migrate.hpqc.common.model;

public final class HpqcTables {
    public static final String ALL_LISTS = "ALL_LISTS";
    public static final String TEST = "TEST";
    public static final String REQ = "REQ";
    public static final String USERS = "USERS";
    public static final String REQ_COVER = "REQ_COVER";
    public static final String REQ_MODULE = "REQ_MODULE";
    public static final String ALLOWED_VALUE = "ALLOWED_VALUE";
    public static final String CROS_REF = "CROS_REF";
    public static final String DESSTEPS = "DESSTEPS";
    public static final String LINK = "LINK";
    public static final String BUG = "BUG";
    public static final String RELEASES = "RELEASES";
    public static final String BUILDS = "QPM_MILESTONES";
    public static final String REQ_TYPE = "REQ_TYPE";
    public static final String REQ_REL = "REQ_REL";
    public static final String CYCLE = "CYCLE";
    public static final String CYCLE_FOLDER = "CYCL_FOLD";
    public static final String TEST_CYCL = "TESTCYCL";
    public static final String RUN = "RUN";
    public static final String STEP = "STEP";
    public static final String ENVIRONMENTS = "ENVIRONMENTS";
    public static final String RELEASE_CYCLE = "RELEASE_CYCLES";

    private HpqcTables() {
    }

    /**
     * The char '-' joins through string concatenation. createSubType("REQ", "3") gives "REQ-3",
     * and a null suffix gives "REQ-null".
     */
    public static String createSubType(String type, String stSuffix) {
        return type + '-' + stSuffix;
    }

    /**
     * String.valueOf picks the Object overload for a Long, so null becomes the text "null".
     * createSubType(TEST, 7L) yields "TEST-7", and a null suffix yields "TEST-null".
     */
    public static String createSubType(String type, Long stSuffix) {
        return createSubType(type, String.valueOf(stSuffix));
    }
}
