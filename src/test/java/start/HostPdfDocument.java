/*
 * startPage gives each page a white canvas of the page's size and keeps its bitmap in pictures,
 * and finishPage records the page in the real PdfDocument's mPages list. writeTo turns the
 * pictures into PDF objects: a catalog, a page tree, and for each page a page object, an image and
 * a content stream. Objects are numbered by their list position, their byte offsets are recorded
 * as they are written, and the xref table and trailer follow them. close drops the bitmaps.
 */
package start;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.pdf.PdfDocument;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The host's PDF writer (Android's PdfDocument, native on a device, which Robolectric leaves
 * closed): each page is drawn on a bitmap of the page's size, and writeTo writes a PDF with one
 * page per bitmap, the page's picture as its image.
 */
@Implements(PdfDocument.class)
public class HostPdfDocument {

    @RealObject
    private PdfDocument real;
    private final List<Bitmap> pictures = new ArrayList<>();

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        Bitmap picture = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
        // A new ARGB bitmap is all zero pixels, which writeTo would write as black once alpha is
        // dropped. Erasing it to white makes undrawn areas white.
        picture.eraseColor(Color.WHITE);
        pictures.add(picture);
        // Page's constructor is not public, so it is called by reflection with a canvas that draws
        // on this picture.
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, new Canvas(picture)), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        // The real document's own list gets the page, so PdfDocument code that reads mPages, such
        // as getPages, sees it.
        List<PdfDocument.PageInfo> pages = ReflectionHelpers.getField(real, "mPages");
        pages.add(page.getInfo());
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        List<byte[]> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pictures.size(); i++) {
            Bitmap picture = pictures.get(i);
            int w = picture.getWidth();
            int h = picture.getHeight();
            ByteArrayOutputStream rgb = new ByteArrayOutputStream();
            // Pixels go row by row from the top, three bytes each with alpha dropped, and are
            // deflated to match /FlateDecode. A 40×30 page gives 3600 bytes before compression.
            try (DeflaterOutputStream z = new DeflaterOutputStream(rgb)) {
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        int c = picture.getPixel(x, y);
                        z.write(Color.red(c));
                        z.write(Color.green(c));
                        z.write(Color.blue(c));
                    }
                }
            }
            // Objects 1 and 2 are the catalog and the page tree, so page i takes 3+3i (page), 4+3i
            // (image P) and 5+3i (content). Page 0 is 3, 4, 5 and page 1 is 6, 7, 8.
            int page = 3 + 3 * i;
            kids.append(page).append(" 0 R ");
            objects.add(ascii("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h + "] /Resources << /XObject << /P "
                    + (page + 1) + " 0 R >> >> /Contents " + (page + 2) + " 0 R >>"));
            objects.add(stream("/Type /XObject /Subtype /Image /Width " + w + " /Height " + h
                    + " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode", rgb.toByteArray()));
            // The cm matrix stretches the unit-square image over the whole w×h page, so one pixel
            // becomes one point; q and Q save and restore the graphics state.
            objects.add(stream("", ascii("q " + w + " 0 0 " + h + " 0 0 cm /P Do Q")));
        }
        // These are inserted at the front after the loop because the Kids list is complete only
        // then. List index i is then object i+1.
        objects.add(0, ascii("<< /Type /Catalog /Pages 2 0 R >>"));
        objects.add(1, ascii("<< /Type /Pages /Kids [" + kids + "] /Count " + pictures.size() + " >>"));

        ByteArrayOutputStream pdf = new ByteArrayOutputStream();
        pdf.write(ascii("%PDF-1.4\n"));
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            // This records the byte position of object i+1's header, which the xref table lists.
            offsets.add(pdf.size());
            pdf.write(ascii((i + 1) + " 0 obj\n"));
            pdf.write(objects.get(i));
            pdf.write(ascii("\nendobj\n"));
        }
        int xref = pdf.size();
        // Entry 0 is the free head that begins every xref table, so the count and /Size are the
        // object count plus one. Each entry is exactly 20 bytes: a 10-digit offset, a 5-digit
        // generation, the letter n and a space-newline ending.
        StringBuilder table = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) table.append(String.format("%010d 00000 n \n", offset));
        // startxref holds the byte offset of the xref keyword, as measured before the table was
        // written.
        table.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        pdf.write(ascii(table.toString()));
        out.write(pdf.toByteArray());
    }

    @Implementation
    protected void close() {
        // Only the bitmaps are dropped; a writeTo after this would write a page tree with a Count
        // of 0.
        pictures.clear();
    }

    private static byte[] stream(String dictionary, byte[] data) throws IOException {
        ByteArrayOutputStream s = new ByteArrayOutputStream();
        // /Length counts only the data bytes, not the newline written before endstream.
        s.write(ascii("<< " + dictionary + " /Length " + data.length + " >>\nstream\n"));
        s.write(data);
        s.write(ascii("\nendstream"));
        return s.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
