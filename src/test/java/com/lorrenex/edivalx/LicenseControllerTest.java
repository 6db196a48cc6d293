/*
 * Exercises the license dialog against a local HTTP server that counts every request under
 * /api/keys/ and answers 404 with no body. The server starts once per class, and its address is
 * published through the license.api.url system property before any view loads. For each test,
 * start saves a token whose payload says license "basic" and then loads the view with those
 * settings. Tests click through the dialog, read the resulting alert through answerAlert, and
 * check the request count, the license field and the shared LicenseService.
 */
package com.lorrenex.edivalx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.UserSettings;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * The License dialog through LicenseView.fxml and LicenseController. The licence server is a
 * stand-in started here (like stubs/LicenseServerStub.java it answers every /api/keys/... with
 * 404); the dialog starts with a stored token that grants nothing (license "basic").
 */
class LicenseControllerTest extends ApplicationTest {

    /**
     * Settings folder used only by these tests.
     */
    private static final String APP = "edivalx-test-license";
    /**
     * Static because the server is created once, so the count runs across every test in the class.
     */
    private static final AtomicInteger requests = new AtomicInteger();
    private static HttpServer server;
    private UserSettings settings;
    private Stage stage;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/keys/", exchange -> {
            requests.incrementAndGet();
            // A length of -1 sends the 404 with no response body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        // Read by each LicenseController when it is created, i.e. when start() loads the FXML.
        System.setProperty("license.api.url", "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
        System.clearProperty("license.api.url");
    }

    @Override
    public void start(Stage stage) throws Exception {
        this.stage = stage;
        // The token joins a header, the URL-safe base64 of this JSON without padding, and a last
        // segment with dots, so the dialog can read the license type "basic" from its middle part.
        String payload = "{\"application\":\"edivalx\",\"email\":\"buyer@example.com\","
                + "\"license\":\"basic\",\"expires\":4102444800}";
        settings = new UserSettings(APP, "settings.properties");
        settings.set("jwt.token", "e30." + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".x");
        // Written to disk so that any new UserSettings over this folder starts from this token.
        settings.save();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("LicenseView.fxml"));
        stage.setScene(new Scene(loader.load()));
        ((LicenseController) loader.getController()).setUserSettings(settings);
        stage.show();
    }

    /** Waits for the alert, returns its text and closes it with OK. */
    private String answerAlert() throws Exception {
        // The alert can appear only after the server call returns, so this polls for up to 10
        // seconds, then lets pending FX events settle before reading the text.
        WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> lookup(".dialog-pane").tryQuery().isPresent());
        WaitForAsyncUtils.waitForFxEvents();
        DialogPane pane = lookup(".dialog-pane").queryAs(DialogPane.class);
        String text = pane.getContentText();
        // fire() presses OK on the FX thread without moving the mouse.
        interact(() -> ((Button) pane.lookupButton(ButtonType.OK)).fire());
        return text;
    }

    @Test
    void activateAgainstRefusingServerShowsNotActivated() throws Exception {
        clickOn("#emailField").write("buyer@example.com");
        clickOn("#activateButton");
        assertEquals("License is not activated. It takes up to 24 hours after purchase to activate Pro "
                + "license. Please try again later.", answerAlert());
        // One activation sent exactly one request to the server.
        assertEquals(1, requests.get());
        assertFalse(LicenseService.getInstance().isProLicense());
        // The refused activation leaves the displayed license at "basic".
        assertEquals("basic", lookup("#licenseTypeField").queryAs(TextField.class).getText());
    }

    @Test
    void activateAgainstUnreachableServerShowsFallbackText() throws Exception {
        // Nothing listens on port 1; the view is loaded again so its controller reads the address.
        String url = System.setProperty("license.api.url", "http://127.0.0.1:1");
        try {
            interact(() -> {
                // start runs again on the FX thread, building a new controller that reads the
                // port-1 address; the existing stage is reused.
                start(stage);
                return null;
            });
        } finally {
            System.setProperty("license.api.url", url);
        }
        clickOn("#emailField").write("buyer@example.com");
        clickOn("#activateButton");
        // A connection failure produces the generic message, not the not-activated one.
        assertEquals("Unknown error occurred.", answerAlert());
    }

    @Test
    void activateWithEmptyEmailIsRefused() throws Exception {
        int before = requests.get();
        clickOn("#activateButton");
        assertEquals("Please enter your email address.", answerAlert());
        // An empty email is refused before any request is sent, so the count does not change.
        assertEquals(before, requests.get());
    }

    @Test
    void removeClearsStoredToken() throws Exception {
        assertEquals("basic", lookup("#licenseTypeField").queryAs(TextField.class).getText());
        clickOn("Remove License");
        // The confirmation alert is dismissed without checking its text.
        answerAlert();
        // Removal leaves an empty string under jwt.token on disk, not an absent key.
        assertEquals("", new UserSettings(APP, "settings.properties").get("jwt.token", null));
        assertEquals("", lookup("#licenseTypeField").queryAs(TextField.class).getText());
        assertFalse(LicenseService.getInstance().isProLicense());
    }
}
