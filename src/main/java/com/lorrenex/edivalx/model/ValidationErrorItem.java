/*
 * Wraps each field of one validation error in its own JavaFX property, created once in the
 * constructor; the final fields keep each property object fixed, while its value stays changeable
 * through the exposed property. Each field has a plain getter that reads the property's current
 * value and an xxxProperty accessor that returns the property itself, the naming pattern JavaFX's
 * PropertyValueFactory looks for when a table column is given a field name.
 */
package com.lorrenex.edivalx.model;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

/**
 * Represents a single validation error for TableView display. Uses JavaFX properties for JFX
 * TableView binding.
 */
public class ValidationErrorItem {
  private final SimpleIntegerProperty seq;
  private final SimpleStringProperty segmId;
  private final SimpleStringProperty errCode;
  private final SimpleStringProperty errCodeDesc;
  private final SimpleStringProperty message;
  private final SimpleStringProperty path;
  private final SimpleIntegerProperty segmIndex;
  private final SimpleStringProperty value;
  private final SimpleStringProperty segmText;
  private final SimpleStringProperty isaControl;
  private final SimpleStringProperty gsControl;
  private final SimpleStringProperty stControl;

  /**
   * Takes the values in the same order as the fields; seq and segmIndex are primitive ints, so
   * they cannot be null, while any String argument may be null and is stored as the property's
   * value as given.
   */
  public ValidationErrorItem(
      int seq, String segmId, String errCode,
      String errCodeDesc, String message, String path, int segmIndex,
      String value, String segmText, String isaControl,
      String gsControl, String stControl) {
    this.seq = new SimpleIntegerProperty(seq);
    this.segmId = new SimpleStringProperty(segmId);
    this.errCode = new SimpleStringProperty(errCode);
    this.errCodeDesc = new SimpleStringProperty(errCodeDesc);
    this.message = new SimpleStringProperty(message);
    this.path = new SimpleStringProperty(path);
    this.segmIndex = new SimpleIntegerProperty(segmIndex);
    this.value = new SimpleStringProperty(value);
    this.segmText = new SimpleStringProperty(segmText);
    this.isaControl = new SimpleStringProperty(isaControl);
    this.gsControl = new SimpleStringProperty(gsControl);
    this.stControl = new SimpleStringProperty(stControl);
  }

  // Getters
  public int getSeq() {
    // Returns the current value, which reflects any change made through seqProperty() since
    // construction.
    return seq.get();
  }

  /**
   * Returns the live property rather than a copy, so a binding on it or a set through it changes
   * what getSeq() reports.
   */
  public SimpleIntegerProperty seqProperty() {
    return seq;
  }

  public String getSegmId() {
    return segmId.get();
  }

  public SimpleStringProperty segmIdProperty() {
    return segmId;
  }

  public String getErrCode() {
    return errCode.get();
  }

  public SimpleStringProperty errCodeProperty() {
    return errCode;
  }

  public String getErrCodeDesc() {
    return errCodeDesc.get();
  }

  public SimpleStringProperty errCodeDescProperty() {
    return errCodeDesc;
  }

  public String getMessage() {
    return message.get();
  }

  public SimpleStringProperty messageProperty() {
    return message;
  }

  public String getPath() {
    return path.get();
  }

  public SimpleStringProperty pathProperty() {
    return path;
  }

  public int getSegmIndex() {
    return segmIndex.get();
  }

  public SimpleIntegerProperty segmIndexProperty() {
    return segmIndex;
  }

  public String getValue() {
    return value.get();
  }

  public SimpleStringProperty valueProperty() {
    return value;
  }

  public String getSegmText() {
    return segmText.get();
  }

  public SimpleStringProperty segmTextProperty() {
    return segmText;
  }

  public String getIsaControl() {
    return isaControl.get();
  }

  public SimpleStringProperty isaControlProperty() {
    return isaControl;
  }

  public String getGsControl() {
    return gsControl.get();
  }

  public SimpleStringProperty gsControlProperty() {
    return gsControl;
  }

  public String getStControl() {
    return stControl.get();
  }

  /**
   * Like the other property accessors, hands out the mutable property itself, so any caller
   * holding it can alter this item.
   */
  public SimpleStringProperty stControlProperty() {
    return stControl;
  }
}
