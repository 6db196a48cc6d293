/*
 * Drives the main window by loading MainView.fxml into a 1280x800 scene with test settings,
 * entering file paths in the path combo, and waiting for the error table to fill. Results arrive
 * after the key press, so awaitRows and waitFor poll row counts or labels before asserting. Tests
 * cover the summary labels, the file list and its kept per-file results, and the detail and
 * context panes for a selected row. They also cover filtering, the unique toggle, clearing, and
 * the CSV and PDF exports, with the CSV export reached by reflection into the controller. The
 * recent-files list is checked through a new RecentFilesConfig.
 */
package com.lorrenex.edivalx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorrenex.edivalx.config.RecentFilesConfig;
import com.lorrenex.edivalx.config.UserDirectory;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.model.ValidationErrorItem;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The main window through the real MainView.fxml and MainController. 837P_ui_errors.txt holds five
 * errors: BHT01 code (ED), N401 missing (EM), DTP01 qualifier twice in the same path (ED) and a
 * wrong SE01 (EE).
 */
@ExtendWith(ApplicationExtension.class)
class MainWindowTest {

    private MainController controller;

    @BeforeAll
    static void copyDatabase() throws Exception {
        // The standards database is copied into the app data folder before any window loads,
        // overwriting an earlier copy, so validation can find it there.
        Path dir = UserDirectory.getAppDataDirectory("edivalx");
        try (InputStream src = MainWindowTest.class.getResourceAsStream("/edistddb.mv.db")) {
            Files.copy(src, dir.resolve("edistddb.mv.db"), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Start
    void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(MainApp.class.getResource("MainView.fxml"));
        stage.setScene(new Scene(loader.load(), 1280, 800));
        controller = loader.getController();
        controller.setUserSettings(new UserSettings("edivalx-test", "settings.properties"));
        stage.show();
    }

    private static String errorsFile() throws Exception {
        // Both the typed path and the recent-files assertion use this absolute path, so they match
        // exactly.
        return new File(MainWindowTest.class.getResource("/test_cases/837P_ui_errors.txt").toURI()).getAbsolutePath();
    }

    private TableView<ValidationErrorItem> table(FxRobot robot) {
        return robot.lookup("#errorTable").queryTableView();
    }

    private String text(FxRobot robot, String id) {
        return robot.lookup(id).queryAs(Label.class).getText();
    }

    /** Puts the faulty file's path into the combo's editor, presses Enter and waits for the rows. */
    private void validate(FxRobot robot) throws Exception {
        enterPath(robot, errorsFile());
        awaitRows(robot, 5);
    }

    private void enterPath(FxRobot robot, String path) {
        ComboBox<?> combo = robot.lookup("#filePathCombo").queryAs(ComboBox.class);
        // Setting the editor text and then pressing Enter on the combo starts validation the same
        // way typing does.
        robot.interact(() -> combo.getEditor().setText(path));
        robot.clickOn(combo).type(KeyCode.ENTER);
    }

    private void awaitRows(FxRobot robot, int rows) throws Exception {
        // Polls for up to 20 seconds for the exact row count, then drains FX events so labels
        // updated alongside the rows are current.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> table(robot).getItems().size() == rows);
        WaitForAsyncUtils.waitForFxEvents();
    }

    @Test
    void typedPathValidatesAndFillsRowsAndCounts(FxRobot robot) throws Exception {
        // Here the path is typed key by key instead of being set through the editor.
        robot.clickOn("#filePathCombo").write(errorsFile()).type(KeyCode.ENTER);
        awaitRows(robot, 5);
        assertEquals("5", text(robot, "#totalErrorsLabel"));
        // 28 is the segment count of the faulty file; the context label later shows it as "of 28".
        assertEquals("28", text(robot, "#segmentCountLabel"));
        assertEquals("5 error(s)", text(robot, "#errorCountLabel"));
        assertEquals("Found 5 validation error(s) in 837P_ui_errors.txt", text(robot, "#statusLabel"));
        // The file list shows only the file name, while the recent list keeps the full path.
        assertEquals(List.of("837P_ui_errors.txt"), robot.lookup("#fileListView").queryAs(ListView.class).getItems());
        assertEquals(List.of("BHT", "N4", "DTP", "DTP", "SE"),
                table(robot).getItems().stream().map(ValidationErrorItem::getSegmId).toList());
        assertEquals(errorsFile(), new RecentFilesConfig().load().get(0));
    }

    @Test
    void failedFileKeepsItsFailureWhenReselected(FxRobot robot, @TempDir Path dir) throws Exception {
        // An empty file fails validation outright and shows "Failed" instead of an error count.
        enterPath(robot, Files.createFile(dir.resolve("empty.txt")).toString());
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> "Failed".equals(text(robot, "#errorCountLabel")));
        String status = text(robot, "#statusLabel");
        assertTrue(status.startsWith("Critical error: "), status);
        // After another file is validated, reselecting the empty file must bring back its own
        // failure and status text.
        validate(robot);
        ListView<String> files = robot.lookup("#fileListView").queryListView();
        robot.interact(() -> files.getSelectionModel().select("empty.txt"));
        assertEquals("Failed", text(robot, "#errorCountLabel"));
        assertEquals(status, text(robot, "#statusLabel"));
    }

    @Test
    void selectingRowFillsDetailAndContext(FxRobot robot) throws Exception {
        validate(robot);
        // Selects the row by clicking its message text.
        robot.clickOn("N401 City Name is missing");
        assertEquals("N4", text(robot, "#detailSegmId"));
        assertEquals("EM", text(robot, "#detailErrCode"));
        assertEquals("Mandatory element missing", text(robot, "#detailCategory"));
        // An absent value is shown as "(empty)".
        assertEquals("(empty)", text(robot, "#detailValue"));
        assertEquals("000000001", text(robot, "#detailIsa"));
        assertEquals("Segment 11 of 28", text(robot, "#contextSegmLabel"));
        String context = robot.lookup("#ediContextArea").queryAs(TextArea.class).getText();
        // The chosen segment is marked with >>> and its number right-aligned in four columns; the
        // context runs from 7 to 15, four segments either side of 11, so 16 must be absent.
        assertTrue(context.contains(">>> [  11] N4**IL*62701"), context);
        assertTrue(context.contains("    [   7] ") && context.contains("    [  15] ") && !context.contains("[  16]"), context);
    }

    @Test
    void fileSelectedDuringAnotherRunKeepsItsOwnContext(FxRobot robot, @TempDir Path dir) throws Exception {
        validate(robot);
        // Repeats the clean file's ST..GE body 5000 times before GE, so this run lasts long enough
        // to overlap the reselection below.
        String clean = Files.readString(Path.of(errorsFile()).resolveSibling("837P_clean.txt"));
        String st = clean.substring(clean.indexOf("ST*"), clean.indexOf("GE*"));
        Path big = Files.writeString(dir.resolve("big.txt"), clean.replace("GE*", st.repeat(5000) + "GE*"));
        // Counts ~ terminators, the number the segment label should show once the big run reports.
        String bigCount = String.valueOf(Files.readString(big).chars().filter(c -> c == '~').count());
        ComboBox<String> combo = robot.lookup("#filePathCombo").queryComboBox();
        ListView<String> files = robot.lookup("#fileListView").queryListView();
        // The big file's run starts, then the faulty file is shown again while it runs
        robot.interact(() -> {
            // Setting the combo value starts the big run; clearing and then reselecting forces a
            // selection change even if the faulty file was already selected.
            combo.setValue(big.toString());
            files.getSelectionModel().clearSelection();
            files.getSelectionModel().select("837P_ui_errors.txt");
        });
        // Once the big file's count appears, row 1 (the N4 error) still shows context from the
        // faulty file's 28 segments.
        WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, () -> bigCount.equals(text(robot, "#segmentCountLabel")));
        robot.interact(() -> table(robot).getSelectionModel().select(1));
        assertEquals("Segment 11 of 28", text(robot, "#contextSegmLabel"));
        // Then waits up to 60 seconds for big.txt to become the selected entry in the file list.
        WaitForAsyncUtils.waitFor(60, TimeUnit.SECONDS,
                () -> "big.txt".equals(files.getSelectionModel().getSelectedItem()));
    }

    @Test
    void filterNarrowsRowsBySegmentId(FxRobot robot) throws Exception {
        validate(robot);
        // A leading space and lower case still match DTP, so only the two DTP rows remain.
        robot.clickOn("#errorFilterField").write(" dtp");
        assertEquals(2, table(robot).getItems().size());
        assertTrue(table(robot).getItems().stream().allMatch(i -> i.getSegmId().equals("DTP")));
    }

    @Test
    void uniqueModeDropsDuplicatesOnNextValidation(FxRobot robot) throws Exception {
        validate(robot);
        // The toggle only affects the next run, so Validate is pressed again; the table drops from
        // 5 to 4 rows, keeping one DTP.
        robot.clickOn("#toggleUniqueButton");
        assertEquals("Unique: ON", robot.lookup("#toggleUniqueButton").queryAs(Button.class).getText());
        robot.clickOn("Validate");
        awaitRows(robot, 4);
        assertEquals(1, table(robot).getItems().stream().filter(i -> i.getSegmId().equals("DTP")).count());
    }

    @Test
    void clearEmptiesResultsFileListAndRecentList(FxRobot robot) throws Exception {
        validate(robot);
        // Clear also empties the combo's items and the stored recent list, and resets the labels
        // to a dash and "Ready.".
        robot.clickOn("#clearButton");
        assertTrue(table(robot).getItems().isEmpty());
        assertTrue(robot.lookup("#fileListView").queryAs(ListView.class).getItems().isEmpty());
        assertTrue(robot.lookup("#filePathCombo").queryAs(ComboBox.class).getItems().isEmpty());
        assertTrue(new RecentFilesConfig().load().isEmpty());
        assertEquals("—", text(robot, "#totalErrorsLabel"));
        assertEquals("Ready.", text(robot, "#statusLabel"));
    }

    @Test
    void csvHasBomHeaderAndShownRows(FxRobot robot, @TempDir Path dir) throws Exception {
        validate(robot);
        robot.clickOn("#errorFilterField").write("N4");
        // exportToCsv is the code behind the delimiter dialog and the file chooser.
        Class<?> cfg = Class.forName("com.lorrenex.edivalx.MainController$CsvDelimiters");
        Constructor<?> ctor = cfg.getDeclaredConstructor(String.class, String.class);
        ctor.setAccessible(true);
        Method export = MainController.class.getDeclaredMethod("exportToCsv", List.class, cfg, File.class);
        export.setAccessible(true);
        File csv = dir.resolve("errors.csv").toFile();
        // Only the rows still shown after the N4 filter are passed, so the export holds a single
        // data line.
        export.invoke(controller, new ArrayList<>(table(robot).getItems()), ctor.newInstance(";", "\""), csv);

        byte[] bytes = Files.readAllBytes(csv.toPath());
        // The first three bytes are the UTF-8 byte order mark, which is skipped before the rest is
        // decoded into lines.
        assertEquals(List.of((byte) 0xEF, (byte) 0xBB, (byte) 0xBF), List.of(bytes[0], bytes[1], bytes[2]));
        List<String> lines = new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8).lines().toList();
        // Every field is quoted, header included; # is 1, the row's position in the export,
        // although N4 is the second error overall, while Seg# is 11.
        assertEquals(List.of(
                "\"#\";\"Seg#\";\"ID\";\"Code\";\"Category\";\"Message\";\"Value\";\"Path\"",
                "\"1\";\"11\";\"N4\";\"EM\";\"Mandatory element missing\";\"N401 City Name is missing\";\"\";\"/HL/NM1/N4\""),
                lines);
    }

    @Test
    void pdfReportHoldsHeaderErrorsAndContext(FxRobot robot, @TempDir Path dir) throws Exception {
        validate(robot);
        // The sample has one segment per line, so dropping ~ from each line gives the segment list
        // the report uses for context.
        List<String> segments = Files.readAllLines(Path.of(errorsFile())).stream()
                .map(s -> s.replace("~", "")).toList();
        File pdf = dir.resolve("report.pdf").toFile();
        PdfReportExporter.export(new ArrayList<>(table(robot).getItems()), segments,
                "837P_ui_errors.txt", "2026-01-02 03:04:05", pdf);

        String text;
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Runs of spaces are collapsed before matching, which is why the context line is
            // checked as [ 11] below.
            text = new PDFTextStripper().getText(doc).replaceAll(" +", " ");
        }
        assertTrue(text.contains("EDI Validation Report"), text);
        assertTrue(text.contains("Generated: 2026-01-02 03:04:05"), text);
        assertTrue(text.contains("Errors: 5") && text.contains("File: 837P_ui_errors.txt"), text);
        // Each code is checked with its segment in parentheses; DTP occurs twice but is checked
        // once.
        for (String code : List.of("(BHT) Code: ED", "(N4) Code: EM", "(DTP) Code: ED", "(SE) Code: EE")) {
            assertTrue(text.contains(code), code);
        }
        assertTrue(text.contains("N401 City Name is missing") && text.contains(">>> [ 11] N4**IL*62701"), text);
    }
}
