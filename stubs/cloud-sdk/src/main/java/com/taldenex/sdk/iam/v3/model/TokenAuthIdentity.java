/* Stand-in for the cloud SDK model class TokenAuthIdentity: only the members this project calls. */
package com.taldenex.sdk.iam.v3.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.List;

/**
 * The sign-in methods a temporary-key request proves its identity with.
 */
public class TokenAuthIdentity {
    /**
     * Sign-in methods; only the token method is known here.
     */
    public enum MethodsEnum {
        TOKEN("token");

        private final String value;

        MethodsEnum(String value) {
            this.value = value;
        }

        @JsonValue
        public String getValue() {
            return value;
        }

        public static MethodsEnum fromValue(String value) {
            for (MethodsEnum method : values()) {
                if (method.value.equals(value)) {
                    return method;
                }
            }
            throw new IllegalArgumentException("unknown sign-in method " + value);
        }
    }

    @JsonProperty("methods")
    private List<MethodsEnum> methods;

    public TokenAuthIdentity withMethods(List<MethodsEnum> methods) {
        this.methods = methods;
        return this;
    }
}
