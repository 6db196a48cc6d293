/*
 * Seeds a database directory with the bundled edistddb.mv.db classpath resource; initialize copies
 * it only when no such file exists there yet.
 */
package com.lorrenex.edivalx.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class DatabaseCopy {

    private static final String DB_NAME = "edistddb";

    public void initialize(Path dbPath) throws IOException {
        if(isFirstRun(dbPath)){
            copyInitialDatabase(dbPath);
        }
    }

    private boolean isFirstRun(Path dbPath) {
        final Path dbFile = Paths.get(dbPath.toString(), DB_NAME + ".mv.db");
        try{
            return !Files.exists(dbFile);
        } catch (Exception e){
            log.error("Error copying database: {}", e.getMessage());
            // On any error the copy is skipped rather than attempted.
            return false;
        }
    }

    private void copyInitialDatabase(Path dbPath) throws IOException {
        // Null when the resource isn't packaged; then nothing is copied and no error is raised.
        final InputStream is = getClass().getResourceAsStream(String.format("/%s.mv.db", DB_NAME));
        if(is!=null) {
            final Path target = Paths.get(dbPath.toString(), DB_NAME + ".mv.db");
            try {
                // Without copy options this fails if the target now exists, and dbPath must
                // already exist.
                Files.copy(is, target);
            } finally {
                is.close();
            }
        }
    }

}
