/*
 * Starts the desktop application. It prepares the database in the per-user application data
 * directory, loads persisted settings and initializes LicenseService from them, in that order. It
 * then loads the main FXML view and hands the same settings to its controller. The window title
 * reflects whether a Pro license is active at that point. The stage opens at 1600 by 800 and
 * cannot shrink below that size.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.config.AppProperties;
import com.lorrenex.edivalx.config.LicenseService;
import com.lorrenex.edivalx.config.UserDirectory;
import com.lorrenex.edivalx.config.UserSettings;
import com.lorrenex.edivalx.db.DatabaseCopy;

import java.net.URL;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MainApp extends Application {

    /**
     * Read once at class load and passed both to the app data directory lookup and to
     * UserSettings.
     */
    private static final String APP_NAME = AppProperties.getInstance().get("app.name");
    private static final String SETTINGS_FILE = "settings.properties";

    @Override
    public void start(Stage primaryStage) throws Exception {
        try {
                log.info("Starting JavaFX application");

                // Prepare the database in the application data directory before showing UI
                DatabaseCopy dbCopy = new DatabaseCopy();
                // Runs before settings and UI are loaded, so the database is in place before any
                // view starts.
                dbCopy.initialize(UserDirectory.getAppDataDirectory(APP_NAME));

                String dbconn = AppProperties.getInstance().get("database.connection");
                log.info("dbconn: " + dbconn);

                // Load persisted user settings
                UserSettings userSettings = new UserSettings(APP_NAME, SETTINGS_FILE);

                // Initialize license service from the stored settings
                LicenseService.getInstance().initialize(userSettings);

                // Resolved relative to MainApp's package; a missing resource fails at once with a
                // clear message instead of a loader error.
                URL fxmlLocation = getClass().getResource("MainView.fxml");
                if (fxmlLocation == null) {
                    throw new RuntimeException("Cannot find MainView.fxml file. Make sure it's in the resources folder or same package as MainApp.java");
                }

                FXMLLoader loader = new FXMLLoader(fxmlLocation);
                Scene scene = new Scene(loader.load(), 1600, 800);

                // Pass userSettings to the main controller
                MainController mainController = loader.getController();
                // The controller exists only after load(), so the settings are passed afterwards.
                mainController.setUserSettings(userSettings);

                // The license service was initialized from settings above, so this check sees the
                // stored token's status.
                String licenseTitle = LicenseService.getInstance().isProLicense()
                        ? "Lorrenex EDI Validator — Pro License"
                        : "Lorrenex EDI Validator — Basic License";

                primaryStage.setTitle(licenseTitle);
                primaryStage.setMinWidth(1600);
                primaryStage.setMinHeight(800);
                primaryStage.setScene(scene);
                primaryStage.show();

        } catch (Exception e) {
            e.printStackTrace();
            log.error("Error loading FXML: {}", e.getMessage());
            // Rethrown so the launch fails and ends, rather than running on with no window
            throw e;
        }
    }
}
