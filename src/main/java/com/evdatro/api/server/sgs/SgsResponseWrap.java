package com.evdatro.api.server.sgs;

import lombok.Data;

/**
 * A gateway reply: {"head":{...},"body":...}.
 */
@Data
public class SgsResponseWrap<T> {

    private SgsHead head;

    private T body;

}
