/*
 * Contract that converts a raw, untyped list into a result whose type is inferred at the call
 * site.
 */
package com.mivarex.dbflare.datahandler.models;

import java.util.List;

public interface IResultParser {
    public <T> T parse(List list);
}
