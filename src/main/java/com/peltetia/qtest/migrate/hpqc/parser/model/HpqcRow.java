/*
 * A row is a HashMap from String keys to Object values, adding nothing.
 */
package com.peltetia.qtest.migrate.hpqc.parser.model;

import java.util.HashMap;

public class HpqcRow extends HashMap<String, Object> {
    private static final long serialVersionUID = -3802480080172814376L;
}
