/*
 * Lets the user build a list of rules in a dialog table and writes that list to user settings on
 * save. Each rule names a transaction, a segment, and optionally an element number and value. The
 * table is bound to one observable list, so adding, deleting and loading all work through that
 * list. Nothing reaches settings until onSave runs saveRules and then saves the settings. The
 * table stays empty until setUserSettings loads stored rules. The static loadRules and saveRules
 * read and write the numbered settings keys and work without a dialog.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.model.DisableRule;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the Pro disable-rules dialog.
 * <p>
 * Each rule suppresses specific validation errors that match a transaction
 * number (or all transactions via {@code *}), a segment name, and an
 * optional element index + value (or {@code *} for any value).
 * Rules are persisted in {@link UserSettings} as a counted list
 * ({@code disable.rules.count} + individual {@code disable.rule.N} entries).
 */
@Slf4j
public class DisableRulesController {

    /**
     * Holds how many numbered rule entries exist; saveRules also reads it to know which old
     * entries to remove.
     */
    public static final String KEY_RULES_COUNT = "disable.rules.count";
    /**
     * Rule N is stored under this prefix plus its zero-based position, e.g. the third rule under
     * disable.rule.2.
     */
    public static final String KEY_RULE_PREFIX = "disable.rule.";

    // ── Pro notice ────────────────────────────────────────────────────────────
    @FXML private Label proNoticeLabel;

    // ── Rules table ───────────────────────────────────────────────────────────
    @FXML private TableView<DisableRule>       rulesTable;
    @FXML private TableColumn<DisableRule, String> txCol;
    @FXML private TableColumn<DisableRule, String> segmCol;
    @FXML private TableColumn<DisableRule, String> elemCol;
    @FXML private TableColumn<DisableRule, String> valueCol;
    @FXML private TableColumn<DisableRule, String> displayCol;
    @FXML private Button deleteRuleButton;

    // ── Add-rule inputs ───────────────────────────────────────────────────────
    @FXML private TextField       txField;
    @FXML private TextField       segmField;
    @FXML private ComboBox<String> elemCombo;
    @FXML private TextField       valueField;

    // ── State ─────────────────────────────────────────────────────────────────
    private final ObservableList<DisableRule> rules = FXCollections.observableArrayList();
    /**
     * Null until setUserSettings is called; onSave then persists nothing but still closes the
     * dialog.
     */
    private UserSettings userSettings;
    /**
     * First element choice; picking it makes a whole-segment rule, stored with element index 0.
     */
    private static final String ELEM_NONE = "None (entire segment)";

    // ── Lifecycle ─────────────────────────────────────────────────────────────

    @FXML
    public void initialize() {
        // Table columns
        txCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getTransactionNum()));
        segmCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSegmentName()));
        // Element index 0 marks a whole-segment rule, shown as None rather than a number.
        elemCol.setCellValueFactory(c -> {
            int idx = c.getValue().getElementIndex();
            return new SimpleStringProperty(idx == 0 ? "None" : String.valueOf(idx));
        });
        // For whole-segment rules the stored value is not shown and a dash appears instead.
        valueCol.setCellValueFactory(c -> {
            int idx = c.getValue().getElementIndex();
            return new SimpleStringProperty(idx == 0 ? "—" : c.getValue().getElementValue());
        });
        displayCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().toDisplayString()));

        // Binding the table to the shared list means later add, remove and setAll calls show up
        // without a manual refresh.
        rulesTable.setItems(rules);
        rulesTable.setPlaceholder(new Label("No rules configured."));

        // Starts disabled because nothing is selected; the listener then follows the selection.
        deleteRuleButton.setDisable(true);
        rulesTable.getSelectionModel().selectedItemProperty().addListener(
                (obs, old, sel) -> deleteRuleButton.setDisable(sel == null));

        // Element combo: None, 1-25
        ObservableList<String> elemOptions = FXCollections.observableArrayList();
        elemOptions.add(ELEM_NONE);
        // Offers element numbers 1 to 25 as strings; onAddRule parses the chosen one back to an
        // int.
        for (int i = 1; i <= 25; i++) {
            elemOptions.add(String.valueOf(i));
        }
        elemCombo.setItems(elemOptions);
        elemCombo.setValue(ELEM_NONE);
        valueField.setDisable(true);   // disabled until a real element is selected

        // Enable value field only when a real element number is selected
        elemCombo.valueProperty().addListener((obs, old, val) -> {
            boolean isNone = ELEM_NONE.equals(val);
            valueField.setDisable(isNone);
            if (isNone) valueField.clear();
        });

        updateProNotice();
    }

    /** Loads the persisted rules from the given settings into the table. */
    public void setUserSettings(UserSettings settings) {
        this.userSettings = settings;
        // setAll replaces the contents rather than the list itself, so the table stays bound to
        // it.
        rules.setAll(loadRules(settings));
        updateProNotice();
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    @FXML
    private void onAddRule() {
        // Inputs are trimmed and the segment is upper-cased, so " nm1 " is stored as NM1.
        String tx    = txField.getText().trim();
        String segm  = segmField.getText().trim().toUpperCase();
        String elemVal = elemCombo.getValue();
        String value = valueField.getText().trim();

        // Checks run in order and stop at the first failure, leaving all fields as typed so the
        // user can correct them.
        if (tx.isEmpty()) {
            showError("Transaction number is required.\nEnter a number (e.g. 837) or * for any transaction.");
            return;
        }
        if (segm.isEmpty()) {
            showError("Segment name is required (e.g. NM1).");
            return;
        }
        // Checked after trimming, so CLM01 (5 characters) is rejected while CLM passes.
        if (segm.length() > 4) {
            showError("Segment name must be at most 4 characters.");
            return;
        }

        int elemIndex;
        // A whole-segment rule always stores value *, whatever the value field held.
        if (ELEM_NONE.equals(elemVal)) {
            elemIndex = 0;
            value = "*";
        } else {
            try {
                elemIndex = Integer.parseInt(elemVal);
            } catch (NumberFormatException e) {
                showError("Invalid element selection.");
                return;
            }
            // With an element chosen, an empty value is rejected; * must be typed to match any
            // value.
            if (value.isEmpty()) {
                showError("Element value is required when an element is selected.\nUse * to match any value.");
                return;
            }
        }

        // No duplicate check is made, so an identical rule can be added twice; the rule lives only
        // in memory until onSave.
        rules.add(new DisableRule(tx, segm, elemIndex, value));
        txField.clear();
        segmField.clear();
        // Resetting the combo to None also disables and clears the value field through its
        // listener.
        elemCombo.setValue(ELEM_NONE);
        valueField.clear();
        txField.requestFocus();
    }

    @FXML
    private void onDeleteRule() {
        DisableRule selected = rulesTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            // Removing from the bound list also removes the row; settings change only on save.
            rules.remove(selected);
        }
    }

    @FXML
    private void onSave() {
        if (userSettings != null) {
            // saveRules only updates keys from a copy of the current list; the save call that
            // follows writes the settings out.
            saveRules(userSettings, new ArrayList<>(rules));
            userSettings.save();
            log.info("Saved {} disable rule(s)", rules.size());
        }
        closeDialog();
    }

    @FXML
    private void onClose() {
        // Closes without calling saveRules, so additions and deletions made in this dialog are not
        // stored.
        closeDialog();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void updateProNotice() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        // Hidden under a Pro license; setManaged(false) also takes the label out of layout so it
        // leaves no gap.
        proNoticeLabel.setVisible(!isPro);
        proNoticeLabel.setManaged(!isPro);
    }

    private void closeDialog() {
        // Uses the table's window, so the dialog must be showing in a Stage.
        Stage stage = (Stage) rulesTable.getScene().getWindow();
        stage.close();
    }

    private void showError(String message) {
        Alert alert = new Alert(Alert.AlertType.ERROR);
        alert.setTitle("Invalid Input");
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }

    // ── Static persistence helpers ────────────────────────────────────────────

    /** Load all rules from settings. Safe to call when settings is null. */
    public static List<DisableRule> loadRules(UserSettings settings) {
        List<DisableRule> result = new ArrayList<>();
        // A null settings object yields an empty, modifiable list.
        if (settings == null) return result;
        int count = 0;
        try {
            // A missing or non-numeric count is treated as 0, giving no rules.
            count = Integer.parseInt(settings.get(KEY_RULES_COUNT, "0"));
        } catch (NumberFormatException ignored) {}
        for (int i = 0; i < count; i++) {
            String raw = settings.get(KEY_RULE_PREFIX + i, "");
            // Entries that deserialize to null are skipped while later positions are still read,
            // so the result can hold fewer rules than count.
            DisableRule rule = DisableRule.deserialize(raw);
            if (rule != null) {
                result.add(rule);
            }
        }
        return result;
    }

    /** Persist the full rule list (clears old entries first). */
    public static void saveRules(UserSettings settings, List<DisableRule> rules) {
        if (settings == null) return;
        // Remove old entries
        int oldCount = 0;
        // Every old numbered key is removed before writing, so shrinking from 5 rules to 3 leaves
        // no disable.rule.3 or disable.rule.4 behind.
        try {
            oldCount = Integer.parseInt(settings.get(KEY_RULES_COUNT, "0"));
        } catch (NumberFormatException ignored) {}
        for (int i = 0; i < oldCount; i++) {
            settings.remove(KEY_RULE_PREFIX + i);
        }
        // Write new entries
        settings.set(KEY_RULES_COUNT, String.valueOf(rules.size()));
        for (int i = 0; i < rules.size(); i++) {
            settings.set(KEY_RULE_PREFIX + i, rules.get(i).serialize());
        }
    }
}
