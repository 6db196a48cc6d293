/*
 * Lombok data bean for one row of the element or composite table; boxed fields let NULL columns
 * arrive as null.
 */
package com.lorrenex.edivalx.model;

import lombok.Data;

@Data
public class Element {
    private String tsRelease;
    private String parentId;
    private String elemId;
    private Boolean subelements;
    private Integer pos;
    private String name;
    private String req;
    private String typ;
    private Integer minSize;
    private Integer maxSize;

    private String notes;
}
