/*
 * Reads rows of the LISTS table for one project, passing the project id and a query naming #lists
 * to hpqcJdbcTemplate and mapping rows onto HpqcListItem by bean property names. The table holds a
 * tree. findByPath and the two name lookups select descendants by prefix-matching ls_path,
 * findByFatherId takes direct children, and findById takes a single row. The name lookups run in
 * two steps: they fetch a parent row, then reuse its ls_path in the same prefix query that
 * findByPath uses when the root is excluded. Each public method logs a BEGIN line and, in a
 * finally block, an END line, so the END line is written even when the query throws.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcListItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

/**
 * Database access for hpqc lists table
 */
@Repository
public class HpqcListItemRepository extends HpqcJdbcCrudRepository<HpqcListItem> {
	private static final Logger LOG = LogUtil.getLogger();

	@Override
	protected String getTableName() {
		// Table name handed to the base class; the queries in this class name the table as #lists
		// themselves.
		return "LISTS";
	}

	@Override
	protected BeanPropertyRowMapper<HpqcListItem> getRowMapper() {
		// A new mapper on each call; Spring matches underscored columns to camel-case properties,
		// so ls_path fills lsPath and ls_father_id fills lsFatherId.
		return new BeanPropertyRowMapper<>(HpqcListItem.class);
	}

    /**
     * Returns every item whose ls_path starts with path, ordered by ls_view_order; includeRootPath
     * decides whether the row whose path equals path exactly is kept. For path "AB" the pattern is
     * "AB%", which matches "AB" and "ABC"; with the flag false, the extra ls_path <> "AB"
     * condition drops the first.
     */
    public List<HpqcListItem> findByPath(String hpqcProjectId, String path, boolean includeRootPath) {
        LOG.info("BEGIN find the list of HpqcListItem matched path: [{}] with include root flag: [{}]",
                                            path, includeRootPath);
        try{
            String query;
            Object[] arguments;
            if (includeRootPath) {
                query = "select ls_id, ls_father_id, ls_name, ls_path from #lists where (ls_path like ?) order by ls_view_order asc";
                // Appending % turns the path into a prefix pattern for like.
                arguments = new Object[]{path + '%'};
            } else {
                query = "select ls_id, ls_father_id, ls_name, ls_path from #lists where (ls_path like ?) and (ls_path <> ?) "
                        + "order by ls_view_order asc";
                // Two placeholders take two arguments in the same order: the prefix pattern, then
                // the exact path to exclude.
                arguments = new Object[]{path + '%', path};
            }

            return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
        }finally {
            LOG.info("END find the list of HpqcListItem matched path: [{}] with include root flag: [{}]",
                                            path, includeRootPath);
        }

    }

    /**
     * Returns only the direct children of fatherId, one level deep, ordered by ls_view_order;
     * unlike the path queries, it also selects ls_view_order.
     */
    public List<HpqcListItem> findByFatherId(String hpqcProjectId, Long fatherId){
        LOG.info("BEGIN find the list of HpqcListItem has father id: [{}]", fatherId);
        try {
            String query = "select ls_id, ls_father_id, ls_name, ls_path, ls_view_order from #lists where (ls_father_id=?) "
                    + "order by ls_view_order asc";
            Object[] arguments = new Object[]{fatherId};

            return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
        } finally {
            LOG.info("END find the list of HpqcListItem has father id: [{}]", fatherId);
        }
    }

    /**
     * Find list of {@link HpqcListItem} having the same path of logical name
     * @param hpqcProjectId id of hpqc project which contains hpqc list items
     * @param logicalName logical name of item we need to find
     * @return list of {@link HpqcListItem}
     */
    public List<HpqcListItem> findByLogicalName(String hpqcProjectId, String logicalName){
        LOG.info("BEGIN find the list of HpqcListItem matching the logical name: {}", logicalName);
        try {
            String query = "select ls_id, ls_father_id, ls_name, ls_path, ls_view_order from #lists where ls_logical_name=?";
            // Spring's queryForObject expects exactly one row, so no match or several matches
            // raise an exception from Spring before the null check is reached. The text goes
            // through translate with the project id because the raw JdbcTemplate, unlike
            // hpqcJdbcTemplate.query, is not handed the project.
            HpqcListItem parentItem = hpqcJdbcTemplate.getJdbcTemplate().queryForObject(hpqcJdbcTemplate.translate
                    (hpqcProjectId, query), new Object[]{logicalName}, rowMapper);

            // A parent with an empty path would turn the pattern into "%" and match the whole
            // table, so it yields an empty list instead.
            if (parentItem != null && !Strings.isNullOrEmpty(parentItem.getLsPath())) {
                query = "select ls_id, ls_father_id, ls_name, ls_path from #lists where (ls_path like ?) and (ls_path <> ?) "
                        +"order by ls_view_order asc";
                // Same prefix query as findByPath with includeRootPath false: the parent row
                // itself is excluded and only rows below its path come back.
                return hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[]{parentItem.getLsPath() + '%',
                        parentItem.getLsPath()}, rowMapper);
            }

            // Callers get a new empty list, never null.
            return new ArrayList<>();
        } finally {
            LOG.info("END find the list of HpqcListItem matching the logical name: {}", logicalName);
        }
    }

    /**
     * Find list items lying under the path of the item with the given name
     * @param hpqcProjectId id of hpqc project which contains hpqc list items
     * @param name name of the parent item
     * @return list of items under the parent item's path
     */
    public List<HpqcListItem> findByName(String hpqcProjectId, String name){
        LOG.info("BEGIN find the list of HpqcListItem matching the name: {}", name);
        try {
            String query = "select ls_id, ls_father_id, ls_name, ls_path, ls_view_order from #lists where ls_name=?";
            // Same lookup as findByLogicalName, keyed on ls_name instead of ls_logical_name; no
            // match gives null, several give the first.
            List<HpqcListItem> parentItems = hpqcJdbcTemplate.getJdbcTemplate().query(hpqcJdbcTemplate.translate
                    (hpqcProjectId, query), new Object[]{name}, rowMapper);
            HpqcListItem parentItem = parentItems.isEmpty() ? null : parentItems.get(0);

            if (parentItem != null && !Strings.isNullOrEmpty(parentItem.getLsPath())) {
                query = "select ls_id, ls_father_id, ls_name, ls_path from #lists where (ls_path like ?) and (ls_path <> ?) "
                        +"order by ls_view_order asc";
                // For a parent whose path is "AB", this returns rows with paths such as "ABC",
                // ordered by ls_view_order, and never the parent's own row.
                return hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[]{parentItem.getLsPath() + '%',
                        parentItem.getLsPath()}, rowMapper);
            }

            return new ArrayList<>();
        } finally {
            LOG.info("END find the list of HpqcListItem matching the name: {}", name);
        }
    }

    /**
     * Uses the list form of query, so an unknown id gives null instead of an exception; if several
     * rows shared an id, the first would be returned.
     */
    public HpqcListItem findById(String hpqcProjectId, Long id){
        LOG.info("BEGIN find the list item from it id: [{}]", id);
        try{
            String query = "select ls_id, ls_father_id, ls_name, ls_path, ls_view_order from #lists where (ls_id=?)";
            Object[] arguments = new Object[]{id};
            List<HpqcListItem> result = hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
            return result != null && !result.isEmpty() ? result.iterator().next() : null;
        } finally {
            LOG.info("END find the list item from it id: [{}]", id);
        }

    }
}
