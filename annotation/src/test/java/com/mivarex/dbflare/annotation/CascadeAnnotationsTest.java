/*
 * Reflection on one field checks that the four cascade markers can sit together and stay visible
 * at run time, and that refField keeps its value.
 */
package com.mivarex.dbflare.annotation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;

public class CascadeAnnotationsTest {
    @Cascader
    @CascadeDelete
    @CascadeUpsert
    @CascadeReference(refField = "ownerId")
    private List<Object> addresses;

    @Test
    public void reflectionReadsTheMarkersOfAField() throws Exception {
        Field field = getClass().getDeclaredField("addresses");

        // isAnnotationPresent sees only annotations retained at run time.
        assertTrue(field.isAnnotationPresent(Cascader.class));
        assertTrue(field.isAnnotationPresent(CascadeDelete.class));
        assertTrue(field.isAnnotationPresent(CascadeUpsert.class));
        assertEquals("ownerId", field.getAnnotation(CascadeReference.class).refField());
    }
}
