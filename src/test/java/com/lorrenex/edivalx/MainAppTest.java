/*
 * Runs the real application start with user.home redirected to a new temporary folder, then checks
 * what the first start left there and how the window was sized and titled. A second test points
 * user.home at a folder where the data directory name is taken by a plain file. It calls start on
 * a new stage and expects an exception with the stage not showing. user.home is put back after
 * that test's change and again after all tests.
 */
package com.lorrenex.edivalx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Program start through MainApp, with the user's home pointed at a temporary folder so the data
 * folder it prepares is a fresh one.
 */
@ExtendWith(ApplicationExtension.class)
class MainAppTest {

    /**
     * Keeps the real home so restoreHome can set it back for the rest of the run.
     */
    private static String savedHome;
    private static Path home;
    private Stage stage;

    @BeforeAll
    static void freshHome() throws Exception {
        savedHome = System.getProperty("user.home");
        home = Files.createTempDirectory("edivalx-home");
        System.setProperty("user.home", home.toString());
    }

    @AfterAll
    static void restoreHome() {
        System.setProperty("user.home", savedHome);
    }

    @Start
    void start(Stage stage) throws Exception {
        this.stage = stage;
        // The temporary home is already in place, because @BeforeAll runs before the @Start
        // method.
        new MainApp().start(stage);
    }

    @Test
    void firstStartCopiesDatabaseAndOpensBasicWindow() throws Exception {
        Path dataDir = home.resolve(".edivalx");
        // A size above zero shows the database file has content.
        assertTrue(Files.size(dataDir.resolve("edistddb.mv.db")) > 0);
        assertTrue(Files.exists(dataDir.resolve("settings.properties")));
        assertEquals("Lorrenex EDI Validator — Basic License", stage.getTitle());
        // The scene size is checked rather than the stage size, so window decorations do not
        // affect the numbers.
        assertEquals(1600, stage.getScene().getWidth());
        assertEquals(800, stage.getScene().getHeight());
    }

    @Test
    void startThatFailsEndsTheLaunchWithoutAWindow(FxRobot robot) throws Exception {
        // A plain file where the data folder should be: the database cannot be copied
        Path broken = Files.createTempDirectory("edivalx-home");
        // An empty file named .edivalx prevents a folder of that name from being created.
        Files.writeString(broken.resolve(".edivalx"), "");
        System.setProperty("user.home", broken.toString());
        // One-element arrays let the lambda hand back values read after interact returns, since
        // captured locals must be effectively final.
        Stage[] failing = new Stage[1];
        Exception[] thrown = new Exception[1];
        try {
            robot.interact(() -> {
                failing[0] = new Stage();
                try {
                    new MainApp().start(failing[0]);
                } catch (Exception e) {
                    thrown[0] = e;
                }
            });
        } finally {
            // Resets to the class's temporary home, not savedHome, so any later test in this class
            // still starts in that folder.
            System.setProperty("user.home", home.toString());
        }
        assertNotNull(thrown[0]);
        // When start throws, the stage is left hidden.
        assertFalse(failing[0].isShowing());
    }
}
