/*
 * Binds HpqcJdbcCrudRepository to the cros_ref table and maps each row onto HpqcCrosRef through
 * BeanPropertyRowMapper, which matches columns to bean properties by name; all query methods are
 * inherited.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcCrosRef;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcCrosRefRepository extends HpqcJdbcCrudRepository<HpqcCrosRef> {

    @Override
    protected String getTableName() {
        return "cros_ref";
    }

    @Override
    protected RowMapper<HpqcCrosRef> getRowMapper() {
        return new BeanPropertyRowMapper<HpqcCrosRef>(HpqcCrosRef.class);
    }
}
