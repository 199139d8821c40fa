/*
 * Test entity with a key, a name and a creation time.
 */
package com.mivarex.dbflare.datahandler;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Item.byNameCount is the name the test counter derives from Item.byName, so named-query totals
 * come from it.
 */
@Entity
@NamedQuery(name = "Item.byName", query = "select i from Item i where i.name = :name")
@NamedQuery(name = "Item.byNameCount", query = "select count(i) from Item i where i.name = :name")
public class Item {
    @Id
    Long id;
    String name;
    /**
     * Stored as a timestamp, so the tests' hour comparisons keep their time of day.
     */
    @Temporal(TemporalType.TIMESTAMP)
    Date created;

    public Item() {
    }

    Item(Long id, String name, Date created) {
        this.id = id;
        this.name = name;
        this.created = created;
    }
}
