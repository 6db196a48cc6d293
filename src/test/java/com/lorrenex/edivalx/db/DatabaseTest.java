/*
 * Runs the MyBatis mappers against the bundled standards database and checks that SettingsDatabase
 * creates its table. The first test copies the database resource into the app data directory and
 * then opens a session through DatabaseManager. It reads known rows for one release, inserts rows
 * under release "TEST", reads them back in the same session, and rolls back. A second session then
 * confirms the rows are gone. The second test points SettingsDatabase at a temporary directory and
 * queries H2's INFORMATION_SCHEMA directly.
 */
package com.lorrenex.edivalx.db;

import com.lorrenex.edivalx.config.UserDirectory;
import com.lorrenex.edivalx.mapper.CompositeMapper;
import com.lorrenex.edivalx.mapper.DefinitionMapper;
import com.lorrenex.edivalx.mapper.ElementMapper;
import com.lorrenex.edivalx.mapper.SegmentMapper;
import com.lorrenex.edivalx.mapper.SyntaxRuleMapper;
import com.lorrenex.edivalx.mapper.TransactionMapper;
import com.lorrenex.edivalx.model.Definition;
import com.lorrenex.edivalx.model.Element;
import com.lorrenex.edivalx.model.Segment;
import com.lorrenex.edivalx.model.SyntaxRule;
import com.lorrenex.edivalx.model.Transaction;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTest {

    /**
     * Release code passed to every standards lookup in the first test.
     */
    private static final String R = "005010X222A1";

    /** Every mapper statement against the built database; the inserts are rolled back. */
    @Test
    void everyMapperStatementRunsOnTheBundledDatabase() throws Exception {
        // Copies the resource over any existing file of that name, before any session is opened in
        // this test.
        try (InputStream src = getClass().getResourceAsStream("/edistddb.mv.db")) {
            Files.copy(src, UserDirectory.getAppDataDirectory("edivalx").resolve("edistddb.mv.db"),
                    StandardCopyOption.REPLACE_EXISTING);
        }
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            TransactionMapper transactions = session.getMapper(TransactionMapper.class);
            SegmentMapper segments = session.getMapper(SegmentMapper.class);
            ElementMapper elements = session.getMapper(ElementMapper.class);
            DefinitionMapper definitions = session.getMapper(DefinitionMapper.class);
            assertEquals("837", transactions.findByTsNum(R, "837").getTsNum());
            assertEquals(1, transactions.findByRelease(R).size());
            // The 837 segment table has 77 rows in table order: index 0 is ST and index 76 is SE.
            List<Segment> table = segments.findByTsNum(R, "837");
            assertEquals(77, table.size());
            assertEquals(List.of("ST", "SE"), List.of(table.get(0).getSegmId(), table.get(76).getSegmId()));
            // getLoopRpt returns a String, hence Integer.valueOf so it compares equal to the int 3
            // in the list.
            assertEquals(List.of(2010, 2, 3, 1), List.of(table.get(9).getLoopId(), table.get(9).getLevel(),
                    Integer.valueOf(table.get(9).getLoopRpt()), table.get(9).getLoopStart()));
            // Segments outside any loop, such as ST, carry a null loop id.
            assertNull(table.get(0).getLoopId());
            List<Element> clm = elements.findByParentId(R, "CLM");
            assertEquals(20, clm.size());
            assertTrue(clm.get(4).getSubelements());
            // Index 1 is CLM02, type R with sizes 1 to 18; index 4 is a composite and is reused
            // below as an insert source.
            assertEquals(List.of("R", 1, 18), List.of(clm.get(1).getTyp(), clm.get(1).getMinSize(), clm.get(1).getMaxSize()));
            assertEquals("1325", session.getMapper(CompositeMapper.class).findByParentId(R, "C023").get(2).getElemId());
            assertEquals(List.of("CH", "RP"), definitions.findByElemId(R, "640").stream().map(Definition::getCode).toList());
            assertTrue(definitions.findElemIdsWithDefinitions(R).contains("1332"));
            // Five definitions across both ids; since 640 alone has two (CH, RP), 1068 supplies
            // three.
            assertEquals(5, definitions.findByElemIds(R, List.of("640", "1068")).size());
            SyntaxRule rule = session.getMapper(SyntaxRuleMapper.class).findBySegmElemId(R, "FRM").get(0);
            assertEquals(List.of(2, 3, 4, 5), List.of(rule.getPos1(), rule.getPos2(), rule.getPos3(), rule.getPos4()));
            assertTrue(rule.isAtLeastOne() && !rule.isEither());

            // The inserts reuse rows already read, re-keyed to release "TEST" and set "999", so
            // every other column holds real data.
            Transaction transaction = new Transaction();
            transaction.setTsRelease("TEST");
            transaction.setTsNum("999");
            transactions.insert(transaction);
            Segment segment = table.get(9);
            segment.setTsRelease("TEST");
            segment.setTsNum("999");
            segments.insert(segment);
            Element element = clm.get(4);
            element.setTsRelease("TEST");
            elements.insert(element);
            assertEquals(1, transactions.findByRelease("TEST").size());
            // The "3" copied from row 9 shows the insert keeps the loop columns.
            assertEquals("3", segments.findByTsNum("TEST", "999").get(0).getLoopRpt());
            assertEquals("C023", elements.findByParentId("TEST", "CLM").get(0).getElemId());
            // Rolling back removes all three uncommitted inserts, which the second session
            // confirms by finding no "TEST"/"999" transaction.
            session.rollback();
        }
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            assertNull(session.getMapper(TransactionMapper.class).findByTsNum("TEST", "999"));
        }
    }

    @Test
    void settingsDatabaseCreatesItsTable(@TempDir Path dir) throws Exception {
        SettingsDatabase.initialize(dir);
        // Opens the same H2 file, "settingsdb" inside the given directory, that initialize was
        // pointed at.
        try (Connection conn = DriverManager.getConnection("jdbc:h2:file:" + dir + "/settingsdb", "sa", "");
             ResultSet rs = conn.createStatement().executeQuery(
                     "SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'STOCKS'")) {
            // COUNT(*) always yields one row; the value 1 shows exactly one STOCKS table exists.
            assertTrue(rs.next());
            assertEquals(1, rs.getInt(1));
        }
    }
}
