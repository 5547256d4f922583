/*
 * Serializable request holding one statement date string; Lombok's @Data generates its accessors,
 * equals, hashCode and toString.
 */
package com.evdatro.api.server.sgs.request;

import java.io.Serializable;

import lombok.Data;

@Data
public class GetOrderStatementRequest implements Serializable {

    private static final long serialVersionUID = 1591718822210545190L;

    private String statementDate;

}
