/*
 * Holds one segment row as plain mutable fields; Lombok's @Data generates the accessors, equals,
 * hashCode and toString.
 */
package com.lorrenex.edivalx.model;

import lombok.Data;

@Data
public class Segment {
  private String tsRelease;
  private String tsNum;
  private String segmId;
  private Integer pos;
  private String name;
  private String req;
  private String maxLoop;
  private Integer loopId;
  private Integer level;
  private String loopRpt;
  private Integer loopStart;
  private String notes;
}
