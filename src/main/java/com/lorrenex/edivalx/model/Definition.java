/*
 * Data class for one allowed element code; Lombok @Data generates accessors.
 */
package com.lorrenex.edivalx.model;

import lombok.Data;

@Data
public class Definition {

  private String tsRelease;
  private Integer uid;
  private String elemId;
  private String code;
  private String descr;
}
