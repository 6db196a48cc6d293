/*
 * Drives the main window of a JavaFX EDI validator. A file picked by browsing, dropping or typing
 * goes to runValidation, which clears the view and starts a daemon Task that collects raw
 * segments, validates them with a fresh Validation and reports through Notifier callbacks that
 * return to the FX thread via Platform.runLater. Each finished run is cached by file name in
 * fileResultCache, and selecting that name in the file list replays it through restoreFileResult
 * into allErrors, allSegments and the summary labels. Selecting an error row fills the detail
 * panel and a window of nearby segments, and the filtered rows can be exported as CSV or PDF.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.ack.AckProducer;
import com.lorrenex.edivalx.ack.AckSettings;
import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.RecentFilesConfig;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.ediparser.EDIParser;
import com.lorrenex.edivalx.model.CustomValidationRule;
import com.lorrenex.edivalx.model.DisableRule;
import com.lorrenex.edivalx.model.ValidationErrorItem;
import com.lorrenex.edivalx.validation.Notifier;
import com.lorrenex.edivalx.validation.ReportItem;
import com.lorrenex.edivalx.validation.Validation;
import com.lorrenex.edivalx.validation.ValidationStats;

import java.io.BufferedWriter;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainController {

    // ───────── FX fields ─────────────────────────────────────────────────────
    @FXML private ComboBox<String> filePathCombo;
    @FXML private Button browseButton;
    @FXML private Button clearButton;
    /**
     * Both ACK toggles are null-checked wherever they are read, so a layout without them never
     * produces acknowledgements. updateAckButtonStates disables and deselects them unless the
     * licence is Pro.
     */
    @FXML private ToggleButton toggle997Button;
    @FXML private ToggleButton toggle999Button;
    /**
     * A plain Button, not a toggle: onToggleUnique keeps the ON/OFF state in uniqueMode and
     * mirrors it in this button's text.
     */
    @FXML private Button toggleUniqueButton;
    @FXML private Button exportButton;
    @FXML private Label versionLabel;

    // Menus
    @FXML private MenuItem menuBrowse;
    @FXML private MenuItem menuExportCsv;
    @FXML private MenuItem menuExportPdf;
    @FXML private MenuItem menuRevalidate;
    @FXML private MenuItem menuImportSettings;
    @FXML private MenuItem menuExportSettings;
    @FXML private MenuItem menuExit;
    @FXML private MenuItem onShowAcknowledgements;
    @FXML private MenuItem onShowDisableRules;
    @FXML private MenuItem onShowCustomRules;

    // Summary
    @FXML private Label statusLabel;
    /**
     * The skipped and custom count labels start hidden and unmanaged, so they take no layout
     * space. restoreFileResult shows each one only when its count is above zero.
     */
    @FXML private Label errorCountLabel;
    @FXML private Label skippedCountLabel;
    @FXML private Label customErrorsCountLabel;
    /**
     * Set to -1 (indeterminate) when a run starts, to a fraction of the segment count during
     * progress callbacks, and back to 0 when the task succeeds or fails.
     */
    @FXML private ProgressBar progressBar;
    /**
     * Items are bare file names without directories, and each name is also the key into
     * fileResultCache. Both the list cells and the selection listener look results up by that
     * name.
     */
    @FXML private ListView<String> fileListView;
    @FXML private Label segmentCountLabel;
    @FXML private Label totalErrorsLabel;

    // Error table
    @FXML private TableView<ValidationErrorItem> errorTable;
    /**
     * The two numeric columns read the item's property accessors directly, while the string
     * columns are wired by property name in setupErrorTable.
     */
    @FXML private TableColumn<ValidationErrorItem, Number> errSeqCol;
    @FXML private TableColumn<ValidationErrorItem, Number> errIndexCol;
    @FXML private TableColumn<ValidationErrorItem, String> errSegmIdCol;
    @FXML private TableColumn<ValidationErrorItem, String> errCodeCol;
    @FXML private TableColumn<ValidationErrorItem, String> errCodeDescCol;
    @FXML private TableColumn<ValidationErrorItem, String> errMsgCol;
    @FXML private TableColumn<ValidationErrorItem, String> errValueCol;
    @FXML private TableColumn<ValidationErrorItem, String> errPathCol;
    @FXML private TextField errorFilterField;

    // Context + detail
    @FXML private TextArea ediContextArea;
    /**
     * Emptied by clearDetail together with ediContextArea whenever the detail panel is reset.
     */
    @FXML private Label contextSegmLabel;
    @FXML private VBox detailPanel;
    @FXML private Label detailSegmId;
    @FXML private Label detailSegmIndex;
    @FXML private Label detailErrCode;
    @FXML private Label detailCategory;
    @FXML private TextArea detailMessage;
    @FXML private Label detailValue;
    @FXML private TextArea detailSegmText;
    @FXML private Label detailPath;
    @FXML private Label detailIsa;
    @FXML private Label detailGs;
    @FXML private Label detailSt;

    // ───────── State ─────────────────────────────────────────────────────────
    private final ObservableList<ValidationErrorItem> allErrors = FXCollections.observableArrayList();
    /**
     * Wraps allErrors and serves as the table's item list. It is created in setupErrorTable, so it
     * stays null until initialize runs, which is why both exports check it. Its predicate survives
     * file switches, so a typed filter also applies to the next file shown.
     */
    private FilteredList<ValidationErrorItem> filteredErrors;
    private final ObservableList<String> fileItems = FXCollections.observableArrayList();

    /**
     * Only onToggleUnique touches this instance. Each validation run builds its own Validation
     * inside the task and copies uniqueMode into it.
     */
    private Validation validation = new Validation();
    /**
     * Read by the worker thread when a task sets up its Validation, after the segment pass. A
     * toggle therefore affects every run that reaches that point afterwards.
     */
    private boolean uniqueMode = false;
    /**
     * Set while the code itself rewrites the combo's items or value. Those changes can fire the
     * combo's onAction, and this guard makes that handler return instead of starting another
     * validation.
     */
    private boolean updatingCombo = false;
    /**
     * Raw segments of the file currently shown. restoreFileResult refills this list from the
     * cache, and showEdiContext and the PDF export read it. The worker thread keeps a list of its
     * own and never writes this one.
     */
    private List<String> allSegments = new ArrayList<>();
    /**
     * Keyed by bare file name, so revalidating a file replaces its entry. Every put, get and
     * remove runs on the FX thread, because the worker's writes go through Platform.runLater.
     */
    private final Map<String, FileResult> fileResultCache = new LinkedHashMap<>();

    private final RecentFilesConfig recentFilesConfig = new RecentFilesConfig();
    /**
     * In-memory copy of the recent paths. After each change it is replaced by a fresh load from
     * recentFilesConfig, so the combo shows exactly what was saved.
     */
    private List<String> recentFiles = new ArrayList<>();

    /** Shared user settings. */
    private UserSettings userSettings;

    /** Number of context lines to show above/below the failing segment. */
    private static final int CONTEXT_LINES = 4;

    /**
     * Stored as a shared reference. The dialog openers, runValidation's ACK snapshot,
     * getErrorLimit and settings import/export each check it for null; the two rule loaders pass
     * it on as it is.
     */
    public void setUserSettings(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Init
    // ═════════════════════════════════════════════════════════════════════════

    @FXML
    public void initialize() {
        // setupErrorTable runs first because it creates filteredErrors, which the filter listener
        // and both exports use.
        setupErrorTable();
        setupFileList();
        setupFilter();
        setupDragDrop();
        setupErrorTableSelection();
        setupFilePathCombo();
        // Fills the path dropdown from the saved recent list, then disables the ACK toggles when
        // the licence is not Pro.
        loadRecentFiles();
        updateAckButtonStates();

        // "Shortcut" is JavaFX's platform modifier: Ctrl or Cmd depending on the operating system.
        menuBrowse.setAccelerator(KeyCombination.keyCombination("Shortcut+O"));
        menuRevalidate.setAccelerator(KeyCombination.keyCombination("Shortcut+R"));
        menuExportPdf.setAccelerator(KeyCombination.keyCombination("Shortcut+P"));
        menuExit.setAccelerator(KeyCombination.keyCombination("Shortcut+Q"));
        onShowDisableRules.setAccelerator(KeyCombination.keyCombination("Shortcut+D"));
        onShowAcknowledgements.setAccelerator(KeyCombination.keyCombination("Shortcut+K"));
        onShowCustomRules.setAccelerator(KeyCombination.keyCombination("Shortcut+U"));

        skippedCountLabel.setVisible(false);
        skippedCountLabel.setManaged(false);
        customErrorsCountLabel.setVisible(false);
        customErrorsCountLabel.setManaged(false);

        // Runs last, so a near-expiry warning is the first status text; the next setStatus call
        // replaces it.
        checkLicenseExpirySoon();
    }

    /**
     * PropertyValueFactory finds segmIdProperty() or the getSegmId() getter by reflection at run
     * time. Renaming those members in ValidationErrorItem breaks a column without any compile
     * error.
     */
    private void setupErrorTable() {
        errSeqCol.setCellValueFactory(c -> c.getValue().seqProperty());
        errIndexCol.setCellValueFactory(c -> c.getValue().segmIndexProperty());
        errSegmIdCol.setCellValueFactory(new PropertyValueFactory<>("segmId"));
        errCodeCol.setCellValueFactory(new PropertyValueFactory<>("errCode"));
        errCodeDescCol.setCellValueFactory(new PropertyValueFactory<>("errCodeDesc"));
        errMsgCol.setCellValueFactory(new PropertyValueFactory<>("message"));
        errValueCol.setCellValueFactory(new PropertyValueFactory<>("value"));
        errPathCol.setCellValueFactory(new PropertyValueFactory<>("path"));

        // Rows carry no colour style
        errorTable.setRowFactory(tv -> new TableRow<>() {
            // Table rows are recycled between items, so clearing the style on every update keeps a
            // style from carrying over onto a reused row.
            @Override
            protected void updateItem(ValidationErrorItem item, boolean empty) {
                super.updateItem(item, empty);
                setStyle("");
            }
        });

        // Message column — word-wrap
        errMsgCol.setCellFactory(col -> new TableCell<ValidationErrorItem, String>() {
            // The label is the cell's only graphic and wraps to the column width. An empty or null
            // cell sets empty text, so a recycled cell shows no stale message.
            private final Label label = new Label();
            {
                label.setWrapText(true);
                label.setMaxWidth(Double.MAX_VALUE);
                setGraphic(label);
            }
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                label.setText(empty || item == null ? "" : item);
            }
        });

        // The first predicate accepts every item, so the table shows all errors until the filter
        // field changes.
        filteredErrors = new FilteredList<>(allErrors, p -> true);
        errorTable.setItems(filteredErrors);
        // The placeholder shows whenever the filtered list is empty. That also happens before any
        // file is loaded and when the filter matches nothing.
        errorTable.setPlaceholder(new Label("No errors found — file is valid."));
    }

    private void setupFileList() {
        fileListView.setItems(fileItems);
        // Custom cell: file name + colour badge (count / ✓)
        fileListView.setCellFactory(lv -> new ListCell<>() {
            // A new row HBox is built on every update, so the badge always reflects
            // fileResultCache at the moment the cell redraws. fileListView.refresh() after each
            // cache put triggers that redraw.
            @Override
            protected void updateItem(String fileName, boolean empty) {
                super.updateItem(fileName, empty);
                if (empty || fileName == null) {
                    setText(null);
                    setGraphic(null);
                    return;
                }

                Label nameLabel = new Label(fileName);
                nameLabel.setStyle("-fx-font-size: 11px;");

                HBox row = new HBox(6);
                row.setAlignment(Pos.CENTER_LEFT);
                row.setMaxWidth(Double.MAX_VALUE);

                // Files without a cached result, such as one still validating, show the name alone
                // with no badge. A count of 0 shows a green tick and any other count shows a red
                // number; a file that failed shows a red "!".
                FileResult result = fileResultCache.get(fileName);
                // The count is errors.size(), the rows kept after the error limit, not the full
                // total: with a limit of 500 and 1200 errors the badge reads 500. A critical error
                // leaves the list empty, so clean is false and "!" is shown rather than 0.
                if (result != null) {
                    int count = result.errors.size();
                    boolean clean = count == 0 && result.criticalError == null;

                    // Spacer pushes badge to the right
                    Region spacer = new Region();
                    HBox.setHgrow(spacer, Priority.ALWAYS);

                    Label badge = new Label(clean ? "✓" : result.criticalError != null ? "!" : String.valueOf(count));
                    badge.setStyle(clean
                            ? "-fx-background-color: #4caf50; -fx-text-fill: white;"
                            + " -fx-font-size: 10px; -fx-font-weight: bold;"
                            + " -fx-padding: 1 5 1 5; -fx-background-radius: 8;"
                            : "-fx-background-color: #e53935; -fx-text-fill: white;"
                            + " -fx-font-size: 10px; -fx-font-weight: bold;"
                            + " -fx-padding: 1 5 1 5; -fx-background-radius: 8;");

                    row.getChildren().addAll(nameLabel, spacer, badge);
                } else {
                    row.getChildren().add(nameLabel);
                }

                setText(null);
                setGraphic(row);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
        });

        // Click file → show its cached errors and segments
        fileListView.getSelectionModel().selectedItemProperty()
                .addListener((obs, oldVal, newVal) -> {
                    // Picking a name with a cached result replays it. A name without one, such as
                    // a file still validating, leaves the view as it is. Re-selecting the already
                    // selected name fires nothing, so the notifier restores that case itself.
                    if (newVal != null) {
                        FileResult result = fileResultCache.get(newVal);
                        if (result != null) restoreFileResult(newVal, result);
                    }
                });
    }

    /**
     * Each keystroke installs a new predicate. The text is lower-cased and trimmed once, then
     * matched as a substring of the lower-cased segment ID. For example, "n1" matches N1 and N104
     * but not NM1, and a blank entry shows every row.
     */
    private void setupFilter() {
        errorFilterField.textProperty().addListener((obs, oldVal, newVal) -> {
            String lower = newVal == null ? "" : newVal.toLowerCase().trim();
            filteredErrors.setPredicate(item -> {
                if (lower.isEmpty()) return true;
                return item.getSegmId().toLowerCase().contains(lower);
            });
        });
    }

    private void setupDragDrop() {
        filePathCombo.setOnDragOver(e -> {
            // Copy is accepted only when the dragboard carries files, so other drags are not
            // droppable here.
            if (e.getDragboard().hasFiles()) e.acceptTransferModes(TransferMode.COPY);
            e.consume();
        });
        filePathCombo.setOnDragDropped(e -> {
            var db = e.getDragboard();
            // Only the first dropped file is used, and directories and missing paths are ignored.
            // The drop is still marked complete in either case.
            if (db.hasFiles() && !db.getFiles().isEmpty()) {
                String path = db.getFiles().get(0).getAbsolutePath();
                File f = new File(path);
                if (f.exists() && f.isFile()) {
                    addToRecent(path);
                    runValidation(f);
                }
            }
            e.setDropCompleted(true);
            e.consume();
        });
    }

    private void setupFilePathCombo() {
        // Fires when user presses Enter or picks an item from the dropdown list;
        // ignored while the updatingCombo guard is set.
        filePathCombo.setOnAction(e -> {
            // Values typed or picked are trimmed before the file check. Blank input does nothing,
            // and a path that is not an existing regular file is ignored without a status message.
            if (updatingCombo) return;
            String selected = filePathCombo.getValue();
            if (selected == null || selected.isBlank()) return;
            File f = new File(selected.trim());
            if (f.exists() && f.isFile()) {
                String path = selected.trim();
                // addToRecent rewrites this combo's items and value, so it is posted with runLater
                // and runs after the current action event has been handled. Validation of the same
                // file starts at once.
                Platform.runLater(() -> addToRecent(path));
                runValidation(f);
            }
        });
    }

    private void loadRecentFiles() {
        // Replaces the combo's items with whatever the config returns.
        recentFiles = recentFilesConfig.load();
        filePathCombo.getItems().setAll(recentFiles);
    }

    /**
     * The path is saved first and the list then reloaded, so the dropdown follows whatever order
     * and length RecentFilesConfig keeps. The finally block resets the guard even if updating the
     * combo throws.
     */
    private void addToRecent(String absolutePath) {
        recentFilesConfig.addFile(absolutePath, recentFiles);
        recentFiles = recentFilesConfig.load();  // reload in-memory list
        updatingCombo = true;
        try {
            filePathCombo.getItems().setAll(recentFiles);
            filePathCombo.setValue(absolutePath);
        } finally {
            updatingCombo = false;
        }
    }

    private void setupErrorTableSelection() {
        // A null selection, as happens when allErrors.setAll replaces the rows, is ignored. The
        // panel then stays as clearDetail left it.
        errorTable.getSelectionModel().selectedItemProperty().addListener((obs, oldItem, newItem) -> {
            if (newItem != null) {
                showErrorDetail(newItem);
                showEdiContext(newItem.getSegmIndex());
            }
        });
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Actions
    // ═════════════════════════════════════════════════════════════════════════

    @FXML
    private void onBrowse() {
        // showOpenDialog blocks until the user chooses or cancels, and it returns null on cancel,
        // in which case nothing changes.
        FileChooser fc = new FileChooser();
        fc.setTitle("Select EDI File");
        fc.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("EDI Files", "*.edi", "*.txt", "*.x12", "*.dat"),
                new FileChooser.ExtensionFilter("All Files", "*.*")
        );
        File f = fc.showOpenDialog(filePathCombo.getScene().getWindow());
        if (f != null) {
            String path = f.getAbsolutePath();
            addToRecent(path);  // updates filePathCombo
            runValidation(f);
        }
    }

    /**
     * An empty box gives a neutral prompt, while a missing file is shown as an error. The trimmed
     * path is the one that is checked and validated.
     */
    @FXML
    private void onValidate() {
        String path = filePathCombo.getValue();
        if (path == null || path.isBlank()) {
            setStatus("Please select an EDI file first.", false);
            return;
        }
        path = path.trim();
        File f = new File(path);
        if (!f.exists() || !f.isFile()) {
            setStatus("File not found: " + path, true);
            return;
        }
        runValidation(f);
    }

    /**
     * Reruns validation for the dropdown's value. runValidation drops the file's old cached result
     * first, so the new run replaces it.
     */
    @FXML
    private void onRevalidate() {
        String path = filePathCombo.getValue();
        if (path == null || path.isBlank()) {
            setStatus("No file selected in dropdown.", false);
            return;
        }
        runValidation(new File(path));
    }

    /**
     * Resets the view, the per-file cache and the file list. It also erases the saved recent
     * files, not just the dropdown.
     */
    @FXML
    private void onClear() {
        allErrors.clear();
        allSegments.clear();
        ediContextArea.clear();
        clearDetail();
        fileItems.clear();
        fileResultCache.clear();

        segmentCountLabel.setText("—");
        totalErrorsLabel.setText("—");
        errorCountLabel.setText("");
        skippedCountLabel.setText("");
        skippedCountLabel.setVisible(false);
        skippedCountLabel.setManaged(false);
        customErrorsCountLabel.setText("");
        customErrorsCountLabel.setVisible(false);
        customErrorsCountLabel.setManaged(false);
        contextSegmLabel.setText("");
        progressBar.setProgress(0);

        // Clear recent files list as well
        recentFiles.clear();
        // Saving the emptied list makes the clearing persist. The combo is then emptied under the
        // updatingCombo guard, so no validation is triggered.
        recentFilesConfig.save(recentFiles);
        updatingCombo = true;
        try {
            filePathCombo.getItems().clear();
            filePathCombo.setValue(null);
        } finally {
            updatingCombo = false;
        }

        setStatus("Ready.", false);
    }

    /**
     * Runs use uniqueMode, which each task copies into its fresh Validation; the call on the
     * controller's own instance does not reach them.
     */
    @FXML
    private void onToggleUnique() {
        uniqueMode = !uniqueMode;
        toggleUniqueButton.setText("Unique: " + (uniqueMode ? "ON" : "OFF"));
        validation.setUnique(uniqueMode);
    }

    /**
     * Platform.exit ends the JavaFX runtime. The validation thread is a daemon, so an unfinished
     * run does not keep the JVM alive.
     */
    @FXML
    private void onExit() {
        Platform.exit();
    }

    /**
     * Same pattern as the other dialog openers. It loads the FXML beside this class, hands the
     * shared settings to its controller and shows an application-modal stage owned by the main
     * window. show() returns at once, so nothing here runs after the dialog closes. Without
     * settings the dialog still opens, and only a warning is logged.
     */
    @FXML
    private void onShowAcknowledgements() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AcknowledgementView.fxml"));
            Parent root = loader.load();
            AcknowledgementController controller = loader.getController();
            if (userSettings != null) {
                controller.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Acknowledgements dialog: MainController has no UserSettings.");
            }
            Stage stage = new Stage();
            stage.setTitle("Acknowledgement Settings");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(filePathCombo.getScene().getWindow());
            stage.setResizable(true);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception ex) {
            // Any exception, including a missing FXML resource or a failing controller, is logged
            // and turned into a red status line instead of reaching the FX event handler.
            log.error("Failed to load Acknowledgements dialog", ex);
            setStatus("Error loading acknowledgement dialog.", true);
        }
    }

    /**
     * Same pattern as the acknowledgement dialog, but the stage cannot be resized.
     */
    @FXML
    private void onShowOptions() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("OptionsView.fxml"));
            Parent root = loader.load();
            OptionsController optionsController = loader.getController();
            if (userSettings != null) {
                optionsController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Options dialog: MainController has no UserSettings.");
            }
            Stage stage = new Stage();
            stage.setTitle("Options");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(filePathCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception ex) {
            log.error("Failed to load Options dialog", ex);
            setStatus("Error loading options dialog.", true);
        }
    }

    /**
     * Same pattern. Rules saved in this dialog reach validation on the next run, because each task
     * loads the rules when it starts.
     */
    @FXML
    private void onShowCustomRules() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("CustomRulesView.fxml"));
            Parent root = loader.load();
            CustomRulesController controller = loader.getController();
            if (userSettings != null) {
                controller.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Custom Rules dialog: MainController has no UserSettings.");
            }
            Stage stage = new Stage();
            stage.setTitle("Custom Validation Rules");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(filePathCombo.getScene().getWindow());
            stage.setResizable(true);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception ex) {
            log.error("Failed to load Custom Rules dialog", ex);
            setStatus("Error loading custom rules dialog.", true);
        }
    }

    /**
     * Same pattern. Disable rules are also reloaded by every new validation task, so edits here
     * apply to the next run.
     */
    @FXML
    private void onShowDisableRules() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("DisableRulesView.fxml"));
            Parent root = loader.load();
            DisableRulesController controller = loader.getController();
            if (userSettings != null) {
                controller.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show Disable Rules dialog: MainController has no UserSettings.");
            }
            Stage stage = new Stage();
            stage.setTitle("Validation Disable Rules");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(filePathCombo.getScene().getWindow());
            stage.setResizable(true);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception ex) {
            log.error("Failed to load Disable Rules dialog", ex);
            setStatus("Error loading disable rules dialog.", true);
        }
    }

    @FXML
    private void onShowLicense() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("LicenseView.fxml"));
            Parent root = loader.load();
            LicenseController licenseController = loader.getController();
            if (userSettings != null) {
                licenseController.setUserSettings(userSettings);
            } else {
                log.warn("Cannot show License dialog: MainController has no UserSettings.");
            }
            Stage stage = new Stage();
            stage.setTitle("Your License");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(filePathCombo.getScene().getWindow());
            stage.setScene(new Scene(root));
            // Closing the licence dialog re-reads the licence, updating the window title and the
            // ACK toggles, so a licence changed there takes effect without a restart.
            stage.setOnHidden(event -> updateWindowTitle());
            stage.show();
        } catch (Exception ex) {
            log.error("Failed to load License dialog", ex);
            setStatus("Error loading license dialog.", true);
        }
    }

    /**
     * Loads only the FXML; no controller is set up and no settings are passed.
     */
    @FXML
    private void onShowAbout() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("AboutView.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("About Application");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.initOwner(filePathCombo.getScene().getWindow());
            stage.setResizable(false);
            stage.setScene(new Scene(root));
            stage.show();
        } catch (Exception ex) {
            log.error("Failed to load About dialog", ex);
            setStatus("Error loading about dialog.", true);
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Validation — background thread + Notifier
    // ═════════════════════════════════════════════════════════════════════════

    private void runValidation(File file) {
        // Runs on the FX thread. The file's list entry and cache entry are removed first, and the
        // name comes back when onFileStart posts it. Only the browse button is disabled during the
        // run. A drop, the dropdown or a menu can start another run, and each run gets its own
        // task, segment list and Validation.
        String fileName = file.getName();

        // Remove stale entry so re-selecting it shows the fresh result
        fileItems.remove(fileName);
        fileResultCache.remove(fileName);

        allErrors.clear();
        allSegments.clear();
        ediContextArea.clear();
        clearDetail();

        progressBar.setProgress(-1);
        browseButton.setDisable(true);
        setStatus("Validating " + file.getName() + "…", false);

        // The toggle states are read here on the FX thread and captured as finals, so flipping a
        // toggle mid-run does not change what this task writes.
        final boolean produce997 = (toggle997Button != null && toggle997Button.isSelected());
        final boolean produce999 = (toggle999Button != null && toggle999Button.isSelected());

        // Capture AckSettings snapshot before leaving FX thread
        final AckSettings capturedAckSettings = userSettings != null ? new AckSettings(userSettings) : null;

        // call() runs on the worker thread, and every UI change inside it goes through
        // Platform.runLater. Task itself invokes succeeded and failed on the FX thread.
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Collect raw segments for the EDI context (separate lightweight pass)
                // They stay with this task until its result is cached; the live list belongs to
                // the FX thread and to whichever file is shown.
                List<String> segments = collectSegments(file.getAbsolutePath());
                // The count appears as soon as the segment pass ends, before validation starts.
                Platform.runLater(() -> segmentCountLabel.setText(String.valueOf(segments.size())));

                // Each run gets a new Validation instance of its own, so counts, envelopes and
                // rules from an earlier or a concurrent run do not carry over. The unique flag is
                // copied across because the toggle only sets it on the controller's instance.
                Validation validation = new Validation();
                validation.setUnique(uniqueMode);

                // Both rule lists are read from the settings when this task runs, so rule edits
                // apply without a restart.
                List<DisableRule> disableRules = loadDisableRules();
                validation.setDisableRules(disableRules);
                List<CustomValidationRule> customRules = loadCustomRules();
                validation.setCustomRules(customRules);

                // Pass the license type to the validation
                validation.setProLicense(LicenseService.getInstance().isProLicense());

                // Each callback posts its UI changes with runLater, so the callbacks work
                // whichever thread invokes them.
                Notifier notifier = new Notifier() {
                    @Override
                    public void onFileStart(String f) {
                        // The name comes from the File captured by this task rather than the
                        // callback argument, so it always matches the cache key used later.
                        Platform.runLater(() -> {
                            if (!fileItems.contains(file.getName())) {
                                fileItems.add(file.getName());
                            }
                        });
                    }

                    @Override
                    public void onProgress(String f, int segmentIndex) {
                        // Progress is the segment index divided by the count from the segment
                        // pass, capped at 1.0. Index 250 of 1000 gives 0.25, and an index past the
                        // end, which is possible when that pass stopped early, shows a full bar.
                        // With no segments collected, the bar stays indeterminate at -1. Each call
                        // posts its own runLater.
                        int total = segments.size();
                        double progress = total > 0
                                ? Math.min((double) segmentIndex / total, 1.0)
                                : -1.0;
                        Platform.runLater(() -> {
                            progressBar.setProgress(progress);
                            setStatus("Processing segment " + segmentIndex + "…", false);
                        });
                    }

                    @Override
                    public void onFileComplete(String f, int errCount, List<ReportItem> items) {
                        // Copies at most limit items into UI rows, while originalCount keeps the
                        // full size for the "shown / total" labels. With a limit of 500 and 1200
                        // report items, 500 rows are built and 1200 is recorded. A limit of zero
                        // or below builds no rows. The skipped and custom counts come from this
                        // run's own Validation.
                        int limit         = getErrorLimit();
                        int originalCount = items.size();
                        int skipped       = validation.getSkippedCount();
                        int customErrors  = validation.getCustomErrorCount();
                        List<ValidationErrorItem> uiItems = new ArrayList<>();
                        for (ReportItem r : items) {
                            if (uiItems.size() >= limit) break;
                            String desc = validation.errCodeDescription(r.errCode);
                            uiItems.add(new ValidationErrorItem(
                                    r.seq, r.segmId, r.errCode, desc, r.msg, r.currPath, r.segmIndex, r.value,
                                    r.segmText, r.isaControl, r.gsControl, r.stControl));
                        }
                        // The lists are copied again inside runLater, so the cached FileResult
                        // holds lists of its own.
                        Platform.runLater(() -> {
                            FileResult result = new FileResult(
                                    new ArrayList<>(uiItems), new ArrayList<>(segments),
                                    originalCount, skipped, customErrors);
                            fileResultCache.put(file.getName(), result);

                            // Refresh list to show updated badge; switch selection to this file
                            fileListView.refresh();
                            String current = fileListView.getSelectionModel().getSelectedItem();
                            if (file.getName().equals(current)) {
                                // Already showing this file (e.g. re-validate) — refresh manually
                                restoreFileResult(file.getName(), result);
                            } else {
                                // Switch view → listener calls restoreFileResult automatically
                                fileListView.getSelectionModel().select(file.getName());
                            }
                        });
                    }

                    @Override
                    public void onCriticalError(String f, Exception ex) {
                        // String.valueOf turns a null exception message into the text "null", so
                        // criticalError is always non-null here. The file therefore always gets
                        // the "!" badge and the Failed label. The cached entry keeps the collected
                        // segments but no errors.
                        Platform.runLater(() -> {
                            log.error("Validation critical error for {}: {}", f, ex.getMessage(), ex);

                            FileResult result = new FileResult(
                                    new ArrayList<>(), new ArrayList<>(segments), 0, 0, 0);
                            result.criticalError = String.valueOf(ex.getMessage());
                            fileResultCache.put(file.getName(), result);
                            fileListView.refresh();

                            // Make sure the item is in the list
                            if (!fileItems.contains(file.getName())) {
                                fileItems.add(file.getName());
                            }

                            String current = fileListView.getSelectionModel().getSelectedItem();
                            if (file.getName().equals(current)) {
                                restoreFileResult(file.getName(), result);
                            } else {
                                fileListView.getSelectionModel().select(file.getName());
                            }
                        });
                    }

                    // Summary stats are not displayed; the counts shown come from onFileComplete.
                    @Override
                    public void onSummary(ValidationStats stats) { }
                };

                // Validation runs inside this call on the worker thread, and the notifier's
                // callbacks post its outcome to the FX thread.
                validation.executeFile(file.getAbsolutePath(), notifier);

                // ── Auto-produce ACK envelopes (997 / 999) ──────────────────
                if (capturedAckSettings != null
                        && !validation.getEnvelope().isEmpty()
                        && LicenseService.getInstance().isProLicense()) {
                    // ACKs are written only when settings were captured, the validation's envelope
                    // is not empty and the licence is still Pro at this point. 997 and 999 are
                    // checked separately, so both files may be written for one input.
                    if (produce997) {
                        generateAckFile(file, validation, capturedAckSettings, AckProducer.ACK_997);
                    }
                    if (produce999) {
                        generateAckFile(file, validation, capturedAckSettings, AckProducer.ACK_999);
                    }
                }
                // ACK output runs after executeFile returns and before the task counts as
                // succeeded. Its exceptions are caught inside generateAckFile and never fail the
                // task.
                return null;
            }

            // Both handlers re-enable browsing and reset the bar. failed() fires only for
            // exceptions thrown out of call(); problems passed to onCriticalError are shown by the
            // notifier instead.
            @Override protected void succeeded() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
            }

            @Override protected void failed() {
                progressBar.setProgress(0);
                browseButton.setDisable(false);
                Throwable ex = getException();
                setStatus("Unexpected error: " + (ex != null ? ex.getMessage() : "unknown"), true);
                log.error("Validation task failed", ex);
            }
        };

        // A new daemon thread is created per run, so an unfinished run does not keep the
        // application alive at exit.
        Thread t = new Thread(task, "validation-worker");
        t.setDaemon(true);
        t.start();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Acknowledgement file generation
    // ═════════════════════════════════════════════════════════════════════════

    /**
     * Generates a 997 or 999 functional acknowledgement file for {@code inputFile}.
     */
    private void generateAckFile(File inputFile, Validation validation, AckSettings settings, int ackType) {
        // Runs on the worker thread, so its status updates are posted with runLater. Only the last
        // extension is stripped: "orders.edi" gives "orders", "a.b.edi" gives "a.b", and ".cfg"
        // keeps its whole name because its dot is at index 0.
        try {
            String baseName = inputFile.getName();
            int dot = baseName.lastIndexOf('.');
            if (dot > 0) baseName = baseName.substring(0, dot);

            // One LocalDateTime feeds both {date} (yyyyMMdd) and {time} (HHmmss), so both describe
            // the same moment. {type} becomes the decimal value of ackType, and a format without a
            // placeholder simply leaves that part out.
            LocalDateTime now = LocalDateTime.now();
            String filename = settings.getFilenameFormat()
                    .replace("{base}",  baseName)
                    .replace("{date}",  now.format(DateTimeFormatter.ofPattern("yyyyMMdd")))
                    .replace("{time}",  now.format(DateTimeFormatter.ofPattern("HHmmss")))
                    .replace("{type}",  String.valueOf(ackType));

            // createDirectories builds any missing parent folders and does nothing when the folder
            // already exists.
            Path outputDir = Path.of(settings.getOutputPath());
            Files.createDirectories(outputDir);
            Path outputFile = outputDir.resolve(filename);

            // The producer reads from the Validation instance that just validated the file.
            new AckProducer().produce(outputFile, validation, settings, ackType);

            // Any exception, from a bad output path through to the producer, is logged and shown
            // in red without stopping the task.
            Platform.runLater(() -> setStatus(
                    "ACK " + ackType + " written: " + outputFile, false));

        } catch (Exception e) {
            log.error("Failed to generate {} acknowledgement", ackType, e);
            Platform.runLater(() -> setStatus(
                    "ACK " + ackType + " generation failed: " + e.getMessage(), true));
        }
    }

    /** Reads all raw segments from the EDI file (lightweight pass for context display). */
    private List<String> collectSegments(String filePath) {
        // Always returns a list, possibly a partial one. EOFException ends the loop normally, and
        // any other read error stops at the last good segment. A failure to open or close the file
        // is logged, and whatever was read is still returned.
        List<String> result = new ArrayList<>();
        try (EDIParser parser = EDIParser.openFile(filePath)) {
            try {
                while (true) {
                    // readSegment fills the parser's segment field, which is read right after it;
                    // the loop ends only by an exception.
                    parser.readSegment();  // throws EOFException at end of file
                    result.add(parser.segment);
                }
            } catch (EOFException ignored) {
                // normal end of file
            } catch (Exception ignored) {
                // truncated / malformed segment — stop gracefully
            }
        } catch (Exception e) {
            log.warn("Could not read segments for context display: {}", e.getMessage());
        }
        return result;
    }

    // ═════════════════════════════════════════════════════════════════════════
    // EDI context + detail panel
    // ═════════════════════════════════════════════════════════════════════════

    private void showEdiContext(int failedIndex) {
        if (allSegments.isEmpty()) {
            ediContextArea.setText("(EDI segments not available)");
            return;
        }
        int zeroIdx = failedIndex - 1;
        int start   = Math.max(0, zeroIdx - CONTEXT_LINES);
        int end     = Math.min(allSegments.size() - 1, zeroIdx + CONTEXT_LINES);

        StringBuilder sb = new StringBuilder();
        for (int i = start; i <= end; i++) {
            String segm   = allSegments.get(i);
            int    lineNum = i + 1;
            if (i == zeroIdx) {
                sb.append(String.format(">>> [%4d] %s%n", lineNum, segm));
            } else {
                sb.append(String.format("    [%4d] %s%n", lineNum, segm));
            }
        }
        ediContextArea.setText(sb.toString());
        contextSegmLabel.setText("Segment " + failedIndex + " of " + allSegments.size());
        // pos is the failing segment's fraction of the whole file, 9/49 ≈ 0.18 in the example
        // above. The scroll offset is that fraction of half the area's height. With a single
        // segment, pos is 0, which avoids dividing by zero.
        double pos = allSegments.size() <= 1 ? 0 : (double) zeroIdx / (allSegments.size() - 1);
        ediContextArea.setScrollTop(pos * ediContextArea.getHeight() * 0.5);
    }

    /**
     * The value, path and control-number getters are used with isEmpty, so they must not return
     * null.
     */
    private void showErrorDetail(ValidationErrorItem item) {
        detailSegmId.setText(item.getSegmId());
        detailSegmIndex.setText(String.valueOf(item.getSegmIndex()));
        detailErrCode.setText(item.getErrCode());
        detailCategory.setText(item.getErrCodeDesc());
        detailMessage.setText(item.getMessage());
        detailValue.setText(item.getValue().isEmpty() ? "(empty)" : item.getValue());
        detailSegmText.setText(item.getSegmText());
        detailPath.setText(item.getPath().isEmpty() ? "—" : item.getPath());
        detailIsa.setText(item.getIsaControl().isEmpty() ? "—" : item.getIsaControl());
        detailGs.setText(item.getGsControl().isEmpty() ? "—" : item.getGsControl());
        detailSt.setText(item.getStControl().isEmpty() ? "—" : item.getStControl());
    }

    /**
     * Also clears the context area and its label, so a reset leaves no segment window from an
     * earlier error.
     */
    private void clearDetail() {
        detailSegmId.setText("—");
        detailSegmIndex.setText("—");
        detailErrCode.setText("—");
        detailCategory.setText("—");
        detailMessage.setText("");
        detailValue.setText("—");
        detailSegmText.setText("");
        detailPath.setText("—");
        detailIsa.setText("—");
        detailGs.setText("—");
        detailSt.setText("—");
        ediContextArea.clear();
        contextSegmLabel.setText("");
    }

    // ═════════════════════════════════════════════════════════════════════════
    // File result cache
    // ═════════════════════════════════════════════════════════════════════════

    /** Cached result for a single validated file. */
    private static final class FileResult {
        /**
         * Holds only the displayed rows, at most the error limit, while totalErrors keeps the full
         * count. criticalError is the only field set after construction, and only onCriticalError
         * sets it.
         */
        final List<ValidationErrorItem> errors;
        final List<String> segments;
        final int totalErrors;    // original count before display limit
        final int skippedErrors;  // skipped errors reported by the validation
        final int customErrors;   // errors produced by custom rules
        String criticalError;     // message of the critical error that stopped the file, if any

        FileResult(List<ValidationErrorItem> errors, List<String> segments,
                   int totalErrors, int skippedErrors, int customErrors) {
            this.errors        = errors;
            this.segments      = segments;
            this.totalErrors   = totalErrors;
            this.skippedErrors = skippedErrors;
            this.customErrors  = customErrors;
        }
    }

    /** Restores and displays a cached {@link FileResult} without re-validating. */
    private void restoreFileResult(String fileName, FileResult result) {
        // setAll swaps the contents of allErrors in place, which keeps the FilteredList binding
        // and its current predicate. It also drops the row selection, so the detail panel is reset
        // right after.
        allErrors.setAll(result.errors);
        allSegments.clear();
        allSegments.addAll(result.segments);
        clearDetail();

        // limited is true when the error limit cut rows. Displayed 500 and total 1200 give "500 /
        // 1200" in the totals label, "500 / 1200 error(s)" in the count label and a "Showing 500
        // of 1200" status. A total of 0 gives "✓ Clean" and a neutral status.
        int     displayed = result.errors.size();
        int     total     = result.totalErrors;
        int     skipped   = result.skippedErrors;
        boolean limited   = total > displayed;

        segmentCountLabel.setText(String.valueOf(result.segments.size()));
        totalErrorsLabel.setText(limited ? displayed + " / " + total : String.valueOf(total));

        errorCountLabel.setText(total == 0
                ? "✓ Clean"
                : (limited ? displayed + " / " + total + " error(s)"
                           : total + " error(s)"));
        errorCountLabel.setStyle(total == 0
                ? "-fx-text-fill: #55aa55; -fx-font-size: 11px; -fx-font-weight: bold;"
                : "-fx-text-fill: #ff6b6b; -fx-font-size: 11px; -fx-font-weight: bold;");

        if (skipped > 0) {
            skippedCountLabel.setText(skipped + " skipped");
            skippedCountLabel.setVisible(true);
            skippedCountLabel.setManaged(true);
        } else {
            skippedCountLabel.setText("");
            skippedCountLabel.setVisible(false);
            skippedCountLabel.setManaged(false);
        }

        int customErrors = result.customErrors;
        if (customErrors > 0) {
            customErrorsCountLabel.setText(customErrors + " custom");
            customErrorsCountLabel.setVisible(true);
            customErrorsCountLabel.setManaged(true);
        } else {
            customErrorsCountLabel.setText("");
            customErrorsCountLabel.setVisible(false);
            customErrorsCountLabel.setManaged(false);
        }

        setStatus(total == 0
                        ? "✓ File is valid — no errors found."
                        : (limited
                                ? "Showing " + displayed + " of " + total +
                                  " error(s) (limited) in " + fileName
                                : "Found " + total + " validation error(s) in " + fileName),
                total > 0);

        // A file that failed keeps its failure instead of the "Clean" text of its empty list.
        if (result.criticalError != null) {
            // Runs after the general status so it overwrites it; a critical run has a total of 0,
            // which would otherwise read as clean.
            setStatus("Critical error: " + result.criticalError, true);
            errorCountLabel.setText("Failed");
            errorCountLabel.setStyle("-fx-text-fill: #cc0000; -fx-font-size: 11px; -fx-font-weight: bold;");
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Helpers
    // ═════════════════════════════════════════════════════════════════════════

    private int getErrorLimit() {
        // Called from onFileComplete on the worker thread. The default is also passed as get's
        // fallback value, and text that is not an integer gives the default too. Any other
        // integer, including 0 or a negative one, is returned as it is.
        if (userSettings == null) return OptionsController.DEFAULT_ERROR_LIMIT;
        try {
            return Integer.parseInt(userSettings.get(OptionsController.KEY_ERROR_LIMIT,
                    String.valueOf(OptionsController.DEFAULT_ERROR_LIMIT)));
        } catch (NumberFormatException e) {
            return OptionsController.DEFAULT_ERROR_LIMIT;
        }
    }

    /**
     * The cast assumes the main window is a Stage. The ACK toggles are refreshed too, since they
     * depend on the same licence check.
     */
    private void updateWindowTitle() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        Stage mainStage = (Stage) filePathCombo.getScene().getWindow();
        mainStage.setTitle(isPro
            ? "Lorrenex EDI Validator — Pro License"
            : "Lorrenex EDI Validator — Basic License");
        updateAckButtonStates();
    }

    /**
     * Deselecting matters as well as disabling, because runValidation reads isSelected() and
     * ignores the disabled state. The task also rechecks the licence before writing.
     */
    private void updateAckButtonStates() {
        boolean isPro = LicenseService.getInstance().isProLicense();
        if (toggle997Button != null) {
            toggle997Button.setDisable(!isPro);
            if (!isPro) toggle997Button.setSelected(false);
        }
        if (toggle999Button != null) {
            toggle999Button.setDisable(!isPro);
            if (!isPro) toggle999Button.setSelected(false);
        }
    }

    private void checkLicenseExpirySoon() {
        LicenseService ls = LicenseService.getInstance();
        if (!ls.isProLicense()) return;

        LicenseService.LicenseInfo info = ls.getLicenseInfo();
        if (info == null) return;

        // expires is compared with the current epoch second, so it is in seconds. Integer division
        // truncates: 200000 seconds gives 2 days, 9.9 days reads as 9, and anything under a day,
        // or an already expired licence, reads as 0, which shows "expires today".
        long secondsLeft = info.expires - Instant.now().getEpochSecond();
        long daysLeft    = secondsLeft / 86400L;

        // A warning appears only when fewer than 10 whole days are left, and it stays until the
        // next setStatus.
        if (daysLeft < 10L) {
            String msg = daysLeft <= 0
                ? "Pro license expires today."
                : "Pro license expires in " + daysLeft + (daysLeft == 1 ? " day." : " days.");
            statusLabel.setText(msg);
            statusLabel.setStyle("-fx-text-fill: #e65100; -fx-font-size: 11px;");
        }
    }

    /**
     * Changes a control, so it must run on the FX thread; worker code reaches it through
     * Platform.runLater.
     */
    private void setStatus(String msg, boolean isError) {
        statusLabel.setText(msg);
        statusLabel.setStyle(isError
                ? "-fx-text-fill: #ff6b6b; -fx-font-size: 11px;"
                : "-fx-text-fill: #aaaaaa; -fx-font-size: 11px;");
    }

    /**
     * Both loaders delegate to the dialog controllers' static readers. They are called from the
     * worker thread, and userSettings may be null.
     */
    private List<DisableRule> loadDisableRules() {
        return DisableRulesController.loadRules(userSettings);
    }

    private List<CustomValidationRule> loadCustomRules() {
        return CustomRulesController.loadRules(userSettings);
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Export CSV
    // ═════════════════════════════════════════════════════════════════════════

    private record CsvDelimiters(String fieldDelimiter, String quoteChar) {}

    /**
     * Exports the rows the table currently holds, copied into a snapshot, so only rows that pass
     * the segment filter and the error limit are written. The steps run as empty check, delimiter
     * dialog, then save dialog, and cancelling either dialog ends the export without a message.
     */
    @FXML
    private void onExportCsv() {
        List<ValidationErrorItem> rows = filteredErrors != null
                ? new ArrayList<>(filteredErrors) : List.of();
        if (rows.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Export CSV");
            alert.setHeaderText(null);
            alert.setContentText("No validation errors to export.");
            alert.initOwner(filePathCombo.getScene().getWindow());
            alert.showAndWait();
            return;
        }

        Optional<CsvDelimiters> delimOpt = showCsvDelimiterDialog();
        if (delimOpt.isEmpty()) return;

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Validation Errors as CSV");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("CSV Files", "*.csv"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        chooser.setInitialFileName("validation_errors.csv");
        File dest = chooser.showSaveDialog(filePathCombo.getScene().getWindow());
        if (dest == null) return;

        try {
            exportToCsv(rows, delimOpt.get(), dest);
            setStatus("Exported " + rows.size() + " error(s) to " + dest.getName(), false);
        } catch (IOException e) {
            log.error("CSV export failed", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Export Failed");
            alert.setHeaderText("Could not write CSV file");
            alert.setContentText(e.getMessage());
            alert.initOwner(filePathCombo.getScene().getWindow());
            alert.showAndWait();
        }
    }

    /**
     * Returns an empty Optional on Cancel, because the result converter yields null for any button
     * other than Next. The switch cases must match the combo strings exactly, or a choice falls to
     * the default comma or to no quoting. Choosing None gives an empty quote string, which csvRow
     * treats as no quoting.
     */
    private Optional<CsvDelimiters> showCsvDelimiterDialog() {
        Dialog<CsvDelimiters> dialog = new Dialog<>();
        dialog.setTitle("CSV Export Settings");
        dialog.setHeaderText("Configure CSV delimiters before export");
        dialog.initOwner(filePathCombo.getScene().getWindow());
        dialog.initModality(Modality.APPLICATION_MODAL);

        ButtonType nextButtonType = new ButtonType("Next…", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(nextButtonType, ButtonType.CANCEL);

        ComboBox<String> delimCombo = new ComboBox<>();
        delimCombo.getItems().addAll("Comma  (,)", "Semicolon  (;)", "Tab  (\\t)", "Pipe  (|)");
        delimCombo.setValue("Comma  (,)");
        delimCombo.setPrefWidth(200);

        ComboBox<String> quoteCombo = new ComboBox<>();
        quoteCombo.getItems().addAll("Double quote  (\")", "Single quote  (')", "None");
        quoteCombo.setValue("Double quote  (\")");
        quoteCombo.setPrefWidth(200);

        GridPane grid = new GridPane();
        grid.setHgap(12);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 40, 10, 20));
        grid.add(new Label("Field delimiter:"), 0, 0);
        grid.add(delimCombo, 1, 0);
        grid.add(new Label("Quote character:"), 0, 1);
        grid.add(quoteCombo, 1, 1);

        dialog.getDialogPane().setContent(grid);
        dialog.getDialogPane().setPrefWidth(420);

        dialog.setResultConverter(btn -> {
            if (btn != nextButtonType) return null;
            String delim = switch (delimCombo.getValue()) {
                case "Semicolon  (;)" -> ";";
                case "Tab  (\\t)"     -> "\t";
                case "Pipe  (|)"      -> "|";
                default               -> ",";
            };
            String quote = switch (quoteCombo.getValue()) {
                case "Double quote  (\")" -> "\"";
                case "Single quote  (')"  -> "'";
                default                   -> "";
            };
            return new CsvDelimiters(delim, quote);
        });

        return dialog.showAndWait();
    }

    private void exportToCsv(List<ValidationErrorItem> rows, CsvDelimiters cfg, File dest) throws IOException {
        String d = cfg.fieldDelimiter();
        String q = cfg.quoteChar();

        // The writer encodes UTF-8 and starts with a byte-order mark for readers that look for
        // one. newLine() writes the platform line separator. The header's eight columns follow the
        // same order as the fields built for each row.
        try (BufferedWriter w = new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8))) {

            // UTF-8 BOM
            w.write('\uFEFF');

            // Header row
            w.write(csvRow(new String[]{"#", "Seg#", "ID", "Code", "Category", "Message", "Value", "Path"}, d, q));
            w.newLine();

            for (ValidationErrorItem item : rows) {
                String[] fields = {
                        String.valueOf(item.getSeq()),
                        String.valueOf(item.getSegmIndex()),
                        item.getSegmId(),
                        item.getErrCode(),
                        item.getErrCodeDesc(),
                        item.getMessage(),
                        item.getValue(),
                        item.getPath()
                };
                w.write(csvRow(fields, d, q));
                w.newLine();
            }
        }
    }

    /**
     * Null fields become empty. With a quote character every field is wrapped and inner quotes are
     * doubled: He said "hi" becomes "He said ""hi""", and with single quotes O'Neil becomes
     * 'O''Neil'. Without one, fields are written as they are, including any delimiter inside them.
     */
    private String csvRow(String[] fields, String delimiter, String quote) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < fields.length; i++) {
            if (i > 0) sb.append(delimiter);
            String val = fields[i] != null ? fields[i] : "";
            if (!quote.isEmpty()) {
                val = val.replace(quote, quote + quote);   // escape inner quotes
                sb.append(quote).append(val).append(quote);
            } else {
                sb.append(val);
            }
        }
        return sb.toString();
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Export PDF
    // ═════════════════════════════════════════════════════════════════════════

    @FXML
    private void onExportPdf() {
        // Same snapshot and empty check as the CSV export. The PDF also receives allSegments of
        // the shown file and the path box's value as its label, or an empty label when the box is
        // empty.
        List<ValidationErrorItem> rows = filteredErrors != null
                ? new ArrayList<>(filteredErrors) : List.of();
        if (rows.isEmpty()) {
            Alert alert = new Alert(Alert.AlertType.INFORMATION);
            alert.setTitle("Export PDF");
            alert.setHeaderText(null);
            alert.setContentText("No validation errors to export.");
            alert.initOwner(filePathCombo.getScene().getWindow());
            alert.showAndWait();
            return;
        }

        FileChooser chooser = new FileChooser();
        chooser.setTitle("Save Validation Report as PDF");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("PDF Files", "*.pdf"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        chooser.setInitialFileName("validation_report.pdf");
        File dest = chooser.showSaveDialog(filePathCombo.getScene().getWindow());
        if (dest == null) return;

        try {
            String timestamp = LocalDateTime.now()
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
            String fileLabel = filePathCombo.getValue() != null ? filePathCombo.getValue() : "";
            PdfReportExporter.export(rows, allSegments, fileLabel, timestamp, dest);
            setStatus("Exported " + rows.size() + " error(s) to " + dest.getName(), false);
        } catch (IOException e) {
            log.error("PDF export failed", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Export Failed");
            alert.setHeaderText("Could not write PDF file");
            alert.setContentText(e.getMessage());
            alert.initOwner(filePathCombo.getScene().getWindow());
            alert.showAndWait();
        }
    }

    // ═════════════════════════════════════════════════════════════════════════
    // Settings import / export
    // ═════════════════════════════════════════════════════════════════════════

    @FXML
    private void onImportSettings() {
        // Replaces the settings file on disk with the chosen file, byte for byte. This method does
        // not reload userSettings, and the status warns that a restart may be required.
        if (userSettings == null) {
            setStatus("Settings not available.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Import Settings File");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Properties Files", "*.properties"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        File src = chooser.showOpenDialog(filePathCombo.getScene().getWindow());
        if (src == null) return;

        try {
            Files.copy(src.toPath(), userSettings.getConfigFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
            setStatus("Settings imported from " + src.getName() + ". Restart may be required.", false);
        } catch (IOException e) {
            log.error("Settings import failed", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Import Failed");
            alert.setHeaderText("Could not import settings file");
            alert.setContentText(e.getMessage());
            alert.initOwner(filePathCombo.getScene().getWindow());
            alert.showAndWait();
        }
    }

    @FXML
    private void onExportSettings() {
        if (userSettings == null) {
            setStatus("Settings not available.", true);
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Export Settings File");
        chooser.getExtensionFilters().addAll(
                new FileChooser.ExtensionFilter("Properties Files", "*.properties"),
                new FileChooser.ExtensionFilter("All Files", "*.*"));
        chooser.setInitialFileName("settings.properties");
        File dest = chooser.showSaveDialog(filePathCombo.getScene().getWindow());
        if (dest == null) return;

        try {
            Files.copy(userSettings.getConfigFile().toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setStatus("Settings exported to " + dest.getName(), false);
        } catch (IOException e) {
            log.error("Settings export failed", e);
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Export Failed");
            alert.setHeaderText("Could not export settings file");
            alert.setContentText(e.getMessage());
            alert.initOwner(filePathCombo.getScene().getWindow());
            alert.showAndWait();
        }
    }
}
