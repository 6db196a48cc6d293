/*
 * Edits one setting, the error display limit, which is stored as a string under error.limit.
 * setUserSettings fills the text field with the stored value, or 100 if none is stored. onSave
 * accepts only whole numbers from 1 to 1000, then writes, saves and closes, while onCancel closes
 * without writing.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.config.UserSettings;

import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the Options dialog.
 * Allows the user to set general application options such as the error display limit.
 */
@Slf4j
public class OptionsController {

    public static final String KEY_ERROR_LIMIT = "error.limit";
    public static final int DEFAULT_ERROR_LIMIT = 100;
    /**
     * Upper bound checked in onSave; larger values are rejected, not capped.
     */
    public static final int MAX_ERROR_LIMIT = 1000;

    @FXML private TextField errorLimitField;

    private UserSettings userSettings;

    /**
     * Populates the field with the value persisted in user settings.
     */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;

        // Populate the field from persisted settings (default: DEFAULT_ERROR_LIMIT)
        String current = userSettings.get(KEY_ERROR_LIMIT, String.valueOf(DEFAULT_ERROR_LIMIT));
        // The stored text is shown as-is and only checked when the user saves.
        errorLimitField.setText(current);
    }

    // ── Button handlers ───────────────────────────────────────────────────────

    @FXML
    private void onSave() {
        String text = errorLimitField.getText().trim();
        int limit;
        try {
            // For example, 0 fails the positive check, 1500 fails the maximum, and 12.5 or an
            // empty field reach the NumberFormatException branch; each error keeps the dialog
            // open.
            limit = Integer.parseInt(text);
            if (limit < 1) {
                showError("Limit must be a positive number.");
                return;
            }
            if (limit > MAX_ERROR_LIMIT) {
                showError("Limit cannot exceed "+MAX_ERROR_LIMIT);
                return;
            }
        } catch (NumberFormatException e) {
            showError("Please enter a valid whole number.");
            return;
        }

        // Without settings attached the value is not stored, yet the dialog still closes.
        if (userSettings != null) {
            userSettings.set(KEY_ERROR_LIMIT, String.valueOf(limit));
            userSettings.save();
            log.info("Error display limit saved: {}", limit);
        }

        closeDialog();
    }

    @FXML
    private void onCancel() {
        closeDialog();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private void closeDialog() {
        Stage stage = (Stage) errorLimitField.getScene().getWindow();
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
