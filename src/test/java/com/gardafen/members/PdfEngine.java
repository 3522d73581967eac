/*
 * Shadows Android's PdfDocument so a test can print and then read what was printed. startPage
 * gives each page a canvas that draws like any other and also keeps each visible text drawn on it.
 * writeTo turns the kept pages into a minimal PDF: a catalog, a page tree, one Helvetica font,
 * then for each page a page object followed by its content stream. Objects are numbered in the
 * order written, and the xref table takes the byte offsets recorded along the way. Pages are
 * written in the order they were started, and finishPage and close leave them as they are.
 */
package com.gardafen.members;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Android's PDF engine behind PdfDocument (Skia's PDF backend), which Robolectric has neither a shadow
 * nor natives for (its document is "closed" from the start). A stand-in: each page is a canvas that
 * draws as any other and keeps the text drawn on it, at its place; writeTo writes the pages as a plain
 * PDF of that text. Registered in robolectric.properties.
 */
@Implements(PdfDocument.class)
public class PdfEngine {

    /**
     * One canvas per started page, in order; this shadow belongs to its own PdfDocument, so
     * documents do not share pages.
     */
    private final List<TextCanvas> pages = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        // The canvas is as large as the page info says, so text positions can be flipped against
        // its height.
        pages.add(new TextCanvas(info.getPageWidth(), info.getPageHeight()));
        // Page is built by reflection around the new canvas and the info, so the drawing code gets
        // this canvas as the page's canvas.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class, ClassParameter.from(Canvas.class, pages.get(pages.size() - 1)),
                ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    /**
     * Nothing to do, since text is kept as it is drawn; the page stays in the list for writeTo.
     */
    @Implementation
    protected void finishPage(PdfDocument.Page page) {
    }

    /**
     * Empty, so pages already kept are not cleared.
     */
    @Implementation
    protected void close() {
    }

    /**
     * The whole file is built in memory first, because each xref offset is the byte position where
     * an object starts.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        // Encoding is ISO-8859-1 throughout, so one character is one byte and the counts of
        // offsets and lengths hold; characters outside that set are written as '?'.
        pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.ISO_8859_1));
        List<Integer> offsets = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        // Objects 1 to 3 are the catalog, the page tree and the font, and each page then takes
        // two: its page object and its content stream. Page i is therefore object 4 + 2i; with two
        // pages, Kids is "4 0 R 6 0 R".
        for (int i = 0; i < pages.size(); i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        // Written first, so it is object 1, the Root named in the trailer.
        object(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>");
        // Object 2, the Parent named by every page.
        object(pdf, offsets, "<</Type/Pages/Count " + pages.size() + "/Kids[" + kids + "]>>");
        // Object 3, the F1 of every page's resources. WinAnsiEncoding matches the one-byte text.
        object(pdf, offsets, "<</Type/Font/Subtype/Type1/BaseFont/Helvetica/Encoding/WinAnsiEncoding>>");
        for (TextCanvas page : pages) {
            // At this point offsets.size() objects are written, so this page becomes number size +
            // 1 and its contents size + 2. On the first page, size is 3, giving page 4 and
            // contents 5.
            object(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + page.getWidth() + " " + page.getHeight()
                    + "]/Resources<</Font<</F1 3 0 R>>>>/Contents " + (offsets.size() + 2) + " 0 R>>");
            // Length must count the stream's bytes, so the text is encoded before it is measured.
            byte[] text = page.text.toString().getBytes(StandardCharsets.ISO_8859_1);
            // The decoded string gives back the same bytes, since ISO-8859-1 maps each byte to one
            // character.
            object(pdf, offsets, "<</Length " + text.length + ">>stream\n" + new String(text, StandardCharsets.ISO_8859_1) + "endstream");
        }
        // The xref starts here, and startxref must give this byte position.
        int xref = pdf.size();
        // One entry more than there are objects: entry 0 is the fixed free head of the list.
        StringBuilder end = new StringBuilder("xref\n0 " + (offsets.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            // Each entry is exactly 20 bytes: a ten-digit offset, generation 00000, n, a space and
            // a newline.
            end.append(String.format("%010d 00000 n \n", offset));
        }
        // Size counts entry 0 too, and Root points at the catalog, object 1.
        end.append("trailer\n<</Size ").append(offsets.size() + 1).append("/Root 1 0 R>>\nstartxref\n").append(xref).append("\n%%EOF\n");
        pdf.write(end.toString().getBytes(StandardCharsets.ISO_8859_1));
        // Only the finished bytes go to the caller's stream, all at once.
        pdf.writeTo(out);
    }

    /**
     * Numbers the object by its position in offsets, so the call order fixes every number used
     * above.
     */
    private static void object(ByteArrayOutputStream pdf, List<Integer> offsets, String body) throws IOException {
        // The offset is taken before writing, so it points at the "N 0 obj" line.
        offsets.add(pdf.size());
        pdf.write((offsets.size() + " 0 obj\n" + body + "\nendobj\n").getBytes(StandardCharsets.ISO_8859_1));
    }

    /** A page: it draws on a bitmap of the page's size and keeps each text drawn, as PDF text at the canvas's place and scale. */
    private static final class TextCanvas extends Canvas {
        /**
         * PDF content operators, one text object per kept draw call, in drawing order.
         */
        final StringBuilder text = new StringBuilder();

        TextCanvas(int width, int height) {
            // A real bitmap backs the canvas, so the usual draw calls behave as on any canvas.
            super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
        }

        /**
         * Records one piece of text with its page position and size. Every drawText and
         * drawTextRun override calls it before drawing.
         */
        private void keep(CharSequence drawn, float x, float y, Paint paint) {
            // Blank or whitespace-only runs are dropped, so spacing draws add nothing to the PDF.
            if (drawn.toString().trim().isEmpty()) {
                return;
            }
            float[] at = {x, y};
            // Applies the canvas's current transform, so text drawn after a translate or scale
            // lands where it shows on the page.
            getMatrix().mapPoints(at);
            // Backslashes are escaped first; done after the parentheses, it would double the
            // escapes just added.
            String escaped = drawn.toString().replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
            // mapRadius(1) gives the transform's scale, so 12 px text under a 2x scale becomes 24
            // pt. y is flipped because PDF counts up from the bottom: on a 792-high page, y 100
            // becomes 692. Locale.US keeps the decimal point a dot.
            text.append(String.format(java.util.Locale.US, "BT /F1 %.1f Tf %.1f %.1f Td (%s) Tj ET\n",
                    paint.getTextSize() * getMatrix().mapRadius(1), at[0], getHeight() - at[1], escaped));
        }

        /**
         * Each override keeps only the drawn range, not the whole buffer, and then draws as usual.
         */
        @Override
        public void drawText(char[] chars, int index, int count, float x, float y, Paint paint) {
            keep(new String(chars, index, count), x, y, paint);
            super.drawText(chars, index, count, x, y, paint);
        }

        @Override
        public void drawText(String s, int start, int end, float x, float y, Paint paint) {
            keep(s.substring(start, end), x, y, paint);
            super.drawText(s, start, end, x, y, paint);
        }

        @Override
        public void drawText(CharSequence s, int start, int end, float x, float y, Paint paint) {
            keep(s.subSequence(start, end), x, y, paint);
            super.drawText(s, start, end, x, y, paint);
        }

        /**
         * Text runs carry extra context for shaping; only the run's own characters are kept.
         */
        @Override
        public void drawTextRun(char[] chars, int index, int count, int contextIndex, int contextCount, float x, float y, boolean isRtl, Paint paint) {
            keep(new String(chars, index, count), x, y, paint);
            super.drawTextRun(chars, index, count, contextIndex, contextCount, x, y, isRtl, paint);
        }

        @Override
        public void drawTextRun(CharSequence s, int start, int end, int contextStart, int contextEnd, float x, float y, boolean isRtl, Paint paint) {
            keep(s.subSequence(start, end), x, y, paint);
            super.drawTextRun(s, start, end, contextStart, contextEnd, x, y, isRtl, paint);
        }
    }
}
