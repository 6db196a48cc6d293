/*
 * Holds a transaction row's release, number and description as Lombok-generated mutable fields.
 */
package com.lorrenex.edivalx.model;

import lombok.Data;

@Data
public class Transaction {

  private String tsRelease;
  private String tsNum;
  private String descr;
}
