/*
 * Stand-in for the qTest server, for local runs and tests: the in-memory data behind QTestStandIn.
 * It is not qTest; it keeps what the qTest SDK sends so that tests can check it.
 */
package qtest.standin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Objects are kept as received (JSON maps) plus what the stand-in adds (id, pid, web_url, links,
 * parent_id/parent_type). Lists are per project and type, the type being qTest's path word:
 * modules, requirements, test-cases, releases, builds, test-cycles, test-suites, test-runs,
 * test-logs, defects, comments, links, attachments, members. Projects and users are kept under
 * project 0. Public methods return copies of the lists; the maps in them are the stored ones.
 */
public final class Store {

    /** Default system fields per type: "label|original_name|data_type|value,value=id=colour,...". */
    private static final String STATUSES =
            "Passed=601=#5cb85c,Failed=602=#d9534f,Incomplete=603=#f0ad4e,Blocked=604=#8e44ad,Unexecuted=605=#c0c0c0";
    private static final String PRIORITIES = "Priority|Priority|3|Urgent,High,Medium,Low";
    private static final String[][] SYSTEM_FIELDS = {
        {"releases", "Name|Name|1", "Description|Description|6", "Start Date|StartDate|4", "End Date|EndDate|4",
            "Status|Status|3|Planning,Implementing,Testing,Released"},
        {"builds", "Name|Name|1", "Description|Description|6", "Created Date|CreatedDate|4",
            "Status|Status|3|Planned,Building,Passed,Failed"},
        {"requirements", "Name|Name|1", "Description|Description|6", "Status|Status|3|New,Active,Approved,Rejected",
            PRIORITIES, "Type|Type|3|Functional,Non-functional,Business", "Assigned To|AssignedTo|5",
            "Target Release/Build|TargetRelease|3"},
        {"test-cases", "Name|Name|1", "Description|Description|6", "Precondition|Precondition|6",
            "Status|Status|3|New,Ready for Review,Approved,Obsolete", "Type|Type|3|Manual,Automation,Performance,Scenario",
            PRIORITIES, "Assigned To|AssignedTo|5"},
        {"test-suites", "Name|Name|1", "Description|Description|6", "Planned Start Date|PlannedStartDate|4",
            "Planned End Date|PlannedEndDate|4", "Environment|Environment|3|Windows,Linux,Mac OS",
            "Target Release/Build|TargetRelease|3"},
        {"test-runs", "Name|Name|1", "Status|Status|3|" + STATUSES, "Assigned To|AssignedTo|5",
            "Planned Start Date|PlannedStartDate|4", "Planned End Date|PlannedEndDate|4", PRIORITIES},
        {"test-logs", "Status|Status|3|" + STATUSES, "Execution Start Date|ExecutionStartDate|9",
            "Execution End Date|ExecutionEndDate|9", "Note|Note|2"},
        {"defects", "Summary|Summary|1", "Description|Description|6", "Status|Status|3|New,In Progress,Fixed,Reopened,Closed",
            "Severity|Severity|3|Fatal,Major,Average,Minor,Cosmetic", PRIORITIES, "Assigned To|AssignedTo|5",
            "Affected Release/Build|AffectedRelease|3", "Target Release/Build|TargetRelease|3", "Module|Module|3",
            "Type|Type|3|Bug,Enhancement,Task"},
    };

    private long seq;             // ids of objects and fields
    private long valueSeq = 1000; // values of allowed values (the execution statuses keep qTest's 601-605)
    private final Map<Long, Map<String, List<Map<String, Object>>>> lists = new HashMap<>();
    private final Map<Long, Map<String, List<Map<String, Object>>>> fields = new HashMap<>();
    private final Map<Long, Object[]> byId = new HashMap<>(); // id -> {project, type, object}
    final Map<String, Object> profiles = new LinkedHashMap<>();

    Store() {
        profiles.put("user_profiles", profiles("Business Analyst", "Developer", "Project Admin", "Project Manager",
                "Quality Assurance"));
        profiles.put("admin_profiles", profiles("Administrators"));
        profiles.put("total_user_profiles", 5);
        profiles.put("total_admin_profiles", 1);
    }

    public synchronized List<Map<String, Object>> projects() {
        return objects(0, "projects");
    }

    public synchronized List<Map<String, Object>> users() {
        return objects(0, "users");
    }

    /** Objects of one type in one project, in creation order (empty if none). */
    public synchronized List<Map<String, Object>> objects(long projectId, String type) {
        return new ArrayList<>(list(projectId, type));
    }

    /** The project's fields of one type (system and custom, active or not), or null. */
    public synchronized List<Map<String, Object>> fields(long projectId, String type) {
        List<Map<String, Object>> l = fieldList(projectId, type);
        return l == null ? null : new ArrayList<>(l);
    }

    /** Any stored object by id (test steps and test step logs too), or null. */
    public synchronized Map<String, Object> get(long id) {
        Object[] e = byId.get(id);
        return e == null ? null : cast(e[2]);
    }

    // ---- used by QTestStandIn while it holds this store's lock ----

    long nextId() {
        return ++seq;
    }

    long nextValue() {
        return ++valueSeq;
    }

    /** Gives the object a new id, appends it to its list and indexes it; a project gets its fields. */
    Map<String, Object> add(long project, String type, Map<String, Object> o) {
        o.put("id", nextId());
        list(project, type).add(o);
        index(project, type, o);
        if (project == 0 && type.equals("projects")) {
            Map<String, List<Map<String, Object>>> perType = new HashMap<>();
            for (String[] spec : SYSTEM_FIELDS) {
                perType.put(spec[0], systemFields(spec));
            }
            fields.put((Long) o.get("id"), perType);
        }
        return o;
    }

    /** Makes a nested object (test step, test step log) findable by id. */
    void index(long project, String type, Map<String, Object> o) {
        byId.put((Long) o.get("id"), new Object[] {project, type, o});
    }

    /** The object with this id if it is in the project and of the type, else null. */
    Map<String, Object> find(long project, String type, long id) {
        Object[] e = byId.get(id);
        return e != null && e[0].equals(project) && e[1].equals(type) ? cast(e[2]) : null;
    }

    List<Map<String, Object>> list(long project, String type) {
        return lists.computeIfAbsent(project, k -> new HashMap<>()).computeIfAbsent(type, k -> new ArrayList<>());
    }

    List<Map<String, Object>> fieldList(long project, String type) {
        return fields.getOrDefault(project, Collections.<String, List<Map<String, Object>>>emptyMap()).get(type);
    }

    private List<Map<String, Object>> systemFields(String[] spec) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int i = 1; i < spec.length; i++) {
            String[] s = spec[i].split("\\|");
            Map<String, Object> f = map("id", nextId(), "label", s[0], "original_name", s[1],
                    "data_type", Integer.parseInt(s[2]), "required", s[1].equals("Name") || s[1].equals("Summary"),
                    "constrained", false, "multiple", false, "searchable", true, "order", i, "system_field", true,
                    "is_active", true);
            if (s[2].equals("3")) {
                List<Map<String, Object>> values = new ArrayList<>();
                for (String v : s.length > 3 ? s[3].split(",") : new String[0]) {
                    String[] p = v.split("=");
                    Map<String, Object> av = map("value", p.length > 1 ? Long.parseLong(p[1]) : nextValue(), "label", p[0],
                            "order", values.size() + 1, "is_default", values.isEmpty(), "is_active", true);
                    if (p.length > 2) {
                        av.put("color", p[2]);
                    }
                    values.add(av);
                }
                f.put("allowed_values", values);
            }
            list.add(f);
        }
        return list;
    }

    private List<Map<String, Object>> profiles(String... names) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (String n : names) {
            l.add(map("id", nextId(), "name", n));
        }
        return l;
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return m;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> cast(Object o) {
        return (Map<String, Object>) o;
    }
}
