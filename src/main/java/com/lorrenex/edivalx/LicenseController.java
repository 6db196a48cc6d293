/*
 * Manages the license dialog, getting a license token either from the clipboard or from a
 * licensing server that looks it up by email. Paste and server activation then take the same steps
 * in the same order: fill the token field, fill the detail fields from the decoded token, apply it
 * to the shared LicenseService, store it under jwt.token, and show status. The server call runs as
 * a Task on a daemon thread while the Activate button stays disabled. Its success and failure
 * handlers then update the dialog on the JavaFX thread. Removing the license empties the stored
 * token and clears the service.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.config.AppProperties;
import com.lorrenex.edivalx.config.LicenseNotActivatedException;
import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.UserSettings;

import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

/**
 * Controller for the License dialog.
 *
 * Sends GET request to: {base URL}/api/keys/{appName}/{email}
 * Expects JSON response containing a "token" field (JWT).
 * Supports pasting a JWT token manually from clipboard.
 */
@Slf4j
public class LicenseController {

    /**
     * Base URL for activation, overridable with the license.api.url system property and read once
     * per controller instance.
     */
    private final String ACTIVATE_API_BASE_URL = System.getProperty("license.api.url", "http://licensing.example");
    /**
     * Application name used as a path segment in the activation URL, read once when the class
     * loads.
     */
    private static final String APP_NAME = AppProperties.getInstance().get("app.name");
    /**
     * Used both as the connect timeout and as the timeout for the whole request.
     */
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    /** Simple pattern to extract "token" value from JSON response */
    private static final Pattern JWT_PATTERN = Pattern.compile("\"token\"\\s*:\\s*\"([^\"]+)\"");

    @FXML private TextField emailField;
    @FXML private TextArea  jwtTokenField;
    @FXML private Button    activateButton;
    @FXML private TextField applicationField;
    @FXML private TextField licenseEmailField;
    @FXML private TextField licenseTypeField;
    @FXML private TextField expiresField;
    @FXML private Label     statusLabel;

    /**
     * Null until setUserSettings runs; saveToken and onRemoveLicense then skip persisting.
     */
    private UserSettings userSettings;

    /**
     * Pre-populates the JWT field and license details from persisted settings.
     */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
        // The settings object is used directly here, so it must be non-null. An empty stored
        // token, as left by onRemoveLicense, leaves the dialog fields blank and the status unset.
        String existing = userSettings.get("jwt.token", "").trim();
        if (!existing.isEmpty()) {
            jwtTokenField.setText(existing);
            populateDetailFields(existing);
            // Validate and show status
            LicenseService.TokenValidationResult result =
                    LicenseService.getInstance().applyToken(existing);
            showStatus(result);
        }
    }

    @FXML
    public void initialize() {
        // Nothing to initialize
    }

    // ── Paste JWT from clipboard ──────────────────────────────────────────────

    @FXML
    private void onPasteToken() {
        try {
            // Throws if the clipboard holds no text; the catch below turns that into a status
            // message.
            String text = (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
            if (text != null && !text.isBlank()) {
                // Strip leading/trailing whitespace and quote characters
                String cleaned = text.replaceAll("^[\\s\"']+|[\\s\"']+$", "");
                // The cleaned text has had surrounding whitespace and quote marks stripped, so a
                // copied "abc" with a trailing newline becomes abc.
                jwtTokenField.setText(cleaned);
                populateDetailFields(cleaned);
                LicenseService.TokenValidationResult result =
                        LicenseService.getInstance().applyToken(cleaned);
                // The token is stored whether or not it validated; the status label reports the
                // outcome.
                saveToken(cleaned);
                showStatus(result);
            }
        } catch (Exception e) {
            log.warn("Failed to paste from clipboard: {}", e.getMessage());
            showStatus("Could not read from clipboard: " + e.getMessage(), true);
        }
    }

    // ── Activate (server call) ───────────────────────────────────────────────

    @FXML
    private void onActivate() {
        String email = emailField.getText();
        // A blank email stops here before the button is disabled, so no reset is needed.
        if (email == null || email.isBlank()) {
            showAlert(Alert.AlertType.ERROR, "Validation Error", "Please enter your email address.");
            return;
        }

        // Kept disabled for the whole request so repeated clicks can't start parallel requests;
        // succeeded and failed both re-enable it.
        activateButton.setDisable(true);
        activateButton.setText("Activating…");

        Task<String> task = new Task<>() {
            @Override
            protected String call() throws Exception {
                String encodedEmail = URLEncoder.encode(email.trim(), StandardCharsets.UTF_8);
                String url = ACTIVATE_API_BASE_URL + "/api/keys/" + APP_NAME + "/" + encodedEmail;

                HttpClient client = HttpClient.newBuilder()
                        .connectTimeout(REQUEST_TIMEOUT)
                        .build();

                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .timeout(REQUEST_TIMEOUT)
                        .GET()
                        .build();

                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

                int status = response.statusCode();
                // A 404 means the server has no key for this email yet and gets its own exception
                // and message; any other non-200 status becomes a generic error.
                if (status == 404) {
                    throw new LicenseNotActivatedException(
                            "License is not activated. It takes up to 24 hours after purchase to "
                            + "activate Pro license. Please try again later.");
                }
                if (status != 200) {
                    throw new RuntimeException("Server returned HTTP " + status);
                }

                // Parse token from JSON response: {"token":"eyJ..."}
                Matcher matcher = JWT_PATTERN.matcher(response.body());
                // Only the first token field is taken; for the body {"token":"abc"} the captured
                // group is abc.
                if (matcher.find()) {
                    return matcher.group(1);
                }

                // A 200 reply without a token field counts as a failure.
                throw new RuntimeException("JWT token not found in server response.");
            }

            @Override
            protected void succeeded() {
                // Runs on the JavaFX thread, so it updates controls directly, repeating the paste
                // path's steps with the server's token.
                String token = getValue();
                jwtTokenField.setText(token);
                populateDetailFields(token);
                LicenseService.TokenValidationResult result =
                        LicenseService.getInstance().applyToken(token);
                saveToken(token);
                showStatus(result);
                resetActivateButton();
                // The success dialog appears only for a valid token; otherwise the status label
                // shows the validation message.
                if (result.valid) {
                    showAlert(Alert.AlertType.INFORMATION, "Success", "License activated successfully.");
                }
            }

            @Override
            protected void failed() {
                resetActivateButton();
                Throwable ex = getException();
                // Exceptions thrown in call reach the user through this alert, including the 404
                // text and the HTTP status text, with a fallback when there is no message.
                String msg = ex != null && ex.getMessage() != null ? ex.getMessage() : "Unknown error occurred.";
                log.error("License activation failed", ex);
                showAlert(Alert.AlertType.ERROR, "Activation Failed", msg);
            }
        };

        Thread t = new Thread(task, "license-activate");
        // A daemon thread does not keep the JVM running if the app exits during a slow request.
        t.setDaemon(true);
        t.start();
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    /**
     * Populate the detail fields (Application, Email, License, Expires)
     * from the JWT token payload.
     */
    private void populateDetailFields(String token) {
        // A token that can't be decoded marks the application field and blanks the rest, so
        // details from an earlier token don't stay on screen.
        Optional<LicenseService.LicenseInfo> opt = LicenseService.getInstance().decodeToken(token);
        if (opt.isPresent()) {
            LicenseService.LicenseInfo info = opt.get();
            applicationField.setText(info.application);
            licenseEmailField.setText(info.email);
            licenseTypeField.setText(info.license);
            expiresField.setText(info.expiresFormatted);
        } else {
            applicationField.setText("(invalid token)");
            licenseEmailField.setText("");
            licenseTypeField.setText("");
            expiresField.setText("");
        }
    }

    private void showStatus(LicenseService.TokenValidationResult result) {
        if (result.valid) {
            showStatus("Pro license is active.", false);
        } else {
            // An invalid result shows the service's own message in the error style.
            showStatus(result.message, true);
        }
    }

    private void showStatus(String message, boolean isError) {
        // A null or empty message clears both text and style, leaving the label blank.
        if (message != null && !message.isEmpty()) {
            if (isError) {
                statusLabel.setText(message);
                statusLabel.setStyle("-fx-text-fill: #d32f2f; -fx-font-size: 11px;");
            } else {
                statusLabel.setText(message);
                statusLabel.setStyle("-fx-text-fill: #2e7d32; -fx-font-size: 11px;");
            }
        } else {
            statusLabel.setText("");
            statusLabel.setStyle("");
        }
    }

    private void saveToken(String token) {
        // Skipped when no settings are attached; otherwise the token is written and saved at once.
        if (userSettings != null) {
            userSettings.set("jwt.token", token);
            userSettings.save();
        }
    }

    private void resetActivateButton() {
        activateButton.setDisable(false);
        activateButton.setText("Activate");
    }

    @FXML
    private void onRemoveLicense() {
        Alert confirm = new Alert(Alert.AlertType.CONFIRMATION);
        confirm.setTitle("Remove License");
        confirm.setHeaderText(null);
        confirm.setContentText("Are you sure you want to remove the license? The application will revert to Basic mode.");
        // Runs only when the user confirms with OK; Cancel or closing the alert changes nothing.
        confirm.showAndWait().filter(response -> response == ButtonType.OK).ifPresent(response -> {
            if (userSettings != null) {
                // The key is set to empty rather than removed; setUserSettings treats an empty
                // token as none.
                userSettings.set("jwt.token", "");
                userSettings.save();
            }
            // The service is cleared even without settings attached, so the running session drops
            // the applied token.
            LicenseService.getInstance().clear();
            jwtTokenField.setText("");
            emailField.setText("");
            applicationField.setText("");
            licenseEmailField.setText("");
            licenseTypeField.setText("");
            expiresField.setText("");
            showStatus("License removed. Running in Basic mode.", false);
            log.info("License removed by user");
        });
    }

    @FXML
    private void onClose() {
        Stage stage = (Stage) jwtTokenField.getScene().getWindow();
        stage.close();
    }

    private void showAlert(Alert.AlertType type, String title, String message) {
        Alert alert = new Alert(type);
        alert.setTitle(title);
        alert.setHeaderText(null);
        alert.setContentText(message);
        alert.showAndWait();
    }
}
