/*
 * Drives the options, acknowledgement, disable-rule, custom-rule and about dialogs. Each view's
 * FXML is loaded on the FX thread, its controller gets the test settings, and a robot types and
 * clicks through it. Before each test, freshSettings deletes the stored settings file. What was
 * saved is checked by reading a new UserSettings from disk, not the instance the controller holds.
 * Refused input is confirmed by closing the Alert the controller raises and checking its message,
 * and where a test checks it, that the window stays open.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.ack.AckSettings;
import com.lorrenex.edivalx.ack.EnvelopeSubstitution;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.model.CustomValidationRule;
import com.lorrenex.edivalx.model.DisableRule;

import java.lang.reflect.Field;
import java.util.List;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import static org.junit.jupiter.api.Assertions.*;

/** The five dialogs through their real FXML and controllers; settings go to a test-only app folder. */
@ExtendWith(ApplicationExtension.class)
class DialogViewsTest {

    /**
     * APP and FILE name the folder and file that every UserSettings in this class uses, so reread
     * sees exactly what a controller saved.
     */
    private static final String APP = "edivalx-test-dialogs";
    private static final String FILE = "settings.properties";

    private final FxRobot robot = new FxRobot();
    private UserSettings settings;
    private Stage stage;

    @BeforeEach
    void freshSettings() {
        // A throwaway instance only locates the file so it can be deleted before the real instance
        // is created; the result of delete is ignored, so a file that is already absent is fine.
        new UserSettings(APP, FILE).getConfigFile().delete();
        settings = new UserSettings(APP, FILE);
    }

    /** Loads the view into its own window, hands the controller the test settings, checks no injected control is null. */
    private void open(String fxml) throws Exception {
        // Loading, building the stage and showing it all run on the FX thread through asyncFx;
        // get() blocks until they finish and surfaces any load failure as an exception.
        Object controller = WaitForAsyncUtils.asyncFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxml));
            stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            Object c = loader.getController();
            // A controller is expected to have a public setUserSettings(UserSettings); getMethod
            // throws NoSuchMethodException otherwise, which fails the test. A view without a
            // controller skips this and the field checks below.
            if (c != null) c.getClass().getMethod("setUserSettings", UserSettings.class).invoke(c, settings);
            stage.show();
            return c;
        }).get();
        if (controller == null) return;
        // Only fields declared on the controller class itself are checked, not inherited ones; a
        // null @FXML field is reported with the view and field name.
        for (Field f : controller.getClass().getDeclaredFields()) {
            if (f.isAnnotationPresent(FXML.class)) {
                f.setAccessible(true);
                assertNotNull(f.get(controller), fxml + ": " + f.getName());
            }
        }
    }

    private <T extends Node> T node(String id) {
        return robot.lookup(id).query();
    }

    private void text(String id, String value) {
        robot.interact(() -> this.<TextField>node(id).setText(value));
    }

    private void click(String buttonText) {
        // Matches by visible text among nodes with the button style class, and query takes the
        // first match found.
        robot.clickOn(robot.lookup(".button").match(LabeledMatchers.hasText(buttonText)).<Button>query());
    }

    /** Closes the error Alert the controller opened and returns its message. */
    private String closeAlert() {
        // Takes the first dialog pane found; clicking OK dismisses the alert so later steps can
        // reach the owning window again.
        DialogPane pane = robot.lookup(".dialog-pane").queryAs(DialogPane.class);
        String message = pane.getContentText();
        robot.clickOn(pane.lookupButton(ButtonType.OK));
        return message;
    }

    private void selectFirstRow(String tableId) {
        robot.interact(() -> this.<TableView<?>>node(tableId).getSelectionModel().select(0));
    }

    private UserSettings reread() {
        return new UserSettings(APP, FILE);
    }

    @Test
    void optionsSavesLimitAndRefusesBadOnes() throws Exception {
        open("OptionsView.fxml");
        // With no stored settings the field shows 100.
        assertEquals("100", this.<TextField>node("#errorLimitField").getText());
        // Zero, non-numeric text and 1001 are each refused with a non-empty message while the
        // window stays open.
        for (String bad : List.of("0", "abc", "1001")) {
            text("#errorLimitField", bad);
            click("Save");
            assertFalse(closeAlert().isEmpty());
            assertTrue(stage.isShowing());
        }
        // None of the refused values reached the file.
        assertNull(reread().get(OptionsController.KEY_ERROR_LIMIT, null));
        text("#errorLimitField", "5");
        click("Save");
        // An accepted value closes the window and is stored as the text "5".
        assertFalse(stage.isShowing());
        assertEquals("5", reread().get(OptionsController.KEY_ERROR_LIMIT, null));
    }

    @Test
    void acknowledgementSavesFieldsAndSubstitutions() throws Exception {
        open("AcknowledgementView.fxml");
        assertTrue(node("#proNoticeLabel").isVisible());
        text("#outputPathField", "/tmp/acks");
        text("#fileNameFormatField", "{base}_{type}.x12");
        robot.interact(() -> {
            this.<CheckBox>node("#ak2CheckBox").setSelected(false);
            this.<CheckBox>node("#crlfCheckBox").setSelected(true);
        });
        text("#substTxField", "*");
        text("#substElemField", "6");
        // The first attempt has no segment and is refused; the "*" and 6 typed before it stay in
        // their fields and are reused by the next attempt.
        click("Add Substitution");
        assertEquals("Segment ID is required (e.g. ISA, GS, ST).", closeAlert());
        // Lower-case "isa" ends up stored as "ISA", as the final assertion shows.
        text("#substSegField", "isa");
        text("#substValueField", "SENDER");
        click("Add Substitution");
        text("#substTxField", "837");
        text("#substSegField", "GS");
        text("#substElemField", "2");
        text("#substValueField", "RCV");
        click("Add Substitution");
        assertEquals(2, this.<TableView<?>>node("#substTable").getItems().size());
        selectFirstRow("#substTable");   // "837" sorts before "*"
        // Deleting row 0 removes the 837/GS entry, leaving only the "*" ISA 6 substitution to be
        // saved.
        click("Delete Selected");
        click("Save");

        UserSettings saved = reread();
        AckSettings ack = new AckSettings(saved);
        assertEquals("/tmp/acks", ack.getOutputPath());
        assertEquals("{base}_{type}.x12", ack.getFilenameFormat());
        assertFalse(ack.isWriteAK2());
        assertTrue(ack.isUseCRLF());
        assertEquals(List.of(new EnvelopeSubstitution("*", "ISA", 6, "SENDER")), AckSettings.loadSubstitutions(saved));
    }

    @Test
    void disableRulesAddDeleteSave() throws Exception {
        open("DisableRulesView.fxml");
        // Transaction 837 without a segment is refused; the second attempt adds 837/NM1, reusing
        // the 837 still in the field.
        text("#txField", "837");
        click("Add Rule");
        assertEquals("Segment name is required (e.g. NM1).", closeAlert());
        text("#segmField", "nm1");
        click("Add Rule");
        text("#txField", "*");
        text("#segmField", "CLM");
        robot.interact(() -> this.<ComboBox<String>>node("#elemCombo").setValue("5"));
        text("#valueField", "*");
        click("Add Rule");
        // The saved list afterwards holds only the CLM rule, so row 0 must be the 837/NM1 rule,
        // listed before the "*" rule.
        selectFirstRow("#rulesTable");
        click("Delete Selected");
        click("Save");
        // The element chosen as "5" in the combo is stored as the number 5.
        assertEquals(List.of(new DisableRule("*", "CLM", 5, "*")), DisableRulesController.loadRules(reread()));
    }

    @Test
    void customRulesAddRefuseBadRegexDeleteSave() throws Exception {
        open("CustomRulesView.fxml");
        // Four attempts yield three rows because the pattern "[A-" cannot be compiled and that
        // rule is refused with an alert.
        addCustom("837", "NM1", "1", "OR", "82,PR");
        addCustom("837", "REF", "2", "FORMAT", "[A-");
        assertTrue(closeAlert().startsWith("Invalid regular expression"));
        addCustom("*", "REF", "2", "FORMAT", "\\d{2}");
        addCustom("*", "CLM", "3", "MANDATORY", null);
        assertEquals(3, this.<TableView<?>>node("#rulesTable").getItems().size());
        // Row 0 is the 837/NM1 rule; after deleting it, the saved list holds the two "*" rules in
        // the order they were added.
        selectFirstRow("#rulesTable");
        click("Delete Selected");
        click("Save");
        // A MANDATORY rule added without a value is stored with an empty string as its value.
        assertEquals(List.of(
                new CustomValidationRule("*", "REF", 2, CustomValidationRule.RuleType.FORMAT, "\\d{2}"),
                new CustomValidationRule("*", "CLM", 3, CustomValidationRule.RuleType.MANDATORY, "")),
                CustomRulesController.loadRules(reread()));
    }

    private void addCustom(String tx, String segm, String elem, String type, String value) {
        text("#txField", tx);
        text("#segmField", segm);
        robot.interact(() -> {
            this.<ComboBox<String>>node("#elemCombo").setValue(elem);
            ComboBox<String> types = node("#ruleTypeCombo");
            // The first rule type whose label starts with the given prefix wins; orElseThrow fails
            // the test when none matches.
            types.setValue(types.getItems().stream().filter(t -> t.startsWith(type)).findFirst().orElseThrow());
        });
        // The value field must already be disabled exactly when no value is passed, MANDATORY
        // here, so choosing the type is what toggles it.
        assertEquals(value == null, node("#ruleValueField").isDisabled());
        if (value != null) text("#ruleValueField", value);
        click("Add Rule");
    }

    @Test
    void aboutShowsProgramName() throws Exception {
        open("AboutView.fxml");
        assertTrue(stage.isShowing());
        // Looks for a label with this exact text among all labels in the window.
        assertNotNull(robot.lookup(".label").match(LabeledMatchers.hasText("Lorrenex EDI Validator")).<Label>query());
    }
}
