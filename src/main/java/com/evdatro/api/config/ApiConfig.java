package com.evdatro.api.config;

import java.util.List;

import lombok.Data;

import org.apache.commons.lang3.tuple.Pair;

/**
 * The gateway's base URL and the headers added to every request.
 */
@Data
public class ApiConfig {

    private String domain;

    private List<Pair<String, String>> fixHeaders;

}
