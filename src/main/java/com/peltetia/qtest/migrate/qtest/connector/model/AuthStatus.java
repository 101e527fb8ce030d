/*
 * Jackson-bound holder for two integer values read from the JSON properties expiration and
 * validityInMilliseconds. Setters return this so calls can be chained.
 */
package com.peltetia.qtest.migrate.qtest.connector.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import org.qas.api.JsonModel;

@JsonModel
public class AuthStatus {
    @JsonProperty("expiration")
    Integer expiration;

    @JsonProperty("validityInMilliseconds")
    Integer validityInMilliseconds;

    public Integer getExpiration() {
        return expiration;
    }

    public AuthStatus setExpiration(Integer expiration) {
        this.expiration = expiration;
        return this;
    }

    public Integer getValidityInMilliseconds() {
        return validityInMilliseconds;
    }

    public AuthStatus setValidityInMilliseconds(Integer validityInMilliseconds) {
        this.validityInMilliseconds = validityInMilliseconds;
        return this;
    }

    @Override
    public String toString() {
        // Prints validityInMilliseconds before expiration, the reverse of field order. A field
        // that was never set prints as null.
        final StringBuilder sb = new StringBuilder("AuthStatus{");
        sb.append("validityInMilliseconds=").append(validityInMilliseconds);
        sb.append(", expiration=").append(expiration);
        sb.append('}');
        return sb.toString();
    }
}
