/*
 * Binds the base repository to the REQ_TYPE table and maps each row onto HpqcRequirementType by
 * matching column names to bean properties; no queries are added here.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcRequirementType;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcRequirementTypeRepository extends HpqcJdbcCrudRepository<HpqcRequirementType> {

    @Override
    protected String getTableName() {
        return "REQ_TYPE";
    }

    @Override
    protected RowMapper<HpqcRequirementType> getRowMapper() {
        return new BeanPropertyRowMapper<>(HpqcRequirementType.class);
    }
}
