/*
 * Reads tree-structured list items from a project's all_lists table, one HpqcAllListItem per row,
 * through HpqcJdbcTemplate, which swaps the '#' placeholder in each query for the project's table
 * prefix. findById returns a single row, while findByPath and findByLogicalName return a subtree
 * chosen by an absolute-path prefix match and sorted by view order. findByLogicalName runs two
 * queries: it first resolves the description to one item, then loads everything under that item's
 * path. Each lookup logs on entry and again in a finally block, so the closing log appears even
 * when the query throws.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.common.util.LogUtil;
import com.peltetia.qtest.migrate.common.util.Strings;
import com.peltetia.qtest.migrate.hpqc.common.model.HpqcAllListItem;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcAllListItemRepository extends HpqcJdbcCrudRepository<HpqcAllListItem> {

    private static final Logger LOG = LogUtil.getLogger();

    /**
     * Returns the first matching row, or null when the id matches nothing; the project id selects
     * the prefixed table.
     */
    public HpqcAllListItem findById(String hpqcProjectId, Long id) {
        if (LOG.isInfoEnabled()) {
            LOG.info("BEGIN find the list item from it id: [{}]", id);
        }
        try {
            String query = "select al_item_id, al_father_id, al_description, "
                + "al_absolute_path, al_view_order, al_memo from #all_lists where (al_item_id=?)";
            Object[] arguments = {id};
            List<HpqcAllListItem> items = hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
            return (items != null && !items.isEmpty()) ? items.iterator().next() : null;
        } finally {
            if (LOG.isInfoEnabled()) {
                LOG.info("BEGIN find the list item from it id: [{}]", id);
            }
        }
    }

    /**
     * Selects the item at path and everything whose path starts with it; includeRootPath decides
     * whether the exact path itself is kept. Any '%' or '_' inside path acts as a LIKE wildcard.
     */
    public List<HpqcAllListItem> findByPath(String hpqcProjectId, String path, boolean includeRootPath) {
        if (LOG.isInfoEnabled()) {
            LOG.info("BEGIN find the list of HpqcAllListItem matched path: [{}] with include root flag: [{}]",
                path, includeRootPath);
        }
        try {
            String query;
            Object[] arguments;
            if (includeRootPath) {
                query = "select al_item_id, al_father_id, al_description, " + "al_absolute_path, al_view_order, al_memo from #all_lists "
                    + "where (al_absolute_path like ?) order by al_view_order asc";
                // Prefix match: for example, path "AB" becomes "AB%" and matches "AB" itself as
                // well as "ABC".
                arguments = new Object[]{path + '%'};
            } else {
                query = "select al_item_id, al_father_id, al_description, "
                    + "al_absolute_path, al_view_order, al_memo from #all_lists where (al_absolute_path like ?) "
                    + "and (al_absolute_path <> ?) order by al_view_order asc";
                // The extra inequality drops the row whose path equals path exactly, so for "AB"
                // only rows like "ABC" remain.
                arguments = new Object[]{path + '%', path};
            }
            return hpqcJdbcTemplate.query(hpqcProjectId, query, arguments, rowMapper);
        } finally {
            if (LOG.isInfoEnabled()) {
                LOG.info("END find the list of HpqcAllListItem matched path: [{}] with include root flag: [{}]",
                    path, includeRootPath);
            }
        }
    }

    public List<HpqcAllListItem> findByLogicalName(String hpqcProjectId, String logicalName) {
        if (LOG.isInfoEnabled()) {
            LOG.info("BEGIN find the list of HpqcAllListItem matching the logical name: {}", logicalName);
        }
        try {
            String query = "select al_item_id, al_father_id, al_description, " + "al_absolute_path, al_view_order, al_memo from #all_lists "
                    + "where al_description=?";

            // This call goes to the underlying JdbcTemplate directly, so the query has to be
            // translated by hand. Spring's queryForObject throws unless exactly one row matches
            // the description.
            HpqcAllListItem item = hpqcJdbcTemplate.getJdbcTemplate().queryForObject(hpqcJdbcTemplate.translate(hpqcProjectId, query),
                    new Object[]{logicalName}, rowMapper);
            // A matched item without an absolute path has no subtree to search, so an empty list
            // is returned.
            if (item != null && (!Strings.isNullOrEmpty(item.getAlAbsolutePath()))) {
                // Load the child items below the matched item's path, excluding the item itself
                query = "select al_item_id, al_father_id, al_description, " + "al_absolute_path, al_view_order, al_memo from #all_lists "
                    + "where (al_absolute_path like ?) and (al_absolute_path <> ?) order by al_view_order asc";
                return hpqcJdbcTemplate.query(hpqcProjectId, query, new Object[]{item.getAlAbsolutePath() + '%', item.getAlAbsolutePath()},
                    rowMapper);
            } else {
                return new ArrayList<HpqcAllListItem>();
            }
        } finally {
            if (LOG.isInfoEnabled()) {
                LOG.info("END find the list of HpqcAllListItem matching the logical name: {}", logicalName);
            }
        }
    }

    @Override
    protected String getTableName() {
        return "all_lists";
    }

    @Override
    protected BeanPropertyRowMapper<HpqcAllListItem> getRowMapper() {
        return new BeanPropertyRowMapper<HpqcAllListItem>(HpqcAllListItem.class);
    }
}
