/*
 * Holds one syntax rule: up to six position numbers and five Boolean flags, with Lombok generating
 * accessors and value methods.
 */
package com.lorrenex.edivalx.model;

import lombok.Data;

@Data
public class SyntaxRule {

  private String tsRelease;
  private String segmElemId;
  private Integer pos1;
  private Integer pos2;
  private Integer pos3;
  private Integer pos4;
  private Integer pos5;
  private Integer pos6;
  private Boolean either;
  private Boolean requireAll;
  private Boolean requireOne;
  private Boolean onlyOne;
  private Boolean atLeastOne;

  /**
   * Null-safe primitive reads: a flag that is null or false reports false, so callers never unbox
   * a null.
   */
  public boolean isEither() {
    return Boolean.TRUE.equals(either);
  }

  public boolean isRequireAll() {
    return Boolean.TRUE.equals(requireAll);
  }

  public boolean isRequireOne() {
    return Boolean.TRUE.equals(requireOne);
  }

  public boolean isOnlyOne() {
    return Boolean.TRUE.equals(onlyOne);
  }

  public boolean isAtLeastOne() {
    return Boolean.TRUE.equals(atLeastOne);
  }
}
