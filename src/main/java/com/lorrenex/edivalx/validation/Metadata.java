/*
 * Builds an in-memory schema for one release and transaction set from database rows: load() reads
 * the ordered segment list, turns each row into a loop-based path, and caches element, composite
 * and syntax-rule lists per segment, while value definitions are fetched later in one batch on the
 * first definitions() call. The path list, its first-index map and the per-path repeat entries are
 * filled in the same pass over transSegments, and walk() uses those paths to list the child,
 * sibling and ancestor-level paths reachable from a position.
 */
package com.lorrenex.edivalx.validation;

import com.lorrenex.edivalx.db.DatabaseManager;
import com.lorrenex.edivalx.mapper.CompositeMapper;
import com.lorrenex.edivalx.mapper.DefinitionMapper;
import com.lorrenex.edivalx.mapper.ElementMapper;
import com.lorrenex.edivalx.mapper.SegmentMapper;
import com.lorrenex.edivalx.mapper.SyntaxRuleMapper;
import com.lorrenex.edivalx.model.Definition;
import com.lorrenex.edivalx.model.Element;
import com.lorrenex.edivalx.model.Segment;
import com.lorrenex.edivalx.model.SyntaxRule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.session.SqlSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schema metadata for one release+transaction pair.
 * Loaded from the database by load(); value definitions are loaded lazily on first access.
 */
public class Metadata {

    private static final Logger log = LoggerFactory.getLogger(Metadata.class);

    public final String release;
    public final String tsNum;

    /**
     * Segment rows in database order; xPaths gets exactly one entry per row, at the same index.
     */
    public final List<Segment> transSegments = new ArrayList<>();
    /**
     * Element lists keyed by segment ID, filled once per distinct segment by loadSegment.
     */
    public final Map<String, List<Element>> segms = new HashMap<>();
    /**
     * Sub-element lists keyed by composite element ID.
     */
    public final Map<String, List<Element>> elems = new HashMap<>();
    /**
     * Definition lists keyed by element ID; stays empty until definitions() is first called.
     */
    public final Map<String, List<Definition>> defs = new HashMap<>();
    /**
     * Keyed by either a segment ID or a composite ID; IDs with no rules get no entry, so syntax()
     * returns null for them.
     */
    public final Map<String, List<SyntaxRule>> syntaxes = new HashMap<>();
    /**
     * The same path can appear at several indexes when rows produce equal paths.
     */
    public final List<String> xPaths = new ArrayList<>();
    /**
     * Holds only true entries, for paths of rows whose requirement flag is M; a missing key means
     * not mandatory.
     */
    public final Map<String, Boolean> xPathsMnd = new HashMap<>();
    /**
     * When a path occurs more than once, the later row's entry replaces the earlier one.
     */
    public final Map<String, RepeatCount> rpts = new HashMap<>();

    /**
     * Maps a path to its first index in xPaths, so findXPathIndex resolves duplicate paths to the
     * earliest occurrence.
     */
    private final Map<String, Integer> xPathIdx = new HashMap<>();
    /**
     * Set at the start of loadAllDefinitions, so the batch query runs at most once per instance.
     */
    private boolean defsReady = false;

    private Metadata(String release, String tsNum) {
        this.release = release;
        this.tsNum = tsNum;
    }

    /**
     * Loads metadata for the given release and transaction number from the database.
     *
     * @param release Release identifier
     * @param tsNum   Transaction number
     * @return Loaded Metadata instance
     */
    public static Metadata load(String release, String tsNum) throws Exception {
        Metadata meta = new Metadata(release, tsNum);
        // The session is closed once structure, elements and syntax rules are read; definitions
        // later open a session of their own.
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            meta.loadTransSegments(session, release, tsNum);
        }
        return meta;
    }

    // ─── Accessors ───────────────────────────────────────────────────────

    public List<Element> elements(String segmId) {
        return segms.get(segmId);
    }

    public List<SyntaxRule> syntax(String segmElemId) {
        return syntaxes.get(segmElemId);
    }

    public RepeatCount repeats(String xpath) {
        return rpts.get(xpath);
    }

    /**
     * Returns value-definitions for a given element ID.
     * Lazily batch-loads ALL definitions for the whole transaction on first call
     * (one IN-query instead of one query per element).
     */
    public List<Definition> definitions(String elemId) {
        if (!defsReady) {
            loadAllDefinitions();
        }
        // Returns an empty list for a loaded element with no definitions, and null for an ID
        // outside this transaction or for every ID if the batch load failed.
        return defs.get(elemId);
    }

    /**
     * Returns element by segment ID and 0-based element index.
     */
    public Element getElement(String segmId, int elemIdx) {
        List<Element> elemArr = segms.get(segmId);
        if (elemArr == null) return null;
        // Returns null rather than throwing when the index is at or past the element count, e.g.
        // index 5 on a segment with 5 elements.
        if (elemIdx >= elemArr.size()) return null;
        return elemArr.get(elemIdx);
    }

    /**
     * Returns sub-element by composite element ID and 0-based sub-element index.
     */
    public Element getSubelement(String elemId, int subelemIdx) {
        List<Element> subelemArr = elems.get(elemId);
        if (subelemArr == null) return null;
        if (subelemIdx >= subelemArr.size()) return null;
        return subelemArr.get(subelemIdx);
    }

    /**
     * Resets all repeat counters.
     */
    public void resetRepeatCounts() {
        // Counters live on the RepeatCount objects held by this instance, so counts carry over
        // between uses until this runs.
        for (RepeatCount rc : rpts.values()) {
            rc.segmRpt = 0;
            rc.loopRpt = 0;
        }
    }

    /**
     * Returns the index of the given xpath in xPaths, or -1 if not found.
     */
    public int findXPathIndex(String path) {
        Integer idx = xPathIdx.get(path);
        return idx != null ? idx : -1;
    }

    /**
     * Walks the loop structure for the current path.
     * Returns siblings + children (used during validation).
     *
     * @param cindex index of the current path in xPaths
     */
    public List<String> walk(int cindex) throws Exception {
        // Collects, in order, the current path's children, its later siblings, each ancestor with
        // its later siblings, then the top-level paths before the outermost ancestor; duplicates
        // are kept. Example with [/ST, /BEG, /N1, /N1/N3, /N1/N4, /PO1, /SE], walk(3) gives
        // /N1/N3, /N1/N4, then /N1, /PO1, /SE, then /ST, /BEG.
        List<String> items = new ArrayList<>();
        walkNestedLoop(cindex, items);
        walkLoop(cindex, items, xPaths.size());
        int idx = cindex;
        int prev = idx;
        int xcount = 0;
        while (true) {
            String cpath = xPaths.get(idx);
            int lastSlash = cpath.lastIndexOf('/');
            // A top-level path such as /N1 has its only slash at position 0, so the climb ends
            // there.
            if (lastSlash <= 0) break;
            String stepback = cpath.substring(0, lastSlash);
            idx = findXPathIndex(stepback);
            // Stops when the parent path never occurs as a row of its own.
            if (idx <= -1) break;
            walkLoop(idx, items, xPaths.size());
            // prev ends as the index of the outermost ancestor reached, which bounds the final
            // scan.
            prev = idx;
            if (++xcount > 100_000) throw new Exception("Walk exceeded 100,000 iterations; potential infinite loop at index " + cindex);
        }
        // The ancestor scans only look forward, so this adds paths sharing the parent of xPaths[0]
        // that lie before prev.
        walkLoop(0, items, prev);
        return items;
    }

    private void walkLoop(int cindex, List<String> items, int limit) {
        String cpath = xPaths.get(cindex);
        for (int i = cindex; i < limit && i < xPaths.size(); i++) {
            if (isSameParent(cpath, xPaths.get(i))) {
                items.add(xPaths.get(i));
            }
        }
    }

    private void walkNestedLoop(int cindex, List<String> items) {
        // Appending /_ makes the probe's parent equal the current path, so the same-parent test
        // picks out its direct children.
        String cpath = xPaths.get(cindex) + "/_";
        for (int i = cindex; i < xPaths.size(); i++) {
            if (isSameParent(cpath, xPaths.get(i))) {
                items.add(xPaths.get(i));
            }
        }
    }

    /**
     * Compares the text before the last slash; a path with no slash or only a leading one has
     * parent "", so /ST and /SE count as siblings.
     */
    private boolean isSameParent(String cpath, String path) {
        int s1 = cpath.lastIndexOf('/');
        String root1 = s1 > 0 ? cpath.substring(0, s1) : "";
        int s2 = path.lastIndexOf('/');
        String root2 = s2 > 0 ? path.substring(0, s2) : "";
        return root1.equals(root2);
    }

    // ─── Loading ─────────────────────────────────────────────────────────

    private void loadTransSegments(SqlSession session, String release, String tsNum) throws Exception {
        SegmentMapper segMapper = session.getMapper(SegmentMapper.class);
        List<Segment> segments = segMapper.findByTsNum(release, tsNum);
        // An unknown release or transaction fails the whole load instead of yielding empty
        // metadata.
        if (segments == null || segments.isEmpty()) {
            throw new Exception("Transaction [" + tsNum + "] not found in release [" + release + "]");
        }

        transSegments.addAll(segments);

        // loopLevel is the previous row's level; loopStack holds the names of the loops currently
        // open.
        int loopLevel = 0;
        List<String> loopStack = new ArrayList<>();

        for (Segment segm : transSegments) {
            String segmId = segm.getSegmId();
            int level = segm.getLevel() != null ? segm.getLevel() : 0;
            int loopStart = segm.getLoopStart() != null ? segm.getLoopStart() : 0;

            // Maintain the loop stack that forms the segment's xpath
            if ("SE".equals(segmId)) {
                // SE closes every loop, so its path is /SE.
                loopStack.clear();
            } else if ("LS".equals(segmId)) {
                // LS drops up to two open entries and then becomes an entry itself; its path is
                // the stack alone.
                if (!loopStack.isEmpty()) {
                    loopStack.remove(loopStack.size() - 1);
                    if (!loopStack.isEmpty()) {
                        loopStack.remove(loopStack.size() - 1);
                    }
                }
                loopStack.add(segmId);
            } else if ("LE".equals(segmId)) {
                if (!loopStack.isEmpty()) {
                    loopStack.remove(loopStack.size() - 1);
                    if (!loopStack.isEmpty()) {
                        loopStack.remove(loopStack.size() - 1);
                    }
                }
            } else if (level > loopLevel) {
                // A deeper level opens a loop named after this segment.
                loopStack.add(segmId);
            } else if (level == loopLevel && loopStart == 1) {
                // At the same level, a loop-start flag replaces the innermost loop with one named
                // after this segment.
                if (!loopStack.isEmpty()) {
                    loopStack.remove(loopStack.size() - 1);
                }
                loopStack.add(segmId);
            } else if (level < loopLevel) {
                // Pops one loop per level climbed, stopping early if the stack runs empty.
                for (; level < loopLevel; loopLevel--) {
                    if (loopStack.isEmpty()) break;
                    loopStack.remove(loopStack.size() - 1);
                }
                if (loopStart == 1) {
                    if (!loopStack.isEmpty()) {
                        loopStack.remove(loopStack.size() - 1);
                    }
                    loopStack.add(segmId);
                }
            }

            loopLevel = level;

            StringBuilder pathBuilder = new StringBuilder();
            for (String s : loopStack) {
                pathBuilder.append('/').append(s);
            }
            // A loop-start segment is already named by its stack entry, so it is not appended
            // again: stack [N1] gives /N1 for the N1 loop start and /N1/N3 for a following N3.
            if (loopStart == 0 && !"LS".equals(segmId)) {
                pathBuilder.append('/').append(segmId);
            }

            String path = pathBuilder.toString();
            if ("M".equals(segm.getReq())) {
                xPathsMnd.put(path, true);
            }
            if (!xPathIdx.containsKey(path)) {
                xPathIdx.put(path, xPaths.size());
            }
            xPaths.add(path);

            // parseMax turns null, empty, ">"-prefixed or unparsable limits into -1.
            int segmMax = RepeatCount.parseMax(segm.getMaxLoop());
            int loopMax = RepeatCount.parseMax(segm.getLoopRpt());
            rpts.put(path, new RepeatCount(segmMax, loopMax, loopStart));

            // Element data is keyed by segment ID, so a segment appearing in several rows is read
            // once.
            loadSegment(session, release, segmId);
        }
    }

    private void loadSegment(SqlSession session, String release, String segmId) {
        if (segms.containsKey(segmId)) return;

        ElementMapper elemMapper = session.getMapper(ElementMapper.class);
        SyntaxRuleMapper syntaxMapper = session.getMapper(SyntaxRuleMapper.class);

        // Load elements for this segment
        List<Element> elemList = elemMapper.findByParentId(release, segmId);
        // A segment with no element rows still gets an empty list, which elements() tells apart
        // from an unknown ID.
        if (elemList == null) elemList = new ArrayList<>();

        // Load syntax rules for this segment
        List<SyntaxRule> syntaxList = syntaxMapper.findBySegmElemId(release, segmId);
        if (syntaxList != null && !syntaxList.isEmpty()) {
            syntaxes.put(segmId, syntaxList);
        }

        // Load composite (sub-element) definitions
        for (Element e : elemList) {
            // Only elements flagged as composites have sub-element lists loaded.
            if (Boolean.TRUE.equals(e.getSubelements())) {
                loadComposite(session, release, e.getElemId());
            }
        }

        // Stored after its composites are loaded; the guard at the top of this method checks for
        // this entry.
        segms.put(segmId, elemList);
    }

    private void loadComposite(SqlSession session, String release, String compositeId) {
        // A composite used by several segments is read once.
        if (elems.containsKey(compositeId)) return;

        CompositeMapper compositeMapper = session.getMapper(CompositeMapper.class);
        SyntaxRuleMapper syntaxMapper = session.getMapper(SyntaxRuleMapper.class);
        List<Element> subelemList = compositeMapper.findByParentId(release, compositeId);
        if (subelemList == null) subelemList = new ArrayList<>();
        List<SyntaxRule> syntaxList = syntaxMapper.findBySegmElemId(release, compositeId);
        if (syntaxList != null && !syntaxList.isEmpty()) {
            syntaxes.put(compositeId, syntaxList);
        }
        elems.put(compositeId, subelemList);
    }

    private void loadAllDefinitions() {
        // Set before the query, so a failed load is not retried and definitions() then returns
        // null for every ID.
        defsReady = true;
        // 1. Collect every non-composite element ID across all loaded segments
        Set<String> seen = new LinkedHashSet<>();
        for (List<Element> elemList : segms.values()) {
            for (Element e : elemList) {
                // Composite IDs are not queried; their component IDs are collected below.
                if (!Boolean.TRUE.equals(e.getSubelements())) {
                    seen.add(e.getElemId());
                }
            }
        }
        // Component elements of the composites, so their codes are checked too
        for (List<Element> elemList : elems.values()) {
            for (Element e : elemList) {
                seen.add(e.getElemId());
            }
        }
        // With no element IDs, no query is made and defs stays empty.
        if (seen.isEmpty()) return;

        // 2. One IN-query to load all definitions
        List<String> elemIds = new ArrayList<>(seen);
        try (SqlSession session = DatabaseManager.getInstance().openSession()) {
            DefinitionMapper defMapper = session.getMapper(DefinitionMapper.class);
            List<Definition> allDefs = defMapper.findByElemIds(release, elemIds);
            if (allDefs == null) allDefs = new ArrayList<>();

            // Pre-populate map with empty lists so null check works correctly
            for (String id : elemIds) defs.put(id, new ArrayList<>());
            // Fill in the results
            for (Definition d : allDefs) {
                // computeIfAbsent also keeps rows whose element ID was not in the requested list.
                defs.computeIfAbsent(d.getElemId(), k -> new ArrayList<>()).add(d);
            }
        } catch (Exception ex) {
            // Definitions stay unloaded on error; only a warning is logged
            log.warn("Failed to batch-load definitions for {}/{}: {}", release, tsNum, ex.getMessage());
        }
    }
}
