/*
 * Maps system_field rows onto HpqcField beans for the inherited CRUD queries; both hooks are
 * widened to public, so code outside the repository hierarchy can call them.
 */
package com.peltetia.qtest.migrate.hpqc.common.repository;

import com.peltetia.qtest.migrate.hpqc.common.model.HpqcField;

import org.springframework.jdbc.core.BeanPropertyRowMapper;
import org.springframework.stereotype.Repository;

@Repository
public class HpqcFieldRepository extends HpqcJdbcCrudRepository<HpqcField> {

    @Override
    public String getTableName() {
        return "system_field";
    }

    @Override
    public BeanPropertyRowMapper<HpqcField> getRowMapper() {
        return new BeanPropertyRowMapper<HpqcField>(HpqcField.class);
    }
}
