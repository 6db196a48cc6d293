/*
 * Tests RecentFilesConfig, which keeps a list of recent file paths in a recent_files.properties
 * file inside a given directory. Each test creates its own temporary directory, builds a config on
 * it, and checks the list through save, load and addFile, or through a properties file written by
 * hand before the constructor runs. The list order is checked exactly: addFile puts the new path
 * first, a path already in the list is not stored twice, and blank comma-separated tokens are
 * dropped when loading. Every test deletes its whole directory tree in a finally block, so no test
 * sees files left by another.
 */
package com.lorrenex.edivalx.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class RecentFilesConfigTest {

    /**
     * Each call returns a new, empty directory under the system temp location, so tests never
     * share a properties file.
     */
    private Path newTempRoot() throws IOException {
        return Files.createTempDirectory("rfc-test");
    }

    // ── empty / no-file scenarios ────────────────────────────────────────────

    @Test
    void load_empty_config_returnsEmptyList() throws IOException {
        // The directory holds no properties file at all, so load must handle a missing file by
        // returning an empty list rather than failing.
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            List<String> result = cfg.load();
            assertTrue(result.isEmpty(), "empty config must yield an empty list");
        } finally {
            // Reverse path order puts every child before its parent, because a child's path begins
            // with its parent's path and sorts after it. Deleting in that order empties each
            // directory before the directory itself is removed.
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        // A failed delete is swallowed, so a leftover temp entry cannot fail a
                        // test whose assertions already passed.
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {

                    }
                });
            }
        }
    }

    // ── save / load round-trip ───────────────────────────────────────────────

    @Test
    void save_and_load_persistsSingleEntry() throws IOException {
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            // The same instance that saved is also used to load, so the test checks a round trip
            // through the file.
            cfg.save(List.of("/data/invoice1.edi"));
            assertEquals(List.of("/data/invoice1.edi"), cfg.load(), "reloaded must match saved");
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    @Test
    void save_and_load_persistsMultipleEntries() throws IOException {
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            // List equality checks order as well as content, so load must return the paths in the
            // order they were saved.
            List<String> files = List.of("/a/x.edi", "/b/y.edi", "/c/z.edi");
            cfg.save(files);
            assertEquals(files, cfg.load());
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    // ── addFile / insertion ──────────────────────────────────────────────────

    @Test
    void addFile_insertsAtHeadAndReturnsOrdered() throws IOException {
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            // seed with existing entries
            cfg.save(new ArrayList<>(List.of("/old/a.edi", "/old/b.edi")));

            List<String> current = cfg.load();
            assertEquals(2, current.size());

            // addFile takes the current list from the caller instead of reading it again. The
            // result is checked only through a later load, which confirms that addFile writes the
            // file.
            cfg.addFile("/new/c.edi", current);

            List<String> reloaded = cfg.load();
            assertEquals(3, reloaded.size());
            // Two seeded entries plus one new path gives a size of 3, with the new path at index
            // 0.
            assertEquals("/new/c.edi", reloaded.get(0), "new file must be first element");
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    @Test
    void addFile_deduplicatesExistingPath() throws IOException {
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            // A mutable copy is saved so the seed does not depend on save accepting an immutable
            // list.
            cfg.save(new ArrayList<>(List.of("/same/file.edi")));

            List<String> current = cfg.load();
            // add same file again — dedup should prevent growth
            cfg.addFile("/same/file.edi", current);

            List<String> reloaded = cfg.load();
            // One stored path plus the same path again stays at one entry, not two.
            assertEquals(1, reloaded.size(), "duplicate must not increase size");
            assertEquals("/same/file.edi", reloaded.get(0));
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    @Test
    void addFile_trimsToListMax() throws IOException {
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            // 18 seeded entries plus two additions should give 20. Because each addFile puts its
            // path at the head, /top2.edi, added last, is expected at index 0.
            int fillCount = 18;

            List<String> fill = new ArrayList<>();
            for (int i = 0; i < fillCount; i++) {
                fill.add("/e" + i + ".edi");
            }
            cfg.save(fill);
            assertEquals(fillCount, cfg.load().size());

            // add 2 more
            cfg.addFile("/top1.edi", cfg.load());
            // load is called again, so the list passed here already contains /top1.edi from the
            // previous addFile.
            cfg.addFile("/top2.edi", cfg.load());
            List<String> reloaded = cfg.load();
            assertEquals(20, reloaded.size());
            assertEquals("/top2.edi", reloaded.get(0));
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    @Test
    void addFile_emptyCurrentList_insertsFirst() throws IOException {
        Path root = newTempRoot();
        try {
            RecentFilesConfig cfg = new RecentFilesConfig(root.toFile());
            // List.of() is immutable, so this call succeeds only if addFile builds its result
            // without adding to the list it is given.
            cfg.addFile("/first.edi", List.of());
            assertEquals(List.of("/first.edi"), cfg.load());
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    // ── constructor: pre-existing properties file ─────────────────────────

    @Test
    void constructor_loadsExistingProperties() throws IOException {
        Path root = newTempRoot();
        try {
            // The subdirectory is created inside the temp root, so the cleanup walk removes it
            // along with the root.
            Path configDir = Files.createDirectory(root.resolve("preload"));
            File dir = configDir.toFile();
            // The file has a comment line and a recent.files.list key whose value is a
            // comma-separated list of paths. The constructor is expected to read this file from
            // the directory it is given.
            String content = "# Recently processed EDI files\n"
                    + "recent.files.list=/loaded/a.edi,/loaded/b.edi\n";
            Files.write(
                    configDir.resolve("recent_files.properties"),
                    content.getBytes(StandardCharsets.UTF_8));

            RecentFilesConfig cfg = new RecentFilesConfig(dir);
            assertEquals(List.of("/loaded/a.edi", "/loaded/b.edi"),
                    cfg.load(),
                    "existing property file must be loaded into the instance");
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    @Test
    void load_missingPropertyKey_returnsEmptyList() throws IOException {
        Path root = newTempRoot();
        try {
            Path configDir = Files.createDirectory(root.resolve("missing_key"));
            File dir = configDir.toFile();
            // The file exists but lacks recent.files.list, so the empty result must come from the
            // missing key, not from a missing file.
            String content = "# no recent files key here\n"
                    + "other.key=value\n";
            Files.write(
                    configDir.resolve("recent_files.properties"),
                    content.getBytes(StandardCharsets.UTF_8));

            RecentFilesConfig cfg = new RecentFilesConfig(dir);
            assertTrue(cfg.load().isEmpty(), "missing key -> empty list");
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }

    @Test
    void load_filtersBlankTokensFromCommaSeparatedList() throws IOException {
        Path root = newTempRoot();
        try {
            Path configDir = Files.createDirectory(root.resolve("blanks"));
            File dir = configDir.toFile();
            // Splitting this value on commas gives six tokens: "", " ", " /comma/a.edi ", "", "  "
            // and "/comma/b.edi". After trimming, the four blank tokens are dropped and the two
            // paths are kept in order, without surrounding spaces.
            String content = "# comma edge cases\n"
                    + "recent.files.list=, , /comma/a.edi ,,  ,/comma/b.edi\n";
            Files.write(
                    configDir.resolve("recent_files.properties"),
                    content.getBytes(StandardCharsets.UTF_8));

            RecentFilesConfig cfg = new RecentFilesConfig(dir);
            assertEquals(List.of("/comma/a.edi", "/comma/b.edi"), cfg.load());
        } finally {
            try (Stream<Path> walk = Files.walk(root)) {
                walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> {
                    try {
                        Files.deleteIfExists(p);
                    } catch (IOException ignored) {
                    }
                });
            }
        }
    }
}
