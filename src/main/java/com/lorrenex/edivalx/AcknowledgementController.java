package com.lorrenex.edivalx;

import com.lorrenex.edivalx.ack.AckSettings;
import com.lorrenex.edivalx.ack.EnvelopeSubstitution;
import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.UserSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Acknowledgement settings dialog.
 *
 * <p>Lets the user configure:
 * <ul>
 *   <li>Output directory for the generated acknowledgement file.</li>
 *   <li>File-name pattern (default {@code {base}_{date}_{type}.edi}).</li>
 *   <li>AK2 segment on/off toggle.</li>
 *   <li>CRLF vs LF line-ending style.</li>
 *   <li>Envelope value substitutions stored with the user-settings file.</li>
 * </ul>
 *
 * <p>All settings are read from and written back to the supplied {@link UserSettings}
 * instance.  Substitution rules use an in-memory list rendered in a TableView;
 * rows can be added via the inline form and deleted via the table.
 */
public class AcknowledgementController {

    private static final Logger log = LoggerFactory.getLogger(AcknowledgementController.class);

    // ----- FXML fields -----

    @FXML private TextField outputPathField;
    @FXML private TextField fileNameFormatField;
    @FXML private CheckBox ak2CheckBox;
    @FXML private CheckBox crlfCheckBox;
    @FXML private Label proNoticeLabel;

    // Substitution rules table
    @FXML private TableView<EnvelopeSubstitution> substTable;
    @FXML private TableColumn<EnvelopeSubstitution, String> substTxCol;
    @FXML private TableColumn<EnvelopeSubstitution, String> substSegCol;
    @FXML private TableColumn<EnvelopeSubstitution, String> substElemCol;
    @FXML private TableColumn<EnvelopeSubstitution, String> substValueCol;
    @FXML private Button deleteSubstButton;

    // Inline add-form
    @FXML private TextField substTxField;
    @FXML private TextField substSegField;
    @FXML private TextField substElemField;
    @FXML private TextField substValueField;

    // ----- State -----
    private UserSettings userSettings;
    private final ObservableList<EnvelopeSubstitution> substRules =
            FXCollections.observableArrayList();
    /** Sorted view by transaction number: numeric ones ascending, then non-numeric ones (e.g. "*") in natural order. */
    private final SortedList<EnvelopeSubstitution> sortedRules = new SortedList<>(substRules,
            Comparator
                    .<EnvelopeSubstitution, String>comparing(EnvelopeSubstitution::getTransactionNum,
                            Comparator.comparingInt((String tx) -> {
                                // A transaction number that is not a plain integer, such as "*",
                                // maps to Integer.MAX_VALUE so it sorts after every numeric one;
                                // ties then fall back to string order. Example: "270", "837", "*"
                                // stay in that order.
                                try { return Integer.parseInt(tx); } catch (NumberFormatException e) { return Integer.MAX_VALUE; }
                            }).thenComparing(Comparator.naturalOrder()))
    );

    // ----- Initialisation -----

    @FXML
    public void initialize() {
        // Wire columns
        substTxCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getTransactionNum()));
        substSegCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSegmentId()));
        substElemCol.setCellValueFactory(c -> new SimpleStringProperty(
                String.valueOf(c.getValue().getElementNum())));
        substValueCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getValue()));
        // The table shows the sorted view, but additions and removals go to substRules, and the
        // sorted view follows them.
        substTable.setItems(sortedRules);
        substTable.setPlaceholder(new Label("No substitution rules configured."));

        // Enable/disable Delete button based on selection
        deleteSubstButton.setDisable(true);
        // A null selection, for example after the selected row is removed, disables Delete again.
        substTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, sel) -> deleteSubstButton.setDisable(sel == null));
    }

    // ----- Public API -----

    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
        // Fields are filled from the settings wrapper, so the dialog always opens showing the
        // stored values rather than what was typed last time.
        AckSettings s = new AckSettings(userSettings);

        outputPathField.setText(s.getOutputPath());
        fileNameFormatField.setText(s.getFilenameFormat());
        ak2CheckBox.setSelected(s.isWriteAK2());
        crlfCheckBox.setSelected(s.isUseCRLF());

        // Load substitutions
        substRules.setAll(AckSettings.loadSubstitutions(userSettings));

        updateProNotice();
    }

    // ----- Event handlers -----

    /** Opens a directory-chooser dialog and sets the output path field. */
    @FXML
    private void onBrowsePath() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Select Acknowledgement Output Directory");

        // Pre-select current directory if set
        String current = outputPathField.getText().trim();
        // A blank or non-directory path leaves the chooser at its own default start folder.
        if (!current.isEmpty()) {
            File dir = new File(current);
            if (dir.isDirectory()) {
                chooser.setInitialDirectory(dir);
            }
        }

        Stage stage = (Stage) outputPathField.getScene().getWindow();
        File selected = chooser.showDialog(stage);
        // Null means the user cancelled the chooser, so the current path is kept.
        if (selected != null) {
            outputPathField.setText(selected.getAbsolutePath());
        }
    }

    /** Adds the inline substitution form as a new rule to the table. */
    @FXML
    private void onAddSubstitution() {
        String tx    = substTxField.getText().trim();
        // Segment IDs are upper-cased before the length check, so "isa" is stored as "ISA".
        String seg   = substSegField.getText().trim().toUpperCase();
        String elStr = substElemField.getText().trim();
        // The value is not trimmed and may be empty, so a rule can set an element to blanks or to
        // nothing.
        String value = substValueField.getText();  // may be empty

        if (tx.isEmpty()) {
            showError("Transaction number is required.\nEnter a number (e.g. 837) or * as a wildcard.");
            return;
        }
        if (seg.isEmpty()) {
            showError("Segment ID is required (e.g. ISA, GS, ST).");
            return;
        }
        if (seg.length() > 4) {
            showError("Segment ID must be at most 4 characters.");
            return;
        }
        if (elStr.isEmpty()) {
            showError("Element number is required.");
            return;
        }
        int elNum;
        try {
            elNum = Integer.parseInt(elStr);
            // Zero and negative numbers go through the same error path as text that is not a
            // number.
            if (elNum < 1) throw new NumberFormatException("non-positive");
        } catch (NumberFormatException e) {
            showError("Element number must be a positive integer (e.g. 1, 6, 16).");
            return;
        }

        // Duplicate rules for the same transaction, segment and element are not rejected; both are
        // stored.
        substRules.add(new EnvelopeSubstitution(tx, seg, elNum, value));
        substTxField.clear();
        substSegField.clear();
        substElemField.clear();
        substValueField.clear();
        substTxField.requestFocus();
    }

    /** Removes the selected substitution rule from the table. */
    @FXML
    private void onDeleteSubstitution() {
        EnvelopeSubstitution selected = substTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            substRules.remove(selected);
        }
    }

    /** Saves all fields to user settings and closes the dialog. */
    @FXML
    private void onSave() {
        // With no settings attached there is nowhere to write, so the dialog just closes and edits
        // are lost.
        if (userSettings == null) {
            log.warn("No UserSettings available – cannot save acknowledgement settings.");
            closeDialog();
            return;
        }

        AckSettings s = new AckSettings(userSettings);
        s.setOutputPath(outputPathField.getText().trim());

        String fmt = fileNameFormatField.getText().trim();
        // A blank pattern is stored as the default pattern, never as an empty string.
        s.setFilenameFormat(fmt.isEmpty() ? AckSettings.DEFAULT_FILENAME_FORMAT : fmt);
        s.setWriteAK2(ak2CheckBox.isSelected());
        s.setUseCRLF(crlfCheckBox.isSelected());

        // A copy of the list is passed, so later edits to the table do not reach the list handed
        // to the saver.
        AckSettings.saveSubstitutions(userSettings, new ArrayList<>(substRules));
        // The wrapper setters and saveSubstitutions only stage values; nothing reaches disk until
        // this call.
        userSettings.save();

        log.info("Acknowledgement settings saved ({} substitution rule(s)).", substRules.size());
        closeDialog();
    }

    /** Closes the dialog without saving. */
    @FXML
    private void onCancel() {
        closeDialog();
    }

    // ----- Helpers -----

    private void updateProNotice() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        // Setting managed as well as visible lets the layout reclaim the notice's space for Pro
        // users.
        proNoticeLabel.setVisible(!isPro);
        proNoticeLabel.setManaged(!isPro);
    }

    private void closeDialog() {
        Stage stage = (Stage) outputPathField.getScene().getWindow();
        stage.close();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Invalid Input");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
