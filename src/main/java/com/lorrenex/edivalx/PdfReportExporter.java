/*
 * Renders a list of validation error rows into a multi-page PDF and saves it to a file. export
 * drives a private flow helper that owns the open page content stream and a running Y position
 * that falls from the top margin. Each drawing call first checks whether its line fits above the
 * bottom margin and starts a new LETTER page if it does not. Each error becomes a bold header and
 * indented label/value lines, plus an optional monospaced window of up to nine neighbouring
 * segments with the failed one in bold red. The flow is closed before the document is saved, so
 * the last page's content stream is finished before it is written.
 */
package com.lorrenex.edivalx;

import com.lorrenex.edivalx.model.ValidationErrorItem;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

/**
 * Exports validation errors to a PDF report on LETTER pages.
 * <p>
 * Each error is written as a header line, its non-blank fields and, when the
 * segment index is known, a few surrounding EDI segments with the failed one
 * highlighted.
 */
public final class PdfReportExporter {

    /**
     * Segments shown on each side of the failed one, so a context window holds at most 2 * 4 + 1 =
     * 9 lines, fewer near either end of the list.
     */
    private static final int CONTEXT_LINES = 4;

    /**
     * Never instantiated; all work goes through the static export method.
     */
    private PdfReportExporter() {}

    /**
     * Writes the report to {@code dest} as a PDF file.
     *
     * @param rows      report rows
     * @param segments  all EDI segments used for context around each error
     * @param title     optional source file path shown in the header; may be null or blank
     * @param timestamp formatted "generated" datetime string for the header
     * @param dest      output file location
     */
    public static void export(List<ValidationErrorItem> rows,
                              List<String> segments,
                              String title,
                              String timestamp,
                              File dest) throws IOException {
        // The document outlives the flow. The inner try closes the last page's stream before
        // doc.save runs, and the outer try closes the document after saving or on any failure.
        try (PDDocument doc = new PDDocument()) {
            try (PdfFlow flow = new PdfFlow(doc)) {
                flow.drawTitle("EDI Validation Report");
                // The count is rows.size(), so an empty list still yields a one-page report with
                // just the header lines and a separator.
                flow.drawSubtitle("Generated: " + timestamp
                        + "   |   Errors: " + rows.size());
                if (title != null && !title.isBlank()) {
                    flow.drawSubtitle("File: " + title);
                }
                flow.drawSeparator();
                flow.addSpace(4);

                for (ValidationErrorItem item : rows) {
                    // Reserving 60 points keeps an error header from being stranded at the page
                    // foot. This only moves the start of the block; the lines after it still break
                    // pages one by one.
                    flow.ensureSpace(60);
                    flow.drawErrorHeader(String.format(
                            "#%d  |  Seg#%d  (%s)  Code: %s",
                            item.getSeq(), item.getSegmIndex(),
                            item.getSegmId(), item.getErrCode()));
                    flow.drawField("Category", item.getErrCodeDesc());
                    flow.drawField("Message", item.getMessage());
                    flow.drawField("Value",    item.getValue());
                    flow.drawField("Path",     item.getPath());

                    // The segment index is 1-based, so segment 1 maps to list slot 0. An index of
                    // 0 or less, or one past the list, skips the context block entirely.
                    int zeroIdx = item.getSegmIndex() - 1;
                    if (!segments.isEmpty() && zeroIdx >= 0 && zeroIdx < segments.size()) {
                        // The window is clamped to the list. With 20 segments and index 3 (zeroIdx
                        // 2), start = max(0, -2) = 0 and end = min(19, 6) = 6, so the header reads
                        // "segments 1-7".
                        int start = Math.max(0, zeroIdx - CONTEXT_LINES);
                        int end   = Math.min(segments.size() - 1, zeroIdx + CONTEXT_LINES);
                        flow.drawContextHeader("EDI Context (segments "
                                + (start + 1) + "-" + (end + 1) + ")");
                        for (int i = start; i <= end; i++) {
                            // The failed line gets a ">>>" marker and the others get three spaces,
                            // so with %4d padding the segment text lines up in one column.
                            boolean failed = i == zeroIdx;
                            flow.drawContextLine(
                                    String.format("%s [%4d] %s",
                                            failed ? ">>>" : "   ",
                                            i + 1,
                                            segments.get(i)),
                                    failed);
                        }
                    }
                    flow.addSpace(4);
                    flow.drawSeparator();
                    flow.addSpace(4);
                }
            }
            // Runs only after the flow's try block has closed the final content stream.
            doc.save(dest);
        }
    }

    // ------------------------------------------------------------------
    // Text-flow helper — tracks the current Y, adds pages when needed
    // ------------------------------------------------------------------

    private static final class PdfFlow implements AutoCloseable {

        /**
         * Page geometry is in PDF points. LETTER is 612 x 792, so CONTENT_W = 612 - 2 * 40 = 532.
         */
        private static final float PAGE_W   = PDRectangle.LETTER.getWidth();
        private static final float PAGE_H   = PDRectangle.LETTER.getHeight();
        private static final float MARGIN_X = 40f;
        private static final float MARGIN_Y = 44f;
        private static final float CONTENT_W = PAGE_W - 2 * MARGIN_X;

        /**
         * Line advances per text style, subtracted from y after each drawn line.
         */
        private static final float LS_TITLE   = 22f;
        private static final float LS_NORMAL  = 14f;
        private static final float LS_BODY    = 12f;
        private static final float LS_MONO    = 11f;

        private final PDDocument doc;
        private final PDType1Font regular;
        private final PDType1Font bold;
        private final PDType1Font mono;
        private final PDType1Font monoBold;

        /**
         * The content stream of the current page. It is replaced by newPage and set to null by
         * close.
         */
        private PDPageContentStream cs;
        /**
         * This is the baseline of the next line, measured up from the page bottom.
         */
        private float y;  // current Y, decreasing

        PdfFlow(PDDocument doc) throws IOException {
            this.doc      = doc;
            // These are the standard 14 Type1 fonts with a simple single-byte encoding. All text
            // is passed through safe() before measuring or drawing.
            this.regular  = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            this.bold     = new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD);
            this.mono     = new PDType1Font(Standard14Fonts.FontName.COURIER);
            this.monoBold = new PDType1Font(Standard14Fonts.FontName.COURIER_BOLD);
            // The first page is opened here, so cs is never null for the first draw call.
            newPage();
        }

        private void newPage() throws IOException {
            // Finishes the previous page's stream. From here on, drawing only reaches the new
            // page.
            if (cs != null) cs.close();
            PDPage page = new PDPage(PDRectangle.LETTER);
            doc.addPage(page);
            cs = new PDPageContentStream(doc, page);
            // This resets y to 792 - 44 = 748 points, the top text baseline.
            y = PAGE_H - MARGIN_Y;
        }

        @Override
        public void close() throws IOException {
            // Setting cs to null makes a second close a no-op.
            if (cs != null) { cs.close(); cs = null; }
        }

        /** Add a new page if fewer than {@code needed} points remain before the bottom margin. */
        void ensureSpace(float needed) throws IOException {
            // For example, with y = 100 and needed = 60, 40 < 44, so a page break occurs. addSpace
            // does not check, so y can fall below the margin until the next ensureSpace catches
            // it.
            if (y - needed < MARGIN_Y) newPage();
        }

        void addSpace(float pts) { y -= pts; }

        void drawTitle(String text) throws IOException {
            drawWrapped(bold, 15f, text, LS_TITLE, MARGIN_X);
        }

        void drawSubtitle(String text) throws IOException {
            drawWrapped(regular, 9f, text, LS_BODY, MARGIN_X);
        }

        void drawSeparator() throws IOException {
            // Reserves 6 points; the rule is drawn at the current baseline and y then drops by 5.
            ensureSpace(6);
            cs.setLineWidth(0.5f);
            cs.moveTo(MARGIN_X, y);
            cs.lineTo(MARGIN_X + CONTENT_W, y);
            cs.stroke();
            y -= 5;
        }

        void drawErrorHeader(String text) throws IOException {
            drawWrapped(bold, 10f, text, LS_NORMAL, MARGIN_X);
        }

        void drawField(String label, String value) throws IOException {
            // Null or blank values draw nothing, so absent fields leave no empty label line.
            if (value == null || value.isBlank()) return;
            drawWrapped(regular, 9f, "  " + label + ": " + value, LS_BODY, MARGIN_X);
        }

        void drawContextHeader(String text) throws IOException {
            // Reserves the 2-point gap plus one monospaced line, so the header is not split from
            // its gap.
            ensureSpace(LS_MONO + 2);
            y -= 2;
            drawLine(bold, 8f, MARGIN_X + 4, text);
            y -= LS_MONO;
        }

        void drawContextLine(String text, boolean failed) throws IOException {
            ensureSpace(LS_MONO);
            // Context lines are never wrapped, only cut. The width is 532 - 8 = 524 points, which
            // at 8-point Courier (4.8 points per character) fits 109 characters.
            String t = truncate(text, mono, 8f, CONTENT_W - 8);
            // The fill colour is switched to dark red only around the failed line and reset to
            // black, so later text is unaffected.
            if (failed) cs.setNonStrokingColor(0.7f, 0f, 0f);
            drawLine(failed ? monoBold : mono, 8f, MARGIN_X + 4, t);
            if (failed) cs.setNonStrokingColor(0f, 0f, 0f);
            y -= LS_MONO;
        }

        // ---- primitives ---------------------------------------------------

        private void drawWrapped(PDFont font, float size, String text, float ls, float x)
                throws IOException {
            // Width shrinks by any indent past the left margin. Every caller passes MARGIN_X, so w
            // is CONTENT_W.
            float w = CONTENT_W - (x - MARGIN_X);
            for (String line : wrap(text, font, size, w)) {
                // Checking per wrapped line lets a long value continue onto the next page
                // mid-paragraph.
                ensureSpace(ls);
                drawLine(font, size, x, line);
                y -= ls;
            }
        }

        /**
         * Draws at the current y as a baseline and leaves y unchanged; callers move it afterwards.
         */
        private void drawLine(PDFont font, float size, float x, String text) throws IOException {
            cs.beginText();
            cs.setFont(font, size);
            cs.newLineAtOffset(x, y);
            cs.showText(safe(text));
            cs.endText();
        }

        // ---- helpers -------------------------------------------------------

        private List<String> wrap(String text, PDFont font, float size, float maxW)
                throws IOException {
            List<String> result = new ArrayList<>();
            // The -1 limit keeps trailing empty strings, so "a\n" gives ["a", ""] and an empty
            // paragraph becomes a blank line.
            for (String para : text.split("\\n", -1)) {
                if (para.isEmpty()) { result.add(""); continue; }
                StringBuilder cur = new StringBuilder();
                // Runs of spaces produce empty words. Each one appends a single space to a
                // non-empty current line and is dropped at a line start.
                for (String word : para.split(" ", -1)) {
                    String candidate = cur.isEmpty() ? word : cur + " " + word;
                    if (tw(candidate, font, size) <= maxW) {
                        cur = new StringBuilder(candidate);
                    } else {
                        // A word wider than maxW still becomes a line by itself, unbroken.
                        if (!cur.isEmpty()) result.add(cur.toString());
                        cur = new StringBuilder(word);
                    }
                }
                if (!cur.isEmpty()) result.add(cur.toString());
            }
            // Text of only spaces ends with no lines; for example, " " splits into two empty words
            // and adds nothing. The fallback then still yields one blank line.
            return result.isEmpty() ? List.of("") : result;
        }

        private String truncate(String text, PDFont font, float size, float maxW)
                throws IOException {
            // Binary search keeps the invariant that a prefix of length lo fits and one of length
            // hi does not. The full text is already known not to fit, so the result is the longest
            // fitting prefix.
            if (tw(text, font, size) <= maxW) return text;
            int lo = 0, hi = text.length();
            while (lo < hi - 1) {
                int mid = (lo + hi) / 2;
                if (tw(text.substring(0, mid), font, size) <= maxW) lo = mid;
                else hi = mid;
            }
            return text.substring(0, lo);
        }

        private float tw(String text, PDFont font, float size) throws IOException {
            // Type1 widths come in thousandths of the font size. A Courier character of 600 units
            // at 8 points is 600 / 1000 * 8 = 4.8 points.
            return font.getStringWidth(safe(text)) / 1000f * size;
        }

        /** Replaces tabs with spaces and other characters outside printable ASCII with '?'. */
        private String safe(String s) {
            if (s == null) return "";
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Each input char maps to exactly one output char, so lengths and substring
                // indices used by truncate stay aligned with the drawn text.
                if (c >= 0x20 && c <= 0x7E) sb.append(c);
                else if (c == '\t') sb.append(' ');
                else sb.append('?');
            }
            return sb.toString();
        }
    }
}
