package com.lorrenex.edivalx;

import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.model.CustomValidationRule;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Controller for the Custom Segment Rules management dialog.
 *
 * <p>Presents a table of {@link CustomValidationRule} entries and provides buttons
 * to add or delete rules. Changes are written back to {@link UserSettings} on Save.
 *
 * <p>Rules are persisted using the following {@link UserSettings} keys:
 * <ul>
 *   <li>{@value #KEY_RULES_COUNT} – number of saved rules</li>
 *   <li>{@code custom.rule.N} – serialized form of rule at index N</li>
 * </ul>
 */
public class CustomRulesController {

    private static final Logger log = LoggerFactory.getLogger(CustomRulesController.class);

    /** {@link UserSettings} key storing the number of saved rules. */
    public static final String KEY_RULES_COUNT = "custom.rules.count";
    /** {@link UserSettings} key prefix for each serialized rule entry. */
    public static final String KEY_RULE_PREFIX = "custom.rule.";

    // Rule-type display constants
    private static final String RT_OR        = "OR — Allowed values list";
    /**
     * These display strings are both the combo items and the keys that displayToRuleType matches
     * with equals, so renaming one changes how its type is resolved.
     */
    private static final String RT_FORMAT    = "FORMAT — RegExp pattern";
    private static final String RT_MANDATORY = "MANDATORY — Must be present";

    @FXML private Label proNoticeLabel;
    @FXML private TableView<CustomValidationRule> rulesTable;
    @FXML private TableColumn<CustomValidationRule, String> txCol;
    @FXML private TableColumn<CustomValidationRule, String> segmCol;
    @FXML private TableColumn<CustomValidationRule, String> elemCol;
    @FXML private TableColumn<CustomValidationRule, String> ruleTypeCol;
    @FXML private TableColumn<CustomValidationRule, String> ruleValueCol;
    @FXML private TableColumn<CustomValidationRule, String> displayCol;
    @FXML private Button deleteRuleButton;

    // Inline add-form
    @FXML private TextField txField;
    @FXML private TextField segmField;
    @FXML private ComboBox<String> elemCombo;
    @FXML private ComboBox<String> ruleTypeCombo;
    @FXML private Label ruleValueLabel;
    @FXML private TextField ruleValueField;
    @FXML private Label ruleValueHintLabel;

    /** Editable observable list backing the table. */
    private final ObservableList<CustomValidationRule> rules = FXCollections.observableArrayList();

    private UserSettings userSettings;

    // -------------------------------------------------------------------------
    // Initialisation
    // -------------------------------------------------------------------------

    @FXML
    public void initialize() {
        txCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getTransactionNum()));
        segmCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getSegmentName()));
        elemCol.setCellValueFactory(c -> new SimpleStringProperty(
                String.valueOf(c.getValue().getElementIndex())));
        ruleTypeCol.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().getRuleTypeDisplay()));
        ruleValueCol.setCellValueFactory(c -> {
            CustomValidationRule r = c.getValue();
            // MANDATORY rules store an empty value, so the table shows a dash instead of a blank
            // cell.
            if (r.getRuleType() == CustomValidationRule.RuleType.MANDATORY) {
                return new SimpleStringProperty("—");
            }
            return new SimpleStringProperty(r.getRuleValue());
        });
        displayCol.setCellValueFactory(c -> new SimpleStringProperty(
                c.getValue().toDisplayString()));

        rulesTable.setItems(rules);
        rulesTable.setPlaceholder(new Label("No custom rules configured."));

        // Delete button is disabled until a row is selected
        deleteRuleButton.setDisable(true);
        rulesTable.getSelectionModel().selectedItemProperty()
                .addListener((obs, old, sel) -> deleteRuleButton.setDisable(sel == null));

        // Populate element index combo (1–25)
        ObservableList<String> elemOptions = FXCollections.observableArrayList();
        // The element combo offers only indexes 1 to 25, so the add form cannot produce an index
        // outside that range.
        for (int i = 1; i <= 25; i++) {
            elemOptions.add(String.valueOf(i));
        }
        elemCombo.setItems(elemOptions);
        elemCombo.setValue("1");

        // Populate rule-type combo
        ruleTypeCombo.setItems(FXCollections.observableArrayList(RT_OR, RT_FORMAT, RT_MANDATORY));
        ruleTypeCombo.setValue(RT_OR);
        // The listener is attached after the first setValue, so the initial controls are set by
        // this direct call.
        updateRuleValueControls(RT_OR);

        // Enable/disable the rule-value field when rule type changes
        ruleTypeCombo.valueProperty().addListener((obs, old, val) -> updateRuleValueControls(val));

        updateProNotice();
    }

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Loads existing rules from the given {@link UserSettings} into the table.
     *
     * @param settings user settings instance (may be {@code null})
     */
    public void setUserSettings(UserSettings settings) {
        this.userSettings = settings;
        // Setting the whole list at once replaces whatever rules were shown before.
        rules.setAll(loadRules(settings));
        // The notice is refreshed again here because the license state may have changed since
        // initialize ran.
        updateProNotice();
    }

    // -------------------------------------------------------------------------
    // Event handlers
    // -------------------------------------------------------------------------

    /** Adds the inline form rule to the table, or shows an error for invalid input. */
    @FXML
    private void onAddRule() {
        String tx       = txField.getText().trim();
        // The segment name is upper-cased before the four-character limit is checked.
        String segm     = segmField.getText().trim().toUpperCase();
        String elemVal  = elemCombo.getValue();
        String rtVal    = ruleTypeCombo.getValue();
        String ruleValue = ruleValueField.getText().trim();

        if (tx.isEmpty()) {
            showError("Transaction number is required.\nEnter a number (e.g. 837) or * for any transaction.");
            return;
        }
        if (segm.isEmpty()) {
            showError("Segment name is required (e.g. NM1).");
            return;
        }
        if (segm.length() > 4) {
            showError("Segment name must be at most 4 characters.");
            return;
        }
        int elemIndex;
        try {
            // The combo only holds numbers, but a null value makes parseInt throw
            // NumberFormatException, which is caught here.
            elemIndex = Integer.parseInt(elemVal);
        } catch (NumberFormatException e) {
            showError("Invalid element selection.");
            return;
        }

        // An unrecognised or null display string falls back to OR, so the switch below always gets
        // a type.
        CustomValidationRule.RuleType ruleType = displayToRuleType(rtVal);

        // Validate rule value based on rule type
        switch (ruleType) {
            case OR:
                if (ruleValue.isEmpty()) {
                    showError("Allowed values are required for OR rule.\nEnter comma-separated values, e.g. 82,PR,85.");
                    return;
                }
                break;
            case FORMAT:
                if (ruleValue.isEmpty()) {
                    showError("A RegExp pattern is required for FORMAT rule.");
                    return;
                }
                try {
                    // The pattern is compiled here only to reject bad syntax when the rule is
                    // added; the compiled result is discarded.
                    Pattern.compile(ruleValue);
                } catch (PatternSyntaxException e) {
                    showError("Invalid regular expression:\n" + e.getMessage());
                    return;
                }
                break;
            case MANDATORY:
                // No rule value needed – element just must be non-empty
                ruleValue = "";
                break;
        }

        // Rules keep their insertion order, with no sorting or duplicate check, and that order
        // becomes the saved index order.
        rules.add(new CustomValidationRule(tx, segm, elemIndex, ruleType, ruleValue));

        // Reset form
        txField.clear();
        segmField.clear();
        elemCombo.setValue("1");
        // Setting the type back to OR fires the listener, which re-enables the value field if
        // MANDATORY had disabled it.
        ruleTypeCombo.setValue(RT_OR);
        ruleValueField.clear();
        txField.requestFocus();
    }

    /** Deletes the selected rule from the table. */
    @FXML
    private void onDeleteRule() {
        CustomValidationRule selected = rulesTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            rules.remove(selected);
        }
    }

    /** Persists all current rules to {@link UserSettings} and closes the dialog. */
    @FXML
    private void onSave() {
        // Without settings, Save acts like Close and the edits are discarded.
        if (userSettings != null) {
            saveRules(userSettings, new ArrayList<>(rules));
            userSettings.save();
            log.info("Saved {} custom rule(s)", rules.size());
        }
        closeDialog();
    }

    /** Closes the dialog without saving. */
    @FXML
    private void onClose() {
        closeDialog();
    }

    // -------------------------------------------------------------------------
    // Helpers
    // -------------------------------------------------------------------------

    private void updateProNotice() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        proNoticeLabel.setVisible(!isPro);
        proNoticeLabel.setManaged(!isPro);
    }

    /** Enables/disables and labels the rule-value field based on the selected rule type. */
    private void updateRuleValueControls(String rtDisplay) {
        // The listener can pass null when the combo value is cleared, so null is ignored.
        if (rtDisplay == null) return;
        CustomValidationRule.RuleType type = displayToRuleType(rtDisplay);
        switch (type) {
            case OR:
                ruleValueLabel.setText("Allowed values (comma-separated)");
                ruleValueField.setPromptText("e.g. 82,PR,85");
                ruleValueField.setDisable(false);
                ruleValueHintLabel.setText("Tip: separate values with comma — element must match one of them.");
                // The field was just enabled, so this check is always false and nothing is
                // cleared.
                if (ruleValueField.isDisabled()) ruleValueField.clear();
                break;
            case FORMAT:
                ruleValueLabel.setText("RegExp pattern");
                ruleValueField.setPromptText("e.g. \\d{2} or [A-Z]{2}");
                ruleValueField.setDisable(false);
                ruleValueHintLabel.setText("Tip: standard Java regular expression applied to the element value.");
                if (ruleValueField.isDisabled()) ruleValueField.clear();
                break;
            case MANDATORY:
                ruleValueLabel.setText("Rule value (N/A)");
                ruleValueField.setDisable(true);
                ruleValueField.clear();
                ruleValueHintLabel.setText("Element must be present and non-empty.");
                break;
        }
    }

    /** Maps a display string from the rule-type combo to a {@link CustomValidationRule.RuleType}. */
    private CustomValidationRule.RuleType displayToRuleType(String display) {
        if (RT_FORMAT.equals(display)) {
            return CustomValidationRule.RuleType.FORMAT;
        }
        if (RT_MANDATORY.equals(display)) {
            return CustomValidationRule.RuleType.MANDATORY;
        }
        return CustomValidationRule.RuleType.OR;
    }

    private void closeDialog() {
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

    // -------------------------------------------------------------------------
    // Static persistence helpers
    // -------------------------------------------------------------------------

    /**
     * Loads all saved rules from the given {@link UserSettings}.
     *
     * @param settings user settings; may be {@code null} (returns empty list)
     * @return mutable list of loaded rules (never {@code null})
     */
    public static List<CustomValidationRule> loadRules(UserSettings settings) {
        List<CustomValidationRule> result = new ArrayList<>();
        if (settings == null) {
            return result;
        }
        int count;
        try {
            // A missing count reads as "0", and a malformed one also becomes 0, so no rules load
            // instead of an exception being thrown.
            count = Integer.parseInt(settings.get(KEY_RULES_COUNT, "0"));
        } catch (NumberFormatException e) {
            count = 0;
        }
        for (int i = 0; i < count; i++) {
            // A missing entry reads as an empty string; entries that deserialize to null are
            // skipped, so the result can be shorter than the count.
            String raw = settings.get(KEY_RULE_PREFIX + i, "");
            CustomValidationRule rule = CustomValidationRule.deserialize(raw);
            // Indexes are not kept. If entry 1 of 3 is dropped, the next save writes the remaining
            // rules as entries 0 and 1.
            if (rule != null) {
                result.add(rule);
            }
        }
        return result;
    }

    /**
     * Replaces all saved rules in the given {@link UserSettings} with {@code rules}.
     * Call {@link UserSettings#save()} afterwards to persist.
     *
     * @param settings user settings; may be {@code null} (no-op)
     * @param rules list of rules to persist
     */
    public static void saveRules(UserSettings settings, List<CustomValidationRule> rules) {
        if (settings == null) {
            return;
        }
        // Remove stale entries from any previous save
        int oldCount;
        try {
            oldCount = Integer.parseInt(settings.get(KEY_RULES_COUNT, "0"));
        } catch (NumberFormatException e) {
            oldCount = 0;
        }
        for (int i = 0; i < oldCount; i++) {
            settings.remove(KEY_RULE_PREFIX + i);
        }
        // Write new entries
        settings.set(KEY_RULES_COUNT, String.valueOf(rules.size()));
        for (int i = 0; i < rules.size(); i++) {
            // Entries are written at 0 to size minus 1, matching the range loadRules reads.
            settings.set(KEY_RULE_PREFIX + i, rules.get(i).serialize());
        }
    }
}
